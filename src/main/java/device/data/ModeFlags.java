/*
 * Holds one raw mode byte and exposes bits 0 to 6 as masked values, each nonzero exactly when its
 * bit is set.
 */
package device.data;

public class ModeFlags {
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
	
	int hasFlag16() {
		return flags & 16;
	}
	
	int hasFlag32() {
		return flags & 32;
	}
	
	int hasFlag64() {
		return flags & 64;
	}
	
	/**
	 * A negative byte still prints as two hex digits, e.g. -1 prints as ff.
	 */
	String describe() {
		return String.format( "%02x", flags );
	}
	
}
