/*
 * Single-method callback interface that its caller hands a PairingEvent.
 */
package ble;

import com.cylavik.app.telecohub.control.ble.PairingEvent;

public interface BleDeviceCallback {

    void onDevice(PairingEvent event);
}
