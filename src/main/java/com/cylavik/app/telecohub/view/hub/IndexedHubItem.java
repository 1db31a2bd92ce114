/*
 * HubItem with an extra int index fixed at construction; it uses the two-argument HubItem
 * constructor, so its text stays null.
 */
package com.cylavik.app.telecohub.view.hub;

import com.cylavik.app.telecohub.view.hub.HubCommandHandler.HubCommand;

import messaging.MessageSenderImpl.Channel;

class IndexedHubItem extends HubItem {

    private int index;

    IndexedHubItem(HubCommand aCommand, Channel aValue, int aIndex) {
        super(aCommand, aValue);
        index = aIndex;
    }

    int getIndex() {
        return index;
    }
}
