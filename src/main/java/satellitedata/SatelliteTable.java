package satellitedata;

import comm.frame.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * The antenna's satellite list: the selected list configuration, its hemisphere code and one
 * IndexedSatellite per entry. Satellite n is kept as IndexedSatellite(n, n), so its format is the
 * index the device is asked for, and its access level differs from the custom satellite's.
 */
public class SatelliteTable {

	private String catalogName = "BO";
	private int configId = -1;
	private final List<IndexedSatellite> satellites = new ArrayList<IndexedSatellite>();

	public SatelliteTable() {
	}

	public void setCatalogName(final String catalogName) {
		this.catalogName = catalogName;
	}

	/**
	 * The hemisphere code, "BO" or "AU".
	 */
	public String getCatalogName() {
		return this.catalogName;
	}

	public int getConfigId() {
		return this.configId;
	}

	public List<IndexedSatellite> getSatellites() {
		return this.satellites;
	}

	public int getCount() {
		return this.satellites.size();
	}

	/**
	 * Reads a user list reply: list id in chars 0-1, entry count in 2-3, then one 2-digit
	 * satellite index per entry, the same layout the list is written with. The list object stays
	 * the same, so a screen's adapter over it shows the new entries.
	 */
	public void load(final Frame frame) {
		final char[] body = frame.getBody();
		this.configId = Integer.parseInt(new String(body, 0, 2));
		final int count = Integer.parseInt(new String(body, 2, 2));
		this.satellites.clear();
		for (int i = 0; i < count; i++) {
			final int index = Integer.parseInt(new String(body, 4 + 2 * i, 2));
			this.satellites.add(new IndexedSatellite(index, index));
		}
	}

	/**
	 * Lists satellites 1 to count, leaving out customId, for a walk over every satellite.
	 */
	public void createDefaultList(final int count, final int customId) {
		this.satellites.clear();
		for (int index = 1; index <= count; index++) {
			if (index != customId) {
				this.satellites.add(new IndexedSatellite(index, index));
			}
		}
	}

	/**
	 * Loads a satellite record (2-digit index, then the record) into the listed satellite of that
	 * index. Returns the index, or -1 when no listed satellite has it.
	 */
	public int findCriteriaIndex(final char[] record) {
		final int index = Integer.parseInt(new String(record, 0, 2));
		for (final IndexedSatellite sat : this.satellites) {
			if (sat.getFormat() == index) {
				sat.load(record);
				return index;
			}
		}
		return -1;
	}

	/**
	 * Name of the listed satellite at the given orbit, or "" when none is; excludeCustom leaves
	 * the custom satellite out of the search.
	 */
	public String getSatelliteName(final String orbit, final boolean excludeCustom) {
		for (final IndexedSatellite sat : this.satellites) {
			if (excludeCustom && sat.getAccessLevel() == IndexedSatellite.ACCESS_LEVEL_WRITE) {
				continue;
			}
			if (sat.getUsername() != null && sat.getUsername().equals(orbit)) {
				return sat.getDisplayName();
			}
		}
		return "";
	}
}
