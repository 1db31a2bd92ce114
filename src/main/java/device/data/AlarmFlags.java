/*
 * Holds one raw alarm byte; each hasFlag method returns the masked bit's value, nonzero when set,
 * so callers test with > 0.
 */
package device.data;

public class AlarmFlags {
	private byte flags;
	
	void clear() {
		flags = 0;
	}
	
	void set( byte value ) {
		flags = value;
	}
	
	int hasFlag8() {
		return flags & 8;
	}
	
	int hasFlag16() {
		return flags & 16;
	}
	
	int hasFlag32() {
		return flags & 32;
	}
	
	int hasFlag64() {
		return flags & 64;
	}
	
	int hasFlag128() {
		return flags & 128;
	}
	
	String describe() {
		return String.format( "%02x", flags );
	}
}
