package device.data;

public class ExtendedFlags {
	private int flags;
	
	int getBits3() {
		// Each getter returns its two-bit field in place, unshifted, e.g. a 1 in the 0x0c field
		// returns 4.
		return flags & 3;
	}
	
	int getBits0c() {
		return flags & 12;
	}
	
	int getBits30() {
		return flags & 48;
	}
	
	int getBitsC0() {
		return flags & 192;
	}
	
	int getBits300() {
		return flags & 768;
	}
	
	int getBitsC00() {
		return flags & 3072;
	}
	
	int getBits3000() {
		return flags & 12288;
	}
	
	int getBitsC000() {
		return flags & 49152;
	}
	
	int getBits30000() {
		return flags & 196608;
	}
	
	int getBits300000() {
		return flags & 3145728;
	}
	
	int getBitsC00000() {
		return flags & 12582912;
	}
	
	int getBits3000000() {
		return flags & 50331648;
	}
	
	int getBits30000000() {
		return flags & 805306368;
	}
	
	void clear() {
		flags = 0;
	}
	
	void set( int value ) {
		flags = value;
	}
	
	String describe() {
		// Prints at least two hex digits and grows to show all the bits that are set.
		return String.format( "%02x", flags );
	}
}
