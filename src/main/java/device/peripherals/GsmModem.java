/*
 * Declares the controls for a GSM modem. Signal level, network registration, SIM state and GPRS
 * registration are each modelled as enums. Three of the four enums decode a device code through
 * fromCode, while SignalLevel only exposes its code. Listeners receive argument-free change
 * callbacks and then read the new state through the getters. Commands such as SMS, PIN,
 * initialisation, APN setup and reboot are declared to throw channel or number exceptions.
 */
package device.peripherals;

import app.lannevex.DeviceControl;
import messaging.ChannelException;
import messaging.NoNumberException;

public interface GsmModem extends DeviceControl {

	/**
	 *  Signal strength: 0, 8, 14, 19, 99 (no signal) 
	 */
	public enum SignalLevel {
		/**
		 * Unlike the other enums, these codes are plain numbers matching the comment above, such
		 * as 0x63 for 99 and 0x13 for 19. SignalLevel offers getCode but no fromCode.
		 */
		GSM_No_Signal   (0x63), // 99
		GSM_Excellent   (0x13), // 19
		GSM_Good        (0x0E), // 14
		GSM_Low         (0x08), //  8
		GSM_Bad         (0x00); //  0

		private final int code;
		private SignalLevel(int code) { this.code = code; }
		public int getCode() { return this.code; }
	}
	
	public enum RegistrationStatus {
		GSM_Not_Registered  (0x30),
		GSM_Registered      (0x31);
		
		private final int code;
		
		private RegistrationStatus(int code) {
			this.code = code;
		}
		
		/**
		 * Only 0x31 counts as registered. Any other value, including garbage, yields
		 * GSM_Not_Registered.
		 */
		public static RegistrationStatus fromCode(final int code) {
			switch(code) {
			case 0x31:
				return GSM_Registered;
			default:
				return GSM_Not_Registered;
			}
		}
	}
	
	// SIM status: 0=ready, 1=waiting for PIN, 2=waiting for PUK, 3=no SIM inserted, 4=device busy, 5=other
	public enum SimStatus {
		GSM_Status_Ready    (0x30),
		GSM_Status_PIN_Req  (0x31),
		GSM_Status_PUK_Req  (0x32),
		GSM_Status_No_SIM   (0x33),
		GSM_Status_Busy     (0x34),
		GSM_Status_Other    (0x35);
		
		private final int code;
		
		private SimStatus(int code) {
			this.code = code;
		}
		
		/**
		 * The default branch returns GSM_Status_Ready. So 0x30 and any unlisted code, such as
		 * 0x39, both report the SIM as ready.
		 */
		public static SimStatus fromCode(final int code) {
			switch(code) {
			case 0x31:
				return GSM_Status_PIN_Req;
			case 0x32:
				return GSM_Status_PUK_Req;
			case 0x33:
				return GSM_Status_No_SIM;
			case 0x34:
				return GSM_Status_Busy;
			case 0x35:
				return GSM_Status_Other;
			default:
				return GSM_Status_Ready;
			}
		}
	}
	
	public enum GprsStatus {
		GSM_GPRS_Not_Registered   (0x30),
		GSM_GPRS_Registered       (0x31);
		
		private final int code;
		
		private GprsStatus(int code) {
			this.code = code;
		}
		
		/**
		 * As with RegistrationStatus, only 0x31 means registered and every other code reads as not
		 * registered.
		 */
		public static GprsStatus fromCode(final int code) {
			switch(code) {
			case 0x31:
				return GSM_GPRS_Registered;
			default:
				return GSM_GPRS_Not_Registered;
			}
		}
	}

	
	/**
	 * None of the callbacks carry data. A listener must call the modem's getters to learn the new
	 * signal, registration or SIM value.
	 */
	public interface GsmListener {
		public void onReset();
		public void onError2();
		public void onSignalChanged();
		public void onRegistrationChanged();
		public void onSimChanged();
	}
	
	public void sendSms(String text) throws ChannelException, NoNumberException;
	
	public SignalLevel getSignalLevel();
	
	public void addListener(final GsmListener listener);
	
	public void setPin(String pin) throws ChannelException, NoNumberException;
	
	public RegistrationStatus getRegistrationStatus();

	public SimStatus getSimStatus();
	
	public String getOperatorName();
	
	public GprsStatus getGprsStatus();
	
	public String getImei();
	
	public String getPhoneNumber();
	
	public void initialize() throws ChannelException, NoNumberException;
	
	/**
	 * Setup the GPRS network connection settings 
	 */
	public void configureApn(String apn, String username, String password) throws ChannelException, NoNumberException;
	
	public void reboot() throws ChannelException, NoNumberException;
}
