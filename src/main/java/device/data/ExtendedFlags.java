package device.data;

public class ExtendedFlags {
	private int flags;
	
	int getBits3() {
		// Each getter returns its two-bit field shifted down to a level of 0 to 3, e.g. a 1 in the
		// 0x0c field returns 1.
		return flags & 3;
	}
	
	int getBits0c() {
		return (flags & 12) >> 2;
	}
	
	int getBits30() {
		return (flags & 48) >> 4;
	}
	
	int getBitsC0() {
		return (flags & 192) >> 6;
	}
	
	int getBits300() {
		return (flags & 768) >> 8;
	}
	
	int getBitsC00() {
		return (flags & 3072) >> 10;
	}
	
	int getBits3000() {
		return (flags & 12288) >> 12;
	}
	
	int getBitsC000() {
		return (flags & 49152) >> 14;
	}
	
	int getBits30000() {
		return (flags & 196608) >> 16;
	}
	
	int getBits300000() {
		return (flags & 3145728) >> 20;
	}
	
	int getBitsC00000() {
		return (flags & 12582912) >> 22;
	}
	
	int getBits3000000() {
		return (flags & 50331648) >> 24;
	}
	
	int getBits30000000() {
		return (flags & 805306368) >> 28;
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
