/*
 * Value object pairing a HubCommand with a Channel and optional text; fields are set only in the
 * constructors and read through getters.
 */
package com.cylavik.app.telecohub.view.hub;

import com.cylavik.app.telecohub.view.hub.HubCommandHandler.HubCommand;

import messaging.MessageSenderImpl.Channel;

class HubItem {

    private HubCommand command;
    private Channel value;
    private String text;

    HubItem(HubCommand aCommand, Channel aValue) {
        command = aCommand;
        value = aValue;
    }

    /**
     * The two-argument constructor leaves text null.
     */
    HubItem(HubCommand aCommand, Channel aValue, String aText) {
        this(aCommand, aValue);
        text = aText;
    }

    HubCommand getCommand() {
        return command;
    }

    Channel getValue() {
        return value;
    }

    String getText() {
        return text;
    }
}
