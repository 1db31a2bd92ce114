/*
 * Enumerates hub kinds, each tagged with an integer from 0 to 3.
 */
package app.lannevex;

public enum HubKind
{
	Hub_Antenna( 0 ), Hub_Clima( 1 ), Hub_Generator( 2 ), Hub_Battery( 3 );
	
	private int value;
	
	HubKind( int kind )
	{
		this.value = kind;
	}
}
