/*
 * Stores the enabled flag for subclasses; it starts false and getEnabled boxes it.
 */
package app.lannevex;

abstract public class ToggleBase
implements Switchable {

	protected boolean enabled;

	@Override
	public Boolean getEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled( boolean state ) {
		enabled = state;
	}
}
