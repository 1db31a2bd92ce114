/*
 * Callback that the dispatch task calls once for each frame it drains.
 */
package comm.frame;

public interface FrameConsumer {
    void accept(Frame frame);
}
