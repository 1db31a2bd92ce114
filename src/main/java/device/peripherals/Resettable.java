/*
 * Declares one reset command, which can throw channel or number exceptions.
 */
package device.peripherals;

import app.lannevex.DeviceControl;
import messaging.ChannelException;
import messaging.NoNumberException;

public interface Resettable extends DeviceControl {

	public void reset3() throws ChannelException, NoNumberException;
}
