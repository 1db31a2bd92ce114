package com.cylavik.app.telecohub.control.ble;

/**
 * An exception class used to indicate that a device does not support a specific BLE capability.
 * <p></p><li>DO NOT instantiate directly.</li></p>
 */
public class BleUnsupportedException extends Exception {
    /**
     * An exception class used to indicate that a device does not support a specific BLE capability.
     */
    BleUnsupportedException() {
    }
}
