/*
 * Supplies a ControllerInterface; AppContext's inner implementation returns the enclosing
 * AppContext.
 */
package app;

public interface ControllerSupplier {
    ControllerInterface getController();
}
