/*
 * Maps GATT service discovery broadcasts to DeviceStatusEvent objects, Device_Ready on success and
 * Undiscovered on failure, for one BleDescriptorCallback set through setListener; other actions
 * are ignored.
 */
package com.cylavik.app.telecohub.control.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ble.BleDescriptorCallback;

public class GattServicesReceiver extends BroadcastReceiver {
    private BleDescriptorCallback listener = null;

    /**
     * Package-private, so only classes in this package can create the receiver and attach its
     * listener.
     */
    GattServicesReceiver(){
    }

    void setListener(BleDescriptorCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // With no listener set, the discovery result is lost; it is not kept for a listener
            // attached later.
            if(listener == null) return;
            listener.onDescriptor(new DeviceStatusEvent(DeviceStatusEvent.DeviceStatus.Device_Ready));
        } else if ("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL".equals(action)) {
            if(listener == null) return;
            listener.onDescriptor(new DeviceStatusEvent(DeviceStatusEvent.DeviceStatus.Undiscovered));
        }
    }

}
