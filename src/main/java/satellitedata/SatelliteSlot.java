/*
 * A 14-character satellite slot: six two-character numeric fields (azimuth, elevation, signal,
 * flags, timeout, index) followed by a two-character label. The char[] constructor decodes this
 * layout and encode writes it back. Every field has a plain getter and setter, and the no-argument
 * constructor gives an all-zero slot with an empty label.
 */
package satellitedata;

import app.core.HubUtils;

public class SatelliteSlot {
	
	private int azimuth;
	private int elevation;
	private int signal;
	private int flags;
	private int timeout;
	private int index;
	private String label;
	
	public SatelliteSlot() {
		this.azimuth = 0;
		this.elevation = 0;
		this.signal = 0;
		this.flags = 0;
		this.timeout = 0;
		this.index = 0;
		this.label = "";
	}

	/**
	 * Each pair is swapped and then parsed as hexadecimal. The fields sit at offsets 0, 2, 4, 6, 8
	 * and 10, with the label at 12–13.
	 */
	public SatelliteSlot(final char[] slotData) {
		final char[] bytes = new char[2];
		
		try {
			System.arraycopy(slotData, 0, bytes, 0, 2);
			this.azimuth = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);
			
			System.arraycopy(slotData, 2, bytes, 0, 2);
			this.elevation = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);
			
			System.arraycopy(slotData, 4, bytes, 0, 2);
			this.signal = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);

			System.arraycopy(slotData, 6, bytes, 0, 2);
			this.flags = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);

			System.arraycopy(slotData, 8, bytes, 0, 2);
			this.timeout = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);

			System.arraycopy(slotData, 10, bytes, 0, 2);
			this.index = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);

			this.label = new String(slotData, 12, 2);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
			this.azimuth = 0;
			this.elevation = 0;
			this.signal = 0;
			this.flags = 0;
			this.timeout = 0;
			this.index = 0;
			this.label = "";
		}
	}
	
	public int getIndex() {
		return this.index;
	}

	public int getFlags() {
		return this.flags;
	}
	
	public int getAzimuth() {
		return this.azimuth;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public int getElevation() {
		return this.elevation;
	}
	
	public int getSignal() {
		return this.signal;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}
	
	public void setIndex(final int index) {
		this.index = index;
	}

	public void setFlags(final int flags) {
		this.flags = flags;
	}
	
	public void setAzimuth(final int azimuth) {
		this.azimuth = azimuth;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	public void setElevation(final int elevation) {
		this.elevation = elevation;
	}
	
	public void setSignal(final int signal) {
		this.signal = signal;
	}
	
	/**
	 * Writes each numeric field into its two-character position, taking the converted characters
	 * in swapped order to mirror the constructor's reversal. For example, azimuth lands in
	 * result[0] and result[1].
	 */
	public char[] encode() {
		final char[] result = new char[14];
		char[] bytes;

		bytes = HubUtils.hexToChars(Integer.toHexString(this.azimuth));
		result[0] = bytes[1];
		result[1] = bytes[0];
		
		bytes = HubUtils.hexToChars(Integer.toHexString(this.elevation));
		result[2] = bytes[1];
		result[3] = bytes[0];
		
		bytes = HubUtils.hexToChars(Integer.toHexString(this.signal));
		result[4] = bytes[1];
		result[5] = bytes[0];
		
		bytes = HubUtils.hexToChars(Integer.toHexString(this.flags));
		result[6] = bytes[1];
		result[7] = bytes[0];
		
		bytes = HubUtils.hexToChars(Integer.toHexString(this.timeout));
		result[8] = bytes[1];
		result[9] = bytes[0];
		
		bytes = HubUtils.hexToChars(Integer.toHexString(this.index));
		result[10] = bytes[1];
		result[11] = bytes[0];
		
		// Only the first two label characters are written; missing ones stay zero.
		if (this.label.length() > 0) {
			result[12] = this.label.toCharArray()[0];
		}
		if (this.label.length() > 1) {
			result[13] = this.label.toCharArray()[1];
		}
		
		return result;
	}

}
