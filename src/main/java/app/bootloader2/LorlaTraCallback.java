/*
 * UI callback with added notifications for bootloader readiness, indexed progress and finish.
 */
package app.bootloader2;

import app.UiCallback;

public interface LorlaTraCallback extends UiCallback {
    public abstract void onBootloaderReady();
    public abstract void onProgress(int index);
    public abstract void onFinish();
}
