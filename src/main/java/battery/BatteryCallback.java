package battery;

import app.ItemSelectable;

/**
 * Receives the data updates forwarded by BatteryController.onUpdate().
 */
public interface BatteryCallback extends ItemSelectable {
    /**
	 * Notification that updated data was received.
	 */
    void onUpdate();
}
