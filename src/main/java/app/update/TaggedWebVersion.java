/*
 * Web version entry with a tag supplied by the caller; an entry whose file name is exactly EMPTY
 * gets key 00-000 and reports isEmpty.
 */
package app.update;

import satellitedata.SatelliteInfo;

public class TaggedWebVersion extends WebVersion {

	private String tag;
	private boolean empty;

	public TaggedWebVersion(String content, SatelliteInfo hardwareLimits,
			String tag) throws VersionParseException {
		super(content, hardwareLimits);
		this.tag = tag;
		empty = false;

		if (fileName.equals("EMPTY")) {
			key = "00-000";
			empty = true;
		}
	}

	public String getTag() {
		return tag;
	}

	public boolean isEmpty() {
		return empty;
	}

}
