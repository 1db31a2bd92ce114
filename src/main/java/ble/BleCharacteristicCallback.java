/*
 * Single-method callback interface that its caller hands a ConnectionEvent.
 */
package ble;

import com.cylavik.app.telecohub.control.ble.ConnectionEvent;

public interface BleCharacteristicCallback {

    void onCharacteristic(ConnectionEvent event);
}
