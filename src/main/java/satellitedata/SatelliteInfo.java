/*
 * Base holder for satellite data: id, priority, title, catalog number, two lines of text, tags and
 * groups, all set once by the subclass constructor. Only line2 can be replaced afterwards.
 */
package satellitedata;

public abstract class SatelliteInfo {

	private int id;
	private int priority;
	private String title;
	/**
	 * These three fields are protected so subclasses can read or change them directly. The other
	 * fields are reachable only through getters.
	 */
	protected String catalogNumber;
	protected String line1;
	protected String line2;
	private String[] tags;
	private String[] groups;
	
	/**
	 * The tags and groups arrays are stored as given, so the caller and the getters share the same
	 * array instances.
	 */
	protected SatelliteInfo(int id, int priority, String title, String catalogNumber, 
			String line1, String line2, String[] tags, String[] groups) {
		this.id = id;
		this.priority = priority;
		this.title = title;
		this.catalogNumber = catalogNumber;
		this.line1 = line1;
		this.line2 = line2;
		this.tags = tags;
		this.groups = groups;
	}
	
	public String[] getGroups() {
		return this.groups;
	}
	
	public int getId() {
		return this.id;
	}

	public int getPriority() {
		return this.priority;
	}
	
	public String getCatalogNumber() {
		return this.catalogNumber;
	}
	
	public String getName() {
		return this.title;
	}

	public String[] getTags() {
		return this.tags;
	}

	protected String getLine1() {
		return this.line1;
	}

	protected String getLine2() {
		return this.line2;
	}
	
	public void setLine2(final String line2) {
		this.line2 = line2;
	}
	
}
