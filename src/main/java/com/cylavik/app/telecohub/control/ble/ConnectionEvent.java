package com.cylavik.app.telecohub.control.ble;

/**
 * An event class used to indicate the current device connection state.
 * <p></p><li>DO NOT instantiate directly.</li></p>
 */
public class ConnectionEvent {
    /**
     * The current connection state of the device.
     */
    public enum ConnectionState {Connected, Disconnected}

    /**
     * The current {@link ConnectionState} of the device.
     */
    private ConnectionState state;

    /**
     * An event indicating the current device connection state.
     *
     * @param state {@link ConnectionState} object
     */
    ConnectionEvent(ConnectionState state) {
        // Only classes in this package can build this event, and with no setter the state stays as
        // given here for the event's whole life.
        this.state = state;
    }

    /**
     * Gets the current {@link ConnectionState} of the device.
     *
     * @return  The {@link ConnectionState} object
     */
    public ConnectionState getState() {
        return state;
    }
}
