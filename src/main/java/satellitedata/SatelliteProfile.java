package satellitedata;

/**
 * One predefined satellite list of a model (a UserSatListCfg row): its id (99 is the list the
 * user edits), the localization key of its name and its hemisphere code.
 */
public class SatelliteProfile {

	private int id;
	private String key;
	private String catalogName;

	public SatelliteProfile(final int id, final String key, final String catalogName) {
		this.id = id;
		this.key = key;
		this.catalogName = catalogName;
	}

	public int getId() {
		return this.id;
	}

	public String getKey() {
		return this.key;
	}

	/**
	 * The hemisphere code, "BO" or "AU".
	 */
	public String getCatalogName() {
		return this.catalogName;
	}
}
