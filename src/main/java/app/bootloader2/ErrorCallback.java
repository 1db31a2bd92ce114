/*
 * Callback pair that reports either a failure, with its exception, or completion.
 */
package app.bootloader2;

public interface ErrorCallback {
    public abstract void onError(Exception e);
    public abstract void onComplete();
}
