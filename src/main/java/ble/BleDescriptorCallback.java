/*
 * Single-method callback interface that its caller hands a DeviceStatusEvent.
 */
package ble;

import com.cylavik.app.telecohub.control.ble.DeviceStatusEvent;

public interface BleDescriptorCallback {

    void onDescriptor(DeviceStatusEvent event);
}
