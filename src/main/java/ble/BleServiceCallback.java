/*
 * Single-method callback interface that its caller hands a DataEvent.
 */
package ble;

import com.cylavik.app.telecohub.control.ble.DataEvent;

public interface BleServiceCallback {

    void onService(DataEvent event);
}
