package com.cylavik.app.telecohub.control.ble;

/**
 * An event class used to indicate the current device status.
 * <p></p><li>DO NOT instantiate directly.</li></p>
 */
public class DeviceStatusEvent {
    /**
     * The current status of the device.
     */
    public enum DeviceStatus {Undiscovered, Device_Ready, Device_NotValid}

    /**
     * The current {@link DeviceStatus} of the device.
     */
    private DeviceStatus state;

    /**
     * An event indicating the current device status.
     *
     * @param state {@link DeviceStatus} object
     */
    DeviceStatusEvent(DeviceStatus state) {
        // Only this package builds these events, and the state never changes after construction
        // because nothing reassigns it.
        this.state = state;
    }

    /**
     * Get the current device's status state.
     *
     * @return  The {@link DeviceStatus} object
     */
    public DeviceStatus getState() {
        return state;
    }
}
