package app.bootloader2;

import app.UiCallback;

public interface LorlaTraCallback extends UiCallback {
    public abstract void onStart();
    public abstract void onProgress(int index);
    public abstract void onFinish();
}
