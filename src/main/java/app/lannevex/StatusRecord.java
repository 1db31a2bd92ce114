package app.lannevex;

import comm.frame.Frame;

@SuppressWarnings( "unused" )
public class StatusRecord {
	
	private char[] buffer;
	
	/**
	 * Default constructor. Initializes the status record data buffer with the zeroed
	 * string of characters.
	 */
	public StatusRecord() {
		// initialize the status string consisting of alpha-numeric ascii codes
		final String statusString = "0000000000000000000000";
		// Exactly 22 chars, which is what the accessors below need, since the highest index they
		// touch is 21.
		buffer = statusString.toCharArray(); // 22 items
	}

	/**
	 * Initializes the status record data buffer with a copy of the body of the given data frame.
	 *
	 * @param frame    The data frame containing the device status
	 */
	public StatusRecord( final Frame frame ) {
		// Copied, so later changes to the frame's array do not reach this record. The body must
		// hold at least 22 chars or the accessors throw.
		char[] data = frame.getBody();
		buffer = new char[data.length];
		System.arraycopy( data, 0, buffer, 0, data.length );
	}
	
	/**
	 * Get Emergency Alert mode (NO, Rising Edge).
	 *
	 * @return Emergency Alert mode
	 */
	public EaMode getEaMode() {
		return EaMode.fromCode( buffer[11] );
	}
	
	/**
	 * Get primary IO alert mode applied (Rising Eding, Falling Edge)
	 *
	 * @return IO Alert (Primary) mode
	 */
	public IoaMode getPrimaryMode()
	{
		return IoaMode.fromCode( buffer[1] );
	}
	
	/**
	 * Get secondary IO alert mode applied (Rising Eding, Falling Edge)
	 *
	 * @return IO Alert (Secondary) mode
	 */
	public IoaMode getSecondaryMode()
	{
		return IoaMode.fromCode( buffer[2] );
	}
	
	/**
	 * Get the day, parsed as 2-digit decimal from the status data.
	 *
	 * @return The day as printable 2-digit decimal string
	 */
	public String getDay()
	{
		return new String( buffer, 17, 2 );
	}
	
	/**
	 * Get the month, parsed as 2-digit decimal from the status data.
	 *
	 * @return The month (format: [00-12])
	 */
	public String getMonth()
	{
		return new String( buffer, 15, 2 );
	}
	
	/**
	 * Get the 3-digit code from the status record.
	 *
	 * @return The code as 3-digit string
	 */
	public String getCode()
	{
		return new String( buffer, 19, 3 );
	}
	
	/**
	 * Get the 3-digit serial (length of a serial number is 3 characters).
	 *
	 * @return The alert serial
	 */
	public String getSerial()
	{
		return new String( buffer, 12, 3 );
	}
	
	/**
	 * Gets the alarm status flag stored in the first character of the status data.
	 *
	 * @return The status as boolean value (true for active)
	 */
	public boolean isActive()
	{
		boolean state = false;
		try {
			int slot = 0;
			// Only the digit '1' reads as active; any other digit, or a non-digit whose parse
			// failure is caught, reads as inactive.
			state = Integer.parseInt( new String( buffer, slot, 1 ) ) == 1;
		}
		catch( Exception ignore ){}
		
		return state;
	}
	
	/**
	 * Set the alarm status flag in the first character of alarm data.
	 *
	 * @param bOnOrOff  True - Turn ON, False - Turn OFF
	 */
	public void setActive( boolean bOnOrOff )
	{
		if( bOnOrOff ) buffer[0] = '1';
		else buffer[0] = '0';
	}
	
	/**
	 * Set the Emergency Alert mode code in the status data.
	 *
	 * @param mode The Emergency Alert mode.
	 */
	public void setEaMode( EaMode mode )
	{
		// The mode code is a character code, so the cast stores the letter that fromCode reads
		// back.
		buffer[11] = (char) mode.getCode();
	}
	
	/**
	 * Set the alarm mode code in the primary mode field.
	 *
	 * @param mode The alarm triggering mode.
	 */
	public void setPrimaryMode( IoaMode mode )
	{
		buffer[1] = (char) mode.getCode();
	}
	
