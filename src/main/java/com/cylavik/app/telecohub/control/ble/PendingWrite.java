package com.cylavik.app.telecohub.control.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Class structure to hold a write characteristic and data.
 */
class PendingWrite {
    /**
     * The existing {@link BluetoothGattCharacteristic} object.
     */
    BluetoothGattCharacteristic characteristic;

    /**
     * An byte array of data to write to the characteristic.
     */
    byte[] value;
}
