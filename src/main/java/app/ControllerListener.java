/*
 * Callback contract for controller events: connection changes, errors, lifecycle steps, and
 * delivery of item lists or single localized labels.
 */
package app;

import app.lannevex.LocalizedLabel;

import java.util.List;

public interface ControllerListener {
    void onConnect();
    void onDisconnect();
    void onError();
    void onStart();
    void onStop();
    void onReset();
    void onDone();
    void onItems(List l);
    void onItem(LocalizedLabel l);
}
