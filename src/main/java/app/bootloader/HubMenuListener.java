/*
 * Callback for choosing a `BootloaderSession` boot state from a menu.
 */
package app.bootloader;

import app.UiCallback;

public interface HubMenuListener extends UiCallback {
    void onMenuSelected(BootloaderSession.BootState target);
}
