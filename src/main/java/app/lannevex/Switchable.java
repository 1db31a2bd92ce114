/*
 * Contract for objects that expose an on/off enabled flag.
 */
package app.lannevex;

public interface Switchable {

	Boolean getEnabled();

	void setEnabled(boolean state);
}
