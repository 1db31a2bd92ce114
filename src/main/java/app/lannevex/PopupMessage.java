package app.lannevex;

/**
 * A text a device sends to be shown in a popup, with the number of seconds it stays up.
 */
public class PopupMessage {
    private final String message;
    private final int duration;

    public PopupMessage(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    public String getMessage() {
        return message;
    }

    public int getDuration() {
        return duration;
    }
}
