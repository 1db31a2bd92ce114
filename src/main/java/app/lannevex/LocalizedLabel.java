package app.lannevex;

import app.AppContext;
import satellitedata.SatelliteInfo;

public class LocalizedLabel
{
	private String key;
	protected String name;
	private SatelliteInfo unit;
	
	public LocalizedLabel( String str_key, String str_name )
	{
		super();
		this.key = str_key;
		this.name = str_name;
		// No unit is bound until setUnit is called, so getUnit may return null.
		this.unit = null;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public SatelliteInfo getUnit()
	{
		return unit;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gets the localized satellite application UI label. Note that returned value maybe a lexem
	 * or phrase as well. 
	 *
	 * @return Localized String value or the name string
	 */
	public String getLocalizedName()
	{
		// The translation is looked up by key on every call; when the app has none, the plain name
		// is returned.
		AppContext app = (AppContext) AppContext.getControllerProvider().getController();
		String lbl = app.translate( key );
		if( lbl != null )
			return lbl;
		
		return name;
	}

	public void setUnit( SatelliteInfo binded )
	{
		this.unit = binded;
	}
}
