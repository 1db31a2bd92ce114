package app;

/**
 * Callbacks a view receives for messages and for refreshing, showing and hiding.
 */
public interface UiCallback {
    void onSelect(String message);
    void onRefresh();
    void onShow();
    void onHide();
}
