package app.lannevex;

import comm.frame.Frame;
import messaging.ChannelException;
import messaging.NoNumberException;

/**
 * Common contract for satellite devices: state comes in as a frame or as raw bytes, and reset
 * restores the defaults.
 */
public interface DeviceControl
extends Switchable
{
	/**
	 * Sets internal state of the instance from the given frame. 
	 *
	 * @param statusFrame
	 */
	void writeStatus( Frame statusFrame );
	
	/**
	 * Receives input device data and sets internal state of the instance.
	 *
	 * @param data
	 */
	void receiveData( byte[] data );
	
	/**
	 * Resets state of this satellite device to all default and zeroed values. 
	 */
	void reset();
	
	/**
	 * Requests the status of the satellite device. 
	 *
	 * @throws ChannelException
	 * @throws NoNumberException 
	 */
	void requestStatus()
	throws ChannelException, NoNumberException;
}
