/*
 * Holds a username and display name, which subclasses may set directly through the protected
 * fields.
 */
package satellitedata;

public class UserInfo {
	
	protected String username;
	protected String displayName;
	
	public UserInfo() {
		this.username = "";
		this.displayName = "";
	}
	
	/**
	 * Takes the display name first and the username second, and unlike the no-argument constructor
	 * it stores nulls as given.
	 */
	public UserInfo(final String displayName, final String username) {
		this.displayName = displayName;
		this.username = username;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public String getUsername() {
		return this.username;
	}
}
