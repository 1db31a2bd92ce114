/*
 * Checked exception that keeps a message plus the underlying cause.
 */
package app.lannevex;

public class WrappedDeviceException
extends Exception
{
	public WrappedDeviceException( String msg, Throwable cause )
	{
		super( msg, cause );
	}
}
