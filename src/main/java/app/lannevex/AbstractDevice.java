package app.lannevex;

import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;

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

	/**
	 * Frame devices take no raw bytes; byte devices override this.
	 */
	@Override
	public void receiveData( byte[] data ) {
	}

	/**
	 * Devices with no status request of their own send nothing.
	 */
	@Override
	public void requestStatus()
	throws ChannelException, NoNumberException {
	}
}
