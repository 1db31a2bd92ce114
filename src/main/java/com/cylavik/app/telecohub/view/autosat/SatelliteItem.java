package com.cylavik.app.telecohub.view.autosat;

import messaging.MessageSenderImpl;

/**
 * Pairs an action with a channel status. The label is null when the two-argument constructor is
 * used.
 */
class SatelliteItem {

    private AntennaActionList.AntennaAction satellite;
    private MessageSenderImpl.Channel status;
    private String label;

    SatelliteItem(AntennaActionList.AntennaAction satellite, MessageSenderImpl.Channel status) {
        this.satellite = satellite;
        this.status = status;
    }

    SatelliteItem(AntennaActionList.AntennaAction satellite, MessageSenderImpl.Channel status, String label) {
        this(satellite, status);
        this.label = label;
    }

    AntennaActionList.AntennaAction getSatellite() {
        return satellite;
    }

    String getLabel() {
        return label;
    }

}
