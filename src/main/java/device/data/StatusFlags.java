/*
 * Holds one raw status byte whose low four bits are read as masked values; describe prints two hex
 * digits.
 */
package device.data;

public class StatusFlags {
	private byte flags;
	
	void clear() {
		flags = 0;
	}
	
	void set( byte value ) {
		flags = value;
	}
	
	int hasFlag1() {
		return flags & 1;
	}
	
	int hasFlag2() {
		return flags & 2;
	}
	
	int hasFlag4() {
		return flags & 4;
	}
	
	int hasFlag8() {
		return flags & 8;
	}
	
	String describe() {
		return String.format( "%02x", flags );
	}
}
