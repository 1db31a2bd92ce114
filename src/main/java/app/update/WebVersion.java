/*
 * Parses one semicolon-separated entry made of name, date, version and download URL, and derives a
 * file name and a lookup key from the URL.
 */
package app.update;

import java.text.SimpleDateFormat;
import java.util.Date;
import satellitedata.SatelliteInfo;

public class WebVersion {

	private String name;
	protected String fileName;
	private int major;
	private int minor;
	private Date date;
	private String url;
	protected String key;

	/**
	 * Example: version 0105 gives major 1 and minor 5, and a URL ending in /FW_A12.zip gives file
	 * name FW_A12.zip and key fw_a12, or fw_a when the name matches a group. Any failure, such as
	 * a missing field, a bad date, a version shorter than two characters or a null hardwareLimits,
	 * becomes a VersionParseException.
	 */
	public WebVersion(String entry, SatelliteInfo hardwareLimits)
			throws VersionParseException {
		String tmp1;
		try {
			String[] tmp2 = entry.split(";");

			name = tmp2[0];
			
			// The pattern expects a four-digit year, month and day, a literal T, then hours and
			// minutes separated by a dot.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd\'T\'HH.mm");
			date = df.parse(tmp2[1]);
			tmp1 = tmp2[2];
			major = Integer.parseInt(tmp1.substring(0, 2));
			minor = Integer.parseInt(tmp1.substring(2));
			url = tmp2[3];

			tmp1 = url.substring(url.lastIndexOf("/") + 1);
			fileName = tmp1;
			// replace removes every occurrence of .zip, not only a trailing one.
			key = tmp1.toLowerCase().replace(".zip", "");
			
			String groups[] = hardwareLimits.getGroups();
			for(String group : groups){
				if (name.equals(group))
				{
					// entries of a known group drop the last two characters of the key
					key = key.substring(0, key.length() - 2);
					break;
				}
			}

		} catch (Exception e) {
			throw new VersionParseException("web version file structure not valid!", e);
		}
	}
	
	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public Date getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	public String getKey() {
		return key;
	}

	public void setFileName(String version) {
		fileName = version;
	}
	
	
}
