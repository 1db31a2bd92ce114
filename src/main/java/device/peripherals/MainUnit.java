/*
 * Declares the central unit's interface. Three listener kinds cover data updates, status and
 * connection events with popup messages, and faults. Commands for refresh, reconnect, password,
 * language, parameters, save, load and restart are declared to throw channel or number exceptions,
 * and the password and parameter setters can also throw DeviceException. The latest raw status is
 * exposed as a StatusFrame.
 */
package device.peripherals;

import app.lannevex.DeviceControl;
import app.lannevex.DeviceException;
import app.lannevex.HubKind;
import app.lannevex.PopupMessage;
import java.util.List;
import messaging.ChannelException;
import messaging.NoNumberException;

public interface MainUnit extends DeviceControl {
	
	public interface UpdateListener {
		public void onUpdate();
	}
	
	/**
	 * One listener receives both connection lifecycle events and device popup events, so
	 * implementations must handle all five callbacks.
	 */
	public interface StatusListener {
		public void onStatusChanged();
		public void onEvent(PopupMessage message);
		public void onConnected();
		public void onTimeout();
		public void onDisconnected();
	}
	
	public interface FaultListener {
		public void onFault();
	}
	
	public void addUpdateListener(final UpdateListener listener);
	
	public void removeUpdateListener(final UpdateListener listener);
	
	public void addFaultListener(final FaultListener listener);
	
	public void removeFaultListener(final FaultListener listener);
	
	/**
	 * Update and fault listeners each have an add and remove pair, while status listeners are only
	 * added.
	 */
	public void addStatusListener(final StatusListener listener);
	
	
	/**
	 * Requests the raw status data.
	 */
	public void refresh() throws ChannelException, NoNumberException;
	
	/**
	 * Attempts to re-establish the connection.
	 */
	public void reconnect() throws ChannelException, NoNumberException;
	
	/**
	 * Raw status message from the device.
	 */
	public StatusFrame getStatusFrame();
	
	/**
	 * Both this method and setParameter can also fail with DeviceException, on top of the channel
	 * and number errors.
	 */
	public void setPassword(String password) throws ChannelException, NoNumberException, DeviceException;
	
	public void setLanguage(String language) throws ChannelException, NoNumberException;
	
	/**
	 * Returns a raw List, so callers must cast each element.
	 */
	public List getSensors();
	
	public void setParameter(String id, int value) throws ChannelException, NoNumberException, DeviceException;
	
	public String getVersion();
	
	public String getSerial();
	
	public boolean isEnabled(final HubKind command);
	
	public void save() throws ChannelException, NoNumberException;
	public void load() throws ChannelException, NoNumberException;
	public void restart() throws ChannelException, NoNumberException;
}
