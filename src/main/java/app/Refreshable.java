/*
 * Single-method contract for objects that can be asked to refresh.
 */
package app;

public interface Refreshable {
    public abstract void
    refresh();
}
