package com.cylavik.app.telecohub.control.ble;

/**
 * An event class used to indicate the current device data transfer state.
 * <p></p><li>DO NOT instantiate directly.</li></p>
 */
public class DataEvent {
    /**
     * The current data transfer state of the device.
     */
    public enum DataEventType {WriteSuccess, WriteFail, DataAvailable, CharacteristicError}

    /**
     * The {@link DataEventType} of this event.
     */
    private DataEventType type;

    /**
     * The data transferred
     */
    private byte[] data;

    /**
     * The message associated with the data transfer.
     */
    private String message;

    /**
     * The label associated with the data transfer.
     */
    private String label;

    /**
     * An event indicating the current device data transfer state.
     *
     * @param type {@link DataEventType} object
     * @param message The message to transfer
     * @param label The label of the data object
     * @param data An array of bytes containing the data bytes
     */
    DataEvent(DataEventType type, String message, String label, byte[] data) {
        this.type = type;
        this.message = message;
        this.label = label;
        // The array is stored by reference, not copied, so later changes the caller makes to it
        // show up in this event.
        this.data = data;
    }

    /**
     * Gets the message associated with the data transfer.
     *
     * @return  The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the data available to the device
     *
     * @return An array of bytes containing the data bytes
     */
    public byte[] getData() {
        // Returns the same array instance that was stored, so a caller that changes it also
        // changes the data every other holder of this event sees.
        return data;
    }

    /**
     * Gets the current {@link DataEventType} of the device.
     *
     * @return  The {@link DataEventType} object
     */
    public DataEventType getType() {
        return type;
    }
}
