/*
 * Parses a login reply written as one brace-wrapped line of quoted key:value pairs. The message
 * must be "success", case-insensitively, or a ProtocolException is thrown, and any other parsing
 * error is also reported as ProtocolException. Identity fields and the numeric keys of a nested
 * group object are stored, and admin checks test those group ids.
 */
package satellitedata;

import java.util.ArrayList;
import java.util.List;

public class LoginResponse {

	private List groups = new ArrayList();
	
	private String username = null; 
	private String name = null;
	private String email = null;
	private String id = null;
	private String message = null;
	
	/**
	 * Example: {"message":"Success","id":"7","group":{"13":"a"}}. Trimming, dropping the outer
	 * braces and removing quotes gives message:Success,id:7,group:{13:a}. Splitting on commas then
	 * yields entries whose part after the first colon becomes the value.
	 */
	public LoginResponse(final String data) throws ProtocolException {
		
		// Strip the brackets and quotation marks, then split into an array
		final String content = data.trim().substring(1, data.trim().length()-1).replace("\"", "");
		final String[] values = content.split(",");

		try {
			String item;

			// Check for "SUCCESS"
			item = findField(values, "message");
			if(item != null) {
				this.message = item.split(":")[1];
			}
			if(this.message == null || !this.message.toLowerCase().equals("success")) {
				throw new ProtocolException();
			}

			// Identity

			item = findField(values, "id"); 
			if(item != null) {
				this.id = item.split(":")[1];
			}

			item = findField(values, "username");
			if(item != null) {
				this.username = item.split(":")[1];
			}

			item = findField(values, "name");
			if(item != null) {
				this.name = item.split(":")[1];
			}

			item = findField(values, "email");
			if(item != null) {
				this.email = item.split(":")[1];
			}

			// Groups
			
			item = content.substring(content.toLowerCase().indexOf("group:{")+7);
			item = item.substring(0, item.length()-1);

			final String[] groupItems = item.split(",");
			for(final String group : groupItems) {
				if(group.length() > 0) {
					this.groups.add(Integer.parseInt(group.split(":")[0]));
				}
			}
		}
		catch(Exception e) {
			throw new ProtocolException();
		}
	}
	
	private String findField(final String[] data, final String name) {
		for(final String prop : data) {
			if(prop.toLowerCase().startsWith(name)) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * True for group 13 or 16, whereas isAdmin accepts only 16.
	 */
	public boolean hasAdminAccess() {
		for(final Object item : this.groups) {
			final int group = ((Integer) item).intValue();
			if(group == 13 || group == 16) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAdmin() {
		for(final Object item : this.groups) {
			final int group = ((Integer) item).intValue();
			if(group == 16) {
				return true;
			}
		}
		return false;
	}
	
	public String getEmail() {
		return this.email;
	}

	/**
	 * Joins the ids with commas and trims the trailing comma, so [13, 16] gives "13,16" and no
	 * groups gives "".
	 */
	public String getGroupIds() {
		final StringBuilder builder = new StringBuilder();
		for(final Object group : this.groups) {
			builder.append(group.toString());
			builder.append(",");
		}
		return builder.length() > 0 ? builder.toString().substring(0, builder.length()-1) : "";
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getUsername() {
		return this.username;
	}
}
