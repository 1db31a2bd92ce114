/*
 * HubItem that also carries an enabled flag and an int index, both fixed at construction; it uses
 * the two-argument HubItem constructor, so its text stays null.
 */
package com.cylavik.app.telecohub.view.hub;

import com.cylavik.app.telecohub.view.hub.HubCommandHandler.HubCommand;

import messaging.MessageSenderImpl.Channel;

class StatusHubItem extends HubItem {

    private int index;
    private boolean enabled;

    StatusHubItem(HubCommand aCommand, Channel aValue, boolean aEnabled, int aIndex) {
        super(aCommand, aValue);
        enabled = aEnabled;
        index = aIndex;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
