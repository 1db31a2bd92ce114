package app.readyevents;

import app.ItemSelectable;

/**
 * Event listener for Solar controller events
 */
public interface SolarEventListener extends ItemSelectable {
    /**
     * Called from SolarController.onUpdate each time the charge protocol reports updated data.
     */
    void onSolarEvent();
}
