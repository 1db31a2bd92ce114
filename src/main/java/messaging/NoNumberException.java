/*
 * Checked exception thrown by MessageSenderImpl when the hub identifier is null.
 */
package messaging;

public class NoNumberException extends Exception {
    public NoNumberException(String msg) {
        super(msg);
    }
}
