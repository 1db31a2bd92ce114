package satellitedata;

/**
 * An id/label pair; a null label is stored as an empty string.
 */
public class IdLabel {
	private int id;
	private String label;
	
	/**
	 * getLabel therefore never returns null.
	 */
	public IdLabel(final int id, final String label) {
		this.id = id;
		this.label = label == null ? "" : label;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getLabel() {
		return this.label;
	}
}
