/*
 * Timer task that moves ready frames from a parser to a consumer, up to 25 per run.
 */
package comm.frame;

import java.util.TimerTask;

public class FrameDispatchTask extends TimerTask {
    private FrameParser source;
    private FrameConsumer consumer;

    public FrameDispatchTask(FrameParser source, FrameConsumer consumer) {
        this.source = source;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        if (source.hasFrame()) {
            for (int i = 0; i < 25 && source.hasFrame(); i++) {
                Frame frame = source.currentFrame();
                consumer.accept(frame);
                // The frame is released only after accept returns, so its slot is not reused while
                // the consumer is reading it.
                source.releaseFrame();
            }
        }
    }
}
