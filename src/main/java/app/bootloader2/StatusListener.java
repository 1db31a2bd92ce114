/*
 * Listener with two notifications, one for readiness and one for cancellation.
 */
package app.bootloader2;

public interface StatusListener {
    public abstract void onReady();
    public abstract void onCancel();
}
