package device.peripherals;

import app.lannevex.DeviceControl;
import java.util.List;
import messaging.ChannelException;
import messaging.NoNumberException;

/**
 * Satellite tracker device.
 */
public interface Tracker extends DeviceControl {

	/**
	 * This interface has no way to remove a TrackerListener once added.
	 */
	public interface TrackerListener {
		public void onFound();
		public void onStop();
		public void onStart();
	}
	
	/**
	 * Adds a data update listener to the satellite tracker.
	 * @param listener A concrete data update listener.
	 */
	public void addListener(final TrackerListener listener);
	
	/**
	 * @return List of satellites.
	 */
	public List getSatellites();
	
	public void track(final IoPoint.Direction dir, final int hubIndex) throws ChannelException, NoNumberException;
	
	/**
	 * Raw List; its element type is not fixed here, so caller and implementation must agree on it.
	 */
	public void trackAll(List satellites, final IoPoint.Direction dir, final int hubIndex) throws ChannelException, NoNumberException;
	
	public void setSatellite(final boolean enabled, final int hubIndex, final String code) throws ChannelException, NoNumberException;

	public void setEnabled(boolean enabled, int index) throws ChannelException, NoNumberException;
	
	public void setDirection(IoPoint.Direction direction, int hubIndex) throws ChannelException, NoNumberException;

	public void startTracking() throws ChannelException, NoNumberException;

	/**
	 * Returns the current angle of the tracker.
	 */
	public float getAngle();
}
