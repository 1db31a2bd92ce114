package com.cylavik.app.telecohub.control.ble;

/**
 * An event class used to indicate the current device paired state.
 * <p></p><li>DO NOT instantiate directly.</li></p>
 */
public class PairingEvent {
    /**
     * The current pairing state of the device.
     */
    public enum PairingState {Paired, Unpaired}

    /**
     * The current {@link PairingState} of the device.
     */
    private PairingState state;

    /**
     * An event indicating the current device paired state.
     *
     * @param state The {@link PairingState} object.
     */
    PairingEvent(PairingState state) {
        // The constructor is package-private and the class has no setter, so only this package
        // creates these events and each one keeps the state it was built with.
        this.state = state;
    }


    /**
     * Get the current device's paired state.
     *
     * @return  {@link PairingState} object
     */
    public PairingState getState() {
        return state;
    }
}
