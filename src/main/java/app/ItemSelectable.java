/*
 * Contract for code that acts on a PopupMessage item passed to select.
 */
package app;

import app.lannevex.PopupMessage;

public interface ItemSelectable {
    public abstract void
    select(PopupMessage item);
}
