/*
 * Listener receiving raw bytes and Frame status; AbstractByteDataListener implements both methods
 * as no-ops.
 */
package ble;

import comm.frame.Frame;

public interface ByteDataListener {

    void onBytes(byte[] data);
    void onStatus(Frame frame);
}
