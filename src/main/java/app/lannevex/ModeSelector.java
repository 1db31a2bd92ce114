/*
 * Ties each DeviceMode to the DeviceLink that serves it and tracks whether that mode is active.
 * The constructor picks the link once, so getDevice returns the same link for the selector's whole
 * life. Header gets no link, and its active flag never turns true because both activate and
 * deactivate skip it.
 */
package app.lannevex;

import app.lannevex.DeviceLink.DeviceType;
import app.lannevex.DeviceLink.LinkMode;

/**
 * Abstracts the satellite device and control mode. 
 */
public class ModeSelector
{
	/**
	 * Codes do not follow declaration order: BatteryHub is 4 and Aux is 5, and the satellite modes
	 * use multiples of 10.
	 */
	public static enum DeviceMode
	{
		Header( 0, "Banner" ),
		AntennaHub( 1, "AntennaHub" ),
		AirCond( 2, "Air Conditioner" ),
		Generator( 3, "Generator" ),
		Aux( 5, "Aux" ),
		Tracking( 6, "Tracking" ),
		BatteryHub( 4, "BatteryHub" ),
		AntennaASat( 10, "AntennaAFlatSat" ),
		AntennaPSat( 20, "AntennaPActivSat" ),
		Battery( 30, "Battery" ),
		Solar( 40, "Solar" );
		
		private String label;
		private int code;
		
		private DeviceMode( int code, String lbl )
		{
			this.label = lbl;
			this.code = code;
		}
		
		public int getCode()
		{
			return code;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	private DeviceMode mode;
	private boolean active;
	private DeviceLink device;
	
	public ModeSelector( DeviceMode mode )
	{
		super();
		this.mode = mode;
		this.active = false;
		
		// Hub modes get a link of the matching DeviceType left in SMS mode, and the four satellite
		// modes get a NotAvailable link switched to BT. Header, and any constant without its own
		// case, falls to default and gets a null link, so callers of getDevice must check for
		// null.
		switch( mode )
		{
		default:
		case Header:
			device = null;;
			break;
		case AntennaHub:
			device = new DeviceLink( DeviceType.AntennaHub );
			break;
		case AntennaASat:
			device = new DeviceLink( DeviceType.NotAvailable );
			device.setMode( LinkMode.BT );
			break;
		case AirCond:
			device = new DeviceLink( DeviceType.AirCond );
			break;
		case Generator:
			device = new DeviceLink( DeviceType.Generator );
			break;
		case BatteryHub:
			device = new DeviceLink( DeviceType.BatteryHub );
			break;
		case Aux:
			device = new DeviceLink( DeviceType.Aux );
			break;
		case Tracking:
			device = new DeviceLink( DeviceType.Tracking );
			break;
		case AntennaPSat:
			device = new DeviceLink( DeviceType.NotAvailable );
			device.setMode( LinkMode.BT );
			break;
		case Battery:
			device = new DeviceLink( DeviceType.NotAvailable );
			device.setMode( LinkMode.BT );
			break;
		case Solar:
			device = new DeviceLink( DeviceType.NotAvailable );
			device.setMode( LinkMode.BT );
			break;
		}
	}
	
	public void deactivate()
	{
		if( mode != DeviceMode.Header )
			active = false;
	}
	
	public DeviceLink getDevice()
	{
		return device;
	}
	
	public DeviceMode getMode()
	{
		return mode;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void activate()
	{
		if( mode != DeviceMode.Header )
			active = true;
	}
	
	@Override
	public String toString()
	{
		return mode.toString();
	}
}
