package ble;

import comm.frame.Frame;

/**
 * Empty defaults let subclasses override only the callbacks they need.
 */
public abstract class AbstractByteDataListener implements ByteDataListener {

    @Override
    public void onStatus(Frame frame) {
        // Vacío por defecto
    }

    @Override
    public void onBytes(byte[] data) {
        // Vacío por defecto
    }
}
