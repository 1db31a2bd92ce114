package device.peripherals;

import app.lannevex.Switchable;
import comm.frame.Frame;

/**
 * Bulk interface to wrap all device interfaces exposed by a device hub.
 */
public interface DeviceHub extends Switchable {
	public MainUnit getMainUnit();
	
	public Resettable getResettable();
	
	public GsmModem getGsmModem();
	
	public Tracker getTracker();
	
	public RelayDevice getRelay();
	
	/**
	 * Takes a raw frame and, unlike the device commands, declares no channel exceptions.
	 */
	public void setConfig(final Frame f);
}
