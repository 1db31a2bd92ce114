package com.cylavik.app.telecohub.control.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Bluetooth adapter state changes that BleManager registers it for, and reports the
 * adapter being switched on as onDone and switched off as onError.
 */
public class AntennaController extends BroadcastReceiver {
    private BleCallback listener = null;

    AntennaController(){
    }

    void setListener(BleCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
        if(listener == null) return;

        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_ON:
                listener.onDone();
                break;
            case BluetoothAdapter.STATE_OFF:
                listener.onError();
                break;
            default:
                break;
        }
    }
}
