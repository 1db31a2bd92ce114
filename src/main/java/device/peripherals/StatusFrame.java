/*
 * Holds a private copy of a frame body and reads single characters or two-digit decimal fields
 * from fixed positions in it.
 */
package device.peripherals;

import comm.frame.Frame;

public class StatusFrame {

	private final char[] data;

	/**
	 * The body is copied, so later changes to the source frame's array do not affect this object.
	 */
	public StatusFrame(Frame f) {
		final char[] orig = f.getBody();
		data = new char[orig.length];
		System.arraycopy(orig, 0, data, 0, orig.length);
	}

	public int readFourth() {
		return data[4];
	}

	public String readThird() {
		return new String(data, 3, 1);
	}

	/**
	 * Characters 6–7 are parsed as a decimal number, so "42" gives 42. Non-digits or a body
	 * shorter than 8 characters give -1. readSecondInt does the same for characters 8–9.
	 */
	public int readFirstInt() {
		try {
			return Integer.parseInt(new String(data, 6, 2));
		}
		catch(Exception e) {
			return -1;
		}
	}

	public int readSecondInt() {
		try {
			return Integer.parseInt(new String(data, 8, 2));
		}
		catch(Exception e) {
			return -1;
		}
	}

	public int readSecond() {
		return data[1];
	}

	public int readThirdByte() {
		return data[2];
	}

	public String readFirst() {
		return new String(data, 0, 1);
	}
}
