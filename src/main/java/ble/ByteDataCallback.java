/*
 * Callback interface receiving raw byte arrays and Frame status objects.
 */
package ble;

import comm.frame.Frame;

public interface ByteDataCallback {

    void onBytes(byte[] data);
    void onStatus(Frame frame);
}
