/*
 * Declares a meter's readings (error code, slot info, voltage, current) and a refresh command that
 * can throw channel or number exceptions.
 */
package device.peripherals;

import app.lannevex.DeviceControl;
import messaging.ChannelException;
import messaging.NoNumberException;

public interface MeterDevice2 extends DeviceControl {

	public int getErrorCode();
	
	public MeterInfo getSlot();
	
	public float getVoltage();
	
	public float getCurrent();
	
	public void refresh() throws ChannelException, NoNumberException;
}
