/*
 * Checked exception for failed sends that records the channel, SMS or BLE, that failed.
 */
package messaging;

public class ChannelException extends Exception {

    private MessageSenderImpl.Channel channel;
    public ChannelException(String msg, MessageSenderImpl.Channel channel) {
        super(msg);
        this.channel = channel;
    }
}
