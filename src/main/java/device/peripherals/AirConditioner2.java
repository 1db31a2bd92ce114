/*
 * Declares the controls for an air conditioner. Mode and fan speed are carried as numeric codes
 * and turned into enum constants by fromCode. The setter and powerOff are declared to throw
 * channel or number exceptions, while the getters declare no checked exceptions.
 */
package device.peripherals;

import app.lannevex.DeviceControl;
import messaging.ChannelException;
import messaging.NoNumberException;

public interface AirConditioner2 extends DeviceControl {

	public enum AcMode {
		AC_Off                (0x30),
		AC_OnCooling          (0x35),
		AC_OnHeating          (0x36),
		AC_Auto               (0x37);
		
		private final int code;
		private AcMode(int code) { this.code = code; }

		/**
		 * The mapping uses literal case values rather than the stored code field. Any value other
		 * than 0x35, 0x36 or 0x37 becomes AC_Off, so both 0x30 and an unknown value such as 0x40
		 * read as off.
		 */
		public static AcMode fromCode(final int code) {
			switch(code) {
			case 0x35:
				return AC_OnCooling;
			case 0x36:
				return AC_OnHeating;
			case 0x37:
				return AC_Auto;
			default:
				return AC_Off;
			}
		}
	};

	public enum AcFanSpeed {

		AC_Fan_Low       (0x31),
		AC_Fan_Mid       (0x32),
		AC_Fan_High      (0x33),
		AC_Fan_Auto      (0x34);
		
		private final int code;
		private AcFanSpeed(int code) { this.code = code; }

		/**
		 * Unrecognised codes fall back to AC_Fan_Low, the lowest speed, and no error is raised.
		 * For example, 0x31 and 0x99 both yield AC_Fan_Low.
		 */
		public static AcFanSpeed fromCode(final int code) {
			switch(code) {
			case 0x32:
				return AC_Fan_Mid;
			case 0x33:
				return AC_Fan_High;
			case 0x34:
				return AC_Fan_Auto;
			default:
				return AC_Fan_Low;
			}
		}
	}
	
	public int getSetpoint();

	public int getRoomTemperature();

	public AcMode getMode();
	
	public void setFanLevel(int level) throws ChannelException, NoNumberException;
	
	public void powerOff() throws ChannelException, NoNumberException;
}
