/*
 * Turns system bond-state broadcasts into PairingEvents for a single BleDeviceCallback: bonded
 * becomes Paired, no bond becomes Unpaired, and the bonding step is skipped. setListener must be
 * called before a bonded or unbonded broadcast arrives, because onReceive calls the listener
 * without a null check. The device in the intent is not inspected, so bond changes of any device
 * are reported alike.
 */
package com.cylavik.app.telecohub.control.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ble.BleDeviceCallback;

public class BondStateReceiver extends BroadcastReceiver {

    private BleDeviceCallback listener = null;

    //receives bond state changes and reports them to the listener
    BondStateReceiver(){}

    // ==========================================================================================================
    // Listener / Callback utilities.
    // ==========================================================================================================

    /**
     * Sets the listener that receives the pairing events.
     */
    public void setListener(BleDeviceCallback listener) {
        this.listener = listener;
    }

    // ==========================================================================================================
    // Report device paired status based on bond state intents received by this Broadcast Receiver
    // ==========================================================================================================

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Other actions are ignored; a missing bond-state extra falls back to ERROR and is only
        // logged.
        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.ERROR);
            switch (state) {
                case BluetoothDevice.BOND_BONDED:
                    listener.onDevice(new PairingEvent(PairingEvent.PairingState.Paired));
                    break;
                case BluetoothDevice.BOND_BONDING:
                    // Intermediate state: returns without notifying, so the listener sees only
                    // final outcomes.
                    return;
                case BluetoothDevice.BOND_NONE:
                    listener.onDevice(new PairingEvent(PairingEvent.PairingState.Unpaired));
                    break;
                default:
                    Log.e("BLEBondStatusReceiver", "Error received in pair-->"+state);
                    break;
            }
        }
    }
}
