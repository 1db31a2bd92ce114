/*
 * Holds an antenna action with a channel status and an optional label, which stays null when the
 * two-argument constructor is used; only the action and the label have getters.
 */
package com.cylavik.app.telecohub.view.autosat;

import messaging.MessageSenderImpl;

class SatelliteItem {

    private AntennaActionListener.AntennaAction satellite;
    private MessageSenderImpl.Channel status;
    private String label;

    SatelliteItem(AntennaActionListener.AntennaAction satellite, MessageSenderImpl.Channel status) {
        this.satellite = satellite;
        this.status = status;
    }

    SatelliteItem(AntennaActionListener.AntennaAction satellite, MessageSenderImpl.Channel status, String label) {
        this(satellite, status);
        this.label = label;
    }

    AntennaActionListener.AntennaAction getSatellite() {
        return satellite;
    }

    String getLabel() {
        return label;
    }

}
