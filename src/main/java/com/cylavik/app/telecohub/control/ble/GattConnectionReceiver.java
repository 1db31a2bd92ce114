/*
 * Maps GATT connect and disconnect broadcasts to ConnectionEvent objects with the Connected or
 * Disconnected state. It passes them to one BleCharacteristicCallback set through setListener, and
 * other actions are ignored.
 */
package com.cylavik.app.telecohub.control.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ble.BleCharacteristicCallback;

public class GattConnectionReceiver extends BroadcastReceiver {
    private BleCharacteristicCallback listener = null;

    GattConnectionReceiver(){
    }

    void setListener(BleCharacteristicCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            // A broadcast that arrives before setListener is called, or after it is given null, is
            // dropped rather than delivered.
            if(listener == null) return;
            listener.onCharacteristic(new ConnectionEvent(ConnectionEvent.ConnectionState.Connected));
        } else if ("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            if(listener == null) return;
            listener.onCharacteristic(new ConnectionEvent(ConnectionEvent.ConnectionState.Disconnected));
        }
    }
}
