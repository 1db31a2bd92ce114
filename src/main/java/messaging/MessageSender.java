/*
 * Send contract for raw bytes, char messages and tagged char messages; attachActivity supplies the
 * activity that implementations launch from.
 */
package messaging;

import android.app.Activity;

public interface MessageSender {
    void attachActivity(Activity act);
    void sendBytes(byte[] bytes) throws ChannelException;
    void send(char[] chars) throws ChannelException, NoNumberException;
    void sendTo(char[] chars, String tag) throws ChannelException, NoNumberException;
}
