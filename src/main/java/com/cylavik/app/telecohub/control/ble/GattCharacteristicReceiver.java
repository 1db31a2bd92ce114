/*
 * Turns GATT write results, incoming characteristic data and characteristic errors, received as
 * broadcasts, into DataEvent objects passed to one BleServiceCallback. Each event carries the
 * characteristic and service UUID strings taken from the intent extras. Only data-available events
 * also carry a byte value, and actions that match none of the four strings are ignored.
 */
package com.cylavik.app.telecohub.control.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ble.BleServiceCallback;

public class GattCharacteristicReceiver extends BroadcastReceiver {
    /**
     * Set through setListener before broadcasts arrive, since onReceive calls it for every matched
     * action without a null check.
     */
    private BleServiceCallback listener = null;

    GattCharacteristicReceiver(){
    }

    void setListener(BleServiceCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Both UUID extras are read before the action is matched, and a missing extra yields null.
        String _uuid = intent.getStringExtra("com.cylavik.app.telecohub.backgroundservices.EXTRA_BYTE_UUID_VALUE");
        String _service_uuid = intent.getStringExtra("com.cylavik.app.telecohub.backgroundservices.EXTRA_BYTE_SERVICE_UUID_VALUE");

        if ("android.bluetooth.device.action.ACTION_WRITE_SUCCESS".equals(action)) {
            listener.onService(new DataEvent(DataEvent.DataEventType.WriteSuccess, _uuid, _service_uuid,null));
        } else if ("android.bluetooth.device.action.ACTION_WRITE_FAILED".equals(action)) {
            listener.onService(new DataEvent(DataEvent.DataEventType.WriteFail, _uuid, _service_uuid,null));
        }else if ("com.cylavik.app.telecohub.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            // Only this branch reads the value bytes; every other event type passes null for them.
            byte[] _value = intent.getByteArrayExtra("com.cylavik.app.telecohub.backgroundservices.EXTRA_BYTE_VALUE");

            listener.onService(new DataEvent(DataEvent.DataEventType.DataAvailable, _uuid, _service_uuid, _value));
        } else if ("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR".equals(action)) {
            listener.onService(new DataEvent(DataEvent.DataEventType.CharacteristicError, _uuid, _service_uuid,null));
        }

    }
}
