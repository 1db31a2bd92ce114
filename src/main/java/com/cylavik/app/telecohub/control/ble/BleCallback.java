package com.cylavik.app.telecohub.control.ble;

/**
 * A callback reporting the outcome of a BLE operation.
 */
interface BleCallback {
    /**
     * This method is called to indicate the processing is complete.
     */
    void onDone();

    /**
     * This method is called to indicate an error occurred during processing.
     */
    void onError();
}
