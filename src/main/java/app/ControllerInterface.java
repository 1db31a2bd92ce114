package app;

/**
 * The app-wide controller that ControllerSupplier hands out; AppContext is the one implementation.
 */
public interface ControllerInterface {
}
