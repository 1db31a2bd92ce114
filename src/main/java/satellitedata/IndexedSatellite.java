/*
 * Decodes a 50-character satellite record and keeps a copy of the raw data. Both the access level
 * and the format are fixed at construction. load copies the first 50 characters and then
 * dispatches on format. Format 0 fills channel, serial, band, three levels, label, code, weight
 * and description. Any other format fills the inherited username and display name, the notes and
 * two 14-character SatelliteSlot blocks. The title, key and primary-slot setters only succeed when
 * the access level equals ACCESS_LEVEL_READ.
 */
package satellitedata;

import app.core.HubUtils;

/**
 * Satellite record decoded from a 50-character block in one of two formats.
 */
public class IndexedSatellite extends UserInfo {
	
	// Access levels
	public static int ACCESS_LEVEL_READ = 99;
	/**
	 * Both access constants are 99, and the setters compare only against ACCESS_LEVEL_READ.
	 */
	public static int ACCESS_LEVEL_WRITE = 99;
	public static String DEFAULT_LABEL = "BA";
	
	/**
	 * Stays null until load is called.
	 */
	private char[] rawData;
	private int accessLevel;
	private int format;
	
	// Format 0 fields
	private String channel;
	private String serialNumber;
	private String band;
	private int levelA;
	private int levelB;
	private int levelC;
	private String label;
	private String code;
	private int weight;
	private String description;
	
	// Format 1 fields
	private String notes;
	private SatelliteSlot[] slots;
	
	/**
	 * Integer fields start at -1, and label and code start at "BA" and "BO". Each field keeps its
	 * default if parsing fails, except the levels and weight, which drop to 0.
	 */
	public IndexedSatellite(final int accessLevel, final int format) {
		super();
		this.accessLevel = accessLevel;
		this.format = format;
		
		// Set field defaults
		this.channel = "";
		this.serialNumber = "";
		this.band = "";
		this.levelA = -1;
		this.levelB = -1;
		this.levelC = -1;
		this.label = DEFAULT_LABEL;
		this.code = "BO";
		this.weight = -1;
		this.description = "";
		this.notes = "";
		this.slots = null;
	}
	
	/**
	 * Layout: channel 2–3, serial 4–9, band 10–11, levels at 12, 14 and 16, label 18–19, code
	 * 20–21, weight 22–23 and description 24–49. Each field has its own try, so one bad field does
	 * not stop the rest.
	 */
	private void parseFormatZero(final char[] data) {

		try {
			this.channel = new String(data, 2, 2);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}

		try {
			this.serialNumber = new String(data, 4, 6);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}

		try {
			this.band = new String(data, 10, 2);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}
		
		// One two-character buffer is reused for each numeric field. The pair is swapped before
		// being turned into a hex string and parsed in base 16.
		final char[] bytes = new char[2];
		
		try {
			System.arraycopy(data, 12, bytes, 0, 2);
			this.levelA = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
			this.levelA = 0;
		}
		
		try {
			System.arraycopy(data, 14, bytes, 0, 2);
			this.levelB = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
			this.levelB = 0;
		}
		
		try {
			System.arraycopy(data, 16, bytes, 0, 2);
			this.levelC = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
			this.levelC = 0;
		}
		
		try {
			this.label = new String(data, 18, 2);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}
		
		try {
			this.code = new String(data, 20, 2);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}
		
		try {
			System.arraycopy(data, 22, bytes, 0, 2);
			this.weight = Integer.parseInt(HubUtils.charsToHex(HubUtils.reverseChars(bytes)), 16);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
			this.weight = 0;
		}
		
		try {
			this.description = new String(data, 24, 26);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}
	}
	
	/**
	 * Layout: key 2–7, display name 8–19, notes 20–21, slot 0 at 22–35 and slot 1 at 36–49.
	 */
	private void parseFormatOne(final char[] data) {
		
		try {
			this.username = new String(data, 2, 6);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}

		try {
			final StringBuilder buffer = new StringBuilder();
			// Reading stops at the first NUL. For example, "ABC" followed by zeros gives "ABC"
			// rather than twelve characters.
			for(int n=0; n<12; n++) {
				final char ch = data[n+8];
				if(ch == 0) break;
				buffer.append(ch);
			}
			this.displayName = buffer.toString();
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}
		

		try {
			this.notes = new String(data, 20, 2);
		}
		catch(Exception e) {
			android.util.Log.e("IndexedSatellite", e.getMessage(), e);
		}
		
		this.slots = new SatelliteSlot[2];
		
		// Unlike the fields above, the slot copies sit outside any try block. SatelliteSlot itself
		// catches parse errors and zeroes its fields.
		final char[] slotData0 = new char[14];
		System.arraycopy(data, 22, slotData0, 0, 14);
		this.slots[0] = new SatelliteSlot(slotData0);
		
		final char[] slotData1 = new char[14];
		System.arraycopy(data, 36, slotData1, 0, 14);
		this.slots[1] = new SatelliteSlot(slotData1);
	}
	
	public int getFormat() {
		return this.format;
	}
	
	public int getAccessLevel() {
		return this.accessLevel;
	}
	
	public char[] getRawData() {
		return this.rawData;
	}
	
	public int getWeight() {
		return this.weight;
	}
	
	/**
	 * Returns null until format 1 data is loaded or setPrimarySlot is called.
	 */
	public SatelliteSlot getPrimarySlot() {
		return this.slots != null ? this.slots[0] : null;
	}
	
	/**
	 * The slot array is created before the access check. So a call that throws
	 * IllegalAccessException still leaves an empty two-slot array behind.
	 */
	public void setPrimarySlot(final SatelliteSlot slot) throws IllegalAccessException {
		if(this.slots == null) {
			this.slots = new SatelliteSlot[2];
		}
			
		if(this.accessLevel != ACCESS_LEVEL_READ) {
			throw new IllegalAccessException();
		}
		
		this.slots[0] = slot;
	}
	
	public void setTitle(final String title) throws IllegalAccessException {
		if(this.accessLevel != ACCESS_LEVEL_READ) {
			throw new IllegalAccessException();
		}
		this.displayName = title;
	}
	
	public void setKey(final String key) throws IllegalAccessException {
		if(this.accessLevel != ACCESS_LEVEL_READ) {
			throw new IllegalAccessException();
		}
		this.username = key;
	}
	
	/**
	 * Data shorter than 50 characters fails in this first copy, before any field is parsed.
	 */
	public void load(final char[] data) {
		
		this.rawData = new char[50];
		System.arraycopy(data, 0, this.rawData, 0, 50);
		
		if(this.format == 0) parseFormatZero(data);
		else parseFormatOne(data);
	}
}
