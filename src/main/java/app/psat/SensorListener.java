package app.psat;

import app.lannevex.PopupMessage;

/**
 * What PSatController reports about the antenna to the screen in front. The comments name the
 * reply or timeout behind each callback.
 */
public interface SensorListener
{
	/** A device popup (00N0). */
	void onInfoReceived(PopupMessage info);

	/** The tracking settings, i.e. the firmware version (0010). */
	void onSensorCalibrated();

	/** The antenna header, i.e. the criteria version (0030). */
	void onSensorBusy();

	/** The user satellite list (0050). */
	void onSensorCleared();

	/** One satellite of a criteria walk found, with its index (0040). */
	void onSensorCodeChanged(int code);

	/** An antenna status (00B0). */
	void onSensorDisabled();

	/** The all-satellite walk timed out. */
	void onSensorEnabled();

	/** The user-list walk timed out. */
	void onSensorError();

	/** The smart search settings (0080). */
	void onSensorFound();

	/** The quick search state (0070). */
	void onSensorIdle();

	/** The user-list walk is done. */
	void onSensorLost();

	/** The custom satellite (00F0). */
	void onSensorReading();

	/** The all-satellite walk is done. */
	void onSensorSaved();

	/** The serial number text (00R0). */
	void onSensorTimeout();

	/** The alarm state (0060). */
	void onSensorUpdated();
}
