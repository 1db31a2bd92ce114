package device.peripherals;

import app.lannevex.DeviceControl;
import app.lannevex.DeviceException;
import app.lannevex.StatusRecord;
import java.util.List;
import messaging.ChannelException;
import messaging.NoNumberException;

/**
 * Wrapper interface for relay board devices.
 */
public interface RelayDevice extends DeviceControl {

	public interface RelayChangeListener {
		public void onChange();
	}
	
	public interface RelayEventListener {
		public void onOpen();
		public void onClose();
		public void onPulse();
		public void onError();
	}
	
	/** 
	 * Manual close
	 */
	public void closeRelay();
	
	/**
	 * Manual open.
	 */
	public void open() throws ChannelException, NoNumberException;
	
	/**
	 * Like closeRelay, this declares no checked exceptions, while open, pulse and activate do.
	 */
	public void toggle();
	
	/**
	 * Manual pulse.
	 */
	public void pulse() throws ChannelException, NoNumberException;
	
	/**
	 * Manual activation.
	 */
	public void activate() throws ChannelException, NoNumberException;
	
	public void addChangeListener(final RelayChangeListener listener);
	public void removeChangeListener(final RelayChangeListener listener);
	
	/**
	 * Event listeners cannot be removed through this interface, unlike change listeners.
	 */
	public void addEventListener(final RelayEventListener listener);
	
	public void setDelay(int delay) throws ChannelException, NoNumberException;
	
	/**
	 * Fetch the sensors for this relay board.
	 */
	public List getSensors();
	
	/**
	 * Fetch the relays for this relay board.
	 */
	public List getRelays();
	
	public int getCount();
	
	public StatusRecord getState();
	
	public boolean isEnabledAt(boolean flag);
	
	/**
	 * Sets the string label for the given index.
	 */
	public void setLabel(String newname, int index) throws ChannelException, NoNumberException, DeviceException;
	
	public void reset2() throws ChannelException, NoNumberException;
	
}
