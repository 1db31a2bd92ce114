package com.cylavik.app.telecohub.view.portsat;

import messaging.MessageSenderImpl;

/**
 * Request passing information for the satellite manager
 */
class PSatCommandRequest {

    // Internal parameters
    private PSatCommandListener.AntennaCommand command;
    /**
     * Channel the request targets; this class stores it but gives it no getter.
     */
    private MessageSenderImpl.Channel data;
    /**
     * Null when built with the two-argument constructor.
     */
    private String message;

    /**
     * Registers the request to exec on sensor
     * @param command Command to exec
     * @param data Channel of the request
     */
    PSatCommandRequest(PSatCommandListener.AntennaCommand command, MessageSenderImpl.Channel data) {
        this.command = command;
        this.data = data;
    }

    /**
     * Registers the request adding optional parameters
     * @param command Command to exec
     * @param data Channel of the request
     * @param message Optional message
     */
    PSatCommandRequest(PSatCommandListener.AntennaCommand command, MessageSenderImpl.Channel data, String message) {
        // Delegates so both constructors set command and channel the same way.
        this(command, data);
        this.message = message;
    }

//    ------------------------------------------------------------------------------

//    Default access methods
//    ------------------------------------------------------------------------------

    PSatCommandListener.AntennaCommand getCommand() {
        return command;
    }

    String getMessage() {
        return message;
    }
}
