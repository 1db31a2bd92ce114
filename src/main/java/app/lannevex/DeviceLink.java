/*
 * Pairs a device type with the link mode used to reach it; a new link always starts in SMS mode
 * until setMode changes it, and toString joins both labels with a space.
 */
package app.lannevex;

public class DeviceLink
{
	public static enum LinkMode
	{
		NoCarrier( 0, "NoCarrier" ), SMS( 1, "SMS" ), BT( 2, "Bluetooth" );
		
		private String label;
		private int code;
		
		private LinkMode( int code, String lbl )
		{
			this.label = lbl;
			this.code = code;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	public static enum DeviceType
	{
		NotAvailable( 0, "NA" ),
		AntennaHub( 1, "AntennaHub" ),
		AirCond( 2, "Air Conditioner" ),
		Generator( 3, "Generator" ),
		Aux( 4, "Aux" ),
		Tracking( 5, "Tracking" ),
		BatteryHub( 6, "BatteryHub" );
		
		private String label;
		private int code;
		
		private DeviceType( int code, String lbl )
		{
			this.label = lbl;
			this.code = code;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	private DeviceType device;
	private LinkMode mode;
	
	/**
	 * Protected, so links are built inside this package or by subclasses, as ModeSelector does.
	 */
	protected DeviceLink( DeviceType dev )
	{
		device = dev;
		mode = LinkMode.SMS;
	}
	
	public LinkMode getMode()
	{
		return mode;
	}
	
	public DeviceType getDevice()
	{
		return device;
	}
	
	public void setMode( LinkMode mode )
	{
		this.mode = mode;
	}
	
	@Override
	public String toString()
	{
		// Prints labels, not enum names: an AirCond link in BT mode prints "Air Conditioner
		// Bluetooth".
		return device.toString() + " " + mode.toString();
	}
}
