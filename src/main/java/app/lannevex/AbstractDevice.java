package app.lannevex;

import messaging.MessageSender;

public abstract class AbstractDevice
extends ToggleBase
implements DeviceControl
{
	/**
	 * Channel that subclasses use to send requests to their device.
	 */
	protected MessageSender transport;
	
	protected AbstractDevice(MessageSender chanIO)
	{
		this.transport = chanIO;
	}
}
