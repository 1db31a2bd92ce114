/*
 * Labels a product and rewrites its display name to a uniform PREMIUM prefix, leaving the key that
 * getLocalizedName translates untouched.
 */
package device.data;

import app.lannevex.LocalizedLabel;

public class PremiumProduct
extends LocalizedLabel
{
	public PremiumProduct( String key, String name )
	{
		super( key, name );
		String constName = null;
		// Only the first matching prefix is replaced, e.g. "QuinticMax" becomes "PREMIUM Max"; a
		// null name, or one with no listed prefix, stays as given.
		if( this.name != null )
		{
			if( this.name.startsWith( "Quintic" ))
			{
				constName = this.name.replaceFirst( "Quintic", "" );
			}
			else if( this.name.startsWith( "EXTRAPRO" ))
			{
				constName = this.name.replaceFirst( "EXTRAPRO", "" );
			}
			else if( this.name.startsWith( "ExtraPro" ))
			{
				constName = this.name.replaceFirst( "ExtraPro", "" );
			}
			else if( this.name.toUpperCase().startsWith( "PREMIUM" ))
			{
				constName = this.name.toUpperCase().replaceFirst( "PREMIUM", "" );
			}
			
			 if( constName != null )
				 this.name = String.format( "%s %s", "PREMIUM", constName );
		}
	}
}
