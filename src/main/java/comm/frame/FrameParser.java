/*
 * Chars enter through push, parse builds frames from them, and callers read and then release each
 * frame in turn.
 */
package comm.frame;

public interface FrameParser {
    void push(char value);
    boolean hasFrame();
    Frame currentFrame();
    void releaseFrame();
    void parse();
}
