package app;

/**
 * Callbacks a view receives for messages and for opening, showing and closing.
 */
public interface ViewEventListener {
    void onMessage(String message);
    void onOpen();
    void onShow();
    void onClose();
}
