/*
 * Declares the controls for a motorised antenna. Status codes are decoded into AntennaStatus.
 * Positioning, speed, slot, search, cancel, close and parking commands are declared to throw
 * channel or number exceptions. Status, tracking data, serial number and name are read through
 * getters that declare no checked exceptions.
 */
package device.peripherals;

import app.lannevex.DeviceControl;
import messaging.ChannelException;
import messaging.NoNumberException;

public interface AntennaController extends DeviceControl {

	/**
	 * The codes run from 0x30 to 0x39 and then jump to 0x41–0x44 and 0x46. Nothing is listed for
	 * 0x3A–0x40 or 0x45.
	 */
	public enum AntennaStatus {
		Ant_Unknown           (0x30),
		Ant_Init              (0x31),
		Ant_ParkingDown       (0x32),
		Ant_ParkingEngine     (0x33),
		Ant_Selecting         (0x34),
		Ant_Searching         (0x35),
		Ant_SatFound          (0x36),
		Ant_SatNotFound       (0x37),
		Ant_ErrMotorAZ        (0x38),
		Ant_ErrMotorEL        (0x39),
		Ant_Error             (0x41),
		Ant_ParkedDown        (0x42),
		Ant_ParkedEngine      (0x43),
		Ant_ManualAdjustment  (0x44),
		Ant_Off               (0x46);
		
		private final int code;
		
		private AntennaStatus(final int code) {
			this.code = code;
		}
		
		/**
		 * Every value that is not listed, including 0x30 itself and gaps such as 0x45, returns
		 * Ant_Unknown. A new status therefore needs both a constant and a case here, or it is
		 * reported as unknown.
		 */
		public static AntennaStatus fromCode(final int code) {
			switch(code) {
			case 0x31:
				return Ant_Init;
			case 0x32:
				return Ant_ParkingDown;
			case 0x33:
				return Ant_ParkingEngine;
			case 0x34:
				return Ant_Selecting;
			case 0x35:
				return Ant_Searching;
			case 0x36:
				return Ant_SatFound;
			case 0x37:
				return Ant_SatNotFound;
			case 0x38:
				return Ant_ErrMotorAZ;
			case 0x39:
				return Ant_ErrMotorEL;
			case 0x41:
				return Ant_Error;
			case 0x42:
				return Ant_ParkedDown;
			case 0x43:
				return Ant_ParkedEngine;
			case 0x44:
				return Ant_ManualAdjustment;
			case 0x46:
				return Ant_Off;
			default:
				return Ant_Unknown;
			}
		}
	};
	
	/**
	 * The three setters take plain ints. Any range checking is left to the implementation.
	 */
	public void setAzimuth(int newaz) throws ChannelException, NoNumberException;

	public void setElevation(int newel) throws ChannelException, NoNumberException;

	public void setMotorSpeed(int newspeed) throws ChannelException, NoNumberException;

	public void setSatelliteSlot(int slot) throws ChannelException, NoNumberException;

	public void startSearch() throws ChannelException, NoNumberException;
	
	public void cancel() throws ChannelException, NoNumberException;

	public void close() throws ChannelException, NoNumberException;

	public void startParking() throws ChannelException, NoNumberException;
	
	/**
	 * The status and info getters declare no channel exceptions, unlike the command methods above.
	 */
	public AntennaStatus getStatus();
	
	public AntennaInfo getTrackingData();
	
	public String getSerialNumber();
	
	public String getName();

}
