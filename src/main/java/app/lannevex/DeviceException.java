/*
 * Checked exception that carries only a message, for device failures.
 */
package app.lannevex;

public class DeviceException
extends Exception
{
	public DeviceException( String msg )
	{
		super( msg );
	}
}