	/**
	 * Set the alarm mode code in the secondary mode field.
	 *
	 * @param mode The alarm triggering mode.
	 */
	public void setSecondaryMode( IoaMode mode )
	{
		buffer[2] = (char) mode.getCode();
	}
	
	/**
	 * Set the code as 3 digits starting from the 19-th character of the alarm data string.
	 * Values up to 99 are written as 2 digits with a leading '0'.
	 *
	 * @param msgCode  the number to set
	 */
	public void setCode( int msgCode )
	{
		// Above 99 the code is written as three digits; codes above 999 keep only their first
		// three digits, e.g. 1234 stores "123".
		if( msgCode > 99 )
		{
			String s = String.format( "%03d", msgCode );
			char[] pattern = s.toCharArray();
			buffer[19] = pattern[0];
			buffer[20] = pattern[1];
			buffer[21] = pattern[2];
		}
		else {
			// For values under 100 the leading '0' pads to three chars, e.g. 7 stores "007" and 42
			// stores "042".
			String s = String.format( "%02d", msgCode );
			char[] pattern = s.toCharArray();
			buffer[19] = '0';
			buffer[20] = pattern[0];
			buffer[21] = pattern[1];
		}
	}
	
	/**
	 * Set the serial into defined position within the alarm data string. The serial is represented
	 * by 3-digit number (076 = parseInt(76)).
	 *
	 * @param sn number representing the serial number
	 */
	public void setSerial( int sn )
	{
		// 76 stores "076"; values above 999 keep only their first three digits.
		String s = String.format( "%03d", sn );
		char[] pattern = s.toCharArray();
		buffer[12] = pattern[0];
		buffer[13] = pattern[1];
		buffer[14] = pattern[2];
	}
	
	@Override
	public String toString()
	{
		return new String( buffer );
	}
	
	// -----------------------------------------
	/**
	 * Defines alert mode the IO device should set for this satellite device.
	 *
	 */
	public enum IoaMode {

		/**
		 * Each code is the character code of the letter that fromCode maps to this constant, so
		 * getCode and fromCode round-trip.
		 */
		IOA_Off( 48 ),
		IOA_RisingFront_Off( 114 ),
		IOA_FallingFront_Off( 102 ),
		IOA_AllFront_Off( 116 ),
		IOA_RisingFront_On( 82 ),
		IOA_FallingFront_On( 70 ),
		IOA_AllFront_On( 84 );
		private final int code;

		IoaMode( int code ) {
			this.code = code;
		}
		
		/**
		 * Factory method for mode type from code.
		 *
		 * @param specCode
		 * @return IoaMode instance
		 */
		public static IoaMode fromCode( int specCode ) {
			switch( specCode )
			{
			    // Any unrecognized character falls back to IOA_Off.
			    default:
			    case '0':
			    	return IoaMode.IOA_Off;
			    case 'r':
			    	return IoaMode.IOA_RisingFront_Off;
			    case 'f':
			    	return IoaMode.IOA_FallingFront_Off;
			    case 't':
			    	return IoaMode.IOA_AllFront_Off;
			    case 'R':
			    	return IoaMode.IOA_RisingFront_On;
			    case 'F':
			    	return IoaMode.IOA_FallingFront_On;
			    case 'T':
			    	return IoaMode.IOA_AllFront_On;
			}
	    }
		
		public int getCode() {
			return code;
		}
	}
	
	// -----------------------------------------
	/**
	 * Defines Emergency Alert modes this IO device supports.
	 *
	 */
	public enum EaMode
	{
		EA_Off( '0' ),
		EA_RisingFront( 'R' );
		
		private final int code;

		EaMode( int code ) {
			this.code = code;
		}
		
		public static EaMode fromCode( int specCode )
		{
			switch( specCode )
			{
			    case 'R':	return EaMode.EA_RisingFront;
			    // Anything other than 'R' is treated as off.
			    case '0':
			    default:
			    	return EaMode.EA_Off;
			}
		}
		
		public int getCode() {
			return code;
		}
	}
}
