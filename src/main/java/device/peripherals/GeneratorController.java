/*
 * Declares the controls for a generator. Status codes map to GeneratorStatus through fromCode. The
 * start, refresh, stop and auto-mode commands are declared to throw channel or number exceptions.
 * isRunning can throw a wrapped device exception, and the remaining getters declare no checked
 * exceptions.
 */
package device.peripherals;

import app.lannevex.DeviceControl;
import app.lannevex.WrappedDeviceException;
import messaging.ChannelException;
import messaging.NoNumberException;

public interface GeneratorController extends DeviceControl {
	
	public enum GeneratorStatus {

		Gen_Unknown            (0x30),
		Gen_Stopped            (0x31),
		Gen_Starting           (0x32),
		Gen_Started            (0x33),
		Gen_Alarm              (0x34),
		Gen_Menu               (0x35),
		Gen_Service            (0x36);
		
		private final int code;
		private GeneratorStatus(final int code) {
			this.code = code;
		}

		/**
		 * Codes 0x31 to 0x36 map to their own constants. Everything else, including 0x30, returns
		 * Gen_Unknown, so a status outside this range never throws.
		 */
		public static GeneratorStatus fromCode(final int code) {
			switch(code) {
			case 0x31:
				return Gen_Stopped;
			case 0x32:
				return Gen_Starting;
			case 0x33:
				return Gen_Started;
			case 0x34:
				return Gen_Alarm;
			case 0x35:
				return Gen_Menu;
			case 0x36:
				return Gen_Service;
			default:
				return Gen_Unknown;
			}
		}
	}
	
	/**
	 * All three commands share the same exception contract, so callers can handle start, refresh
	 * and stop failures the same way.
	 */
	public void start() throws ChannelException, NoNumberException;
	public void refresh() throws ChannelException, NoNumberException;
	public void stop() throws ChannelException, NoNumberException;
	
	public void setAutoMode(boolean enabled) throws ChannelException, NoNumberException;
	
	public GeneratorStatus getStatus();
	
	/**
	 * Indicates whether the generator is running. 
	 */
	public boolean isRunning() throws WrappedDeviceException;
	
	public GeneratorInfo getLoginResponse();
	
	/**
	 * Returns the relative fuel level of the generator.
	 */
	public float getFuelLevel();
}
