/*
 * Feeds characters into a SerialFrameParser and checks which frames come out whole. It covers a
 * frame split over two pushes, a corrupted frame and an empty-bodied 1300 frame beside a good one,
 * a stray '$', and frames that wrap the end of the parser's buffer. Each push ends with parse(),
 * and next() releases every frame it reads.
 */
package comm.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.HubUtils;

public class SerialFrameParserTest {
    private final SerialFrameParser parser = new SerialFrameParser();

    private void push(String chars) {
        for (char c : chars.toCharArray()) parser.push(c);
        parser.parse();
    }

    private static String frame(String code, String body) {
        // The third argument is 6 plus the body length, so a five-character body gets 11.
        return new String(HubUtils.buildPairFrame(code, body, (char) (6 + body.length())));
    }

    /** Takes the next frame as "code:body" (body cut to its length) and releases it. */
    private String next(int bodyLength) {
        assertTrue(parser.hasFrame());
        Frame frame = parser.currentFrame();
        String text = new String(frame.getHeader()) + ":" + new String(frame.getBody(), 0, bodyLength);
        parser.releaseFrame();
        return text;
    }

    @Test
    public void acceptsGoodFramesAndDropsBadOnes() {
        String good = frame("0090", "12345");
        push(good.substring(0, 4));
        // Four characters are only part of the frame, so parse() must not report one yet.
        assertFalse(parser.hasFrame());
        push(good.substring(4));
        assertEquals("0090:12345", next(5));

        // Flips the lowest bit of the character before the closing '\r', so only that character
        // differs from the good frame.
        String badChecksum = good.substring(0, good.length() - 2) + (char) (good.charAt(good.length() - 2) ^ 1) + "\r";
        push(badChecksum + frame("1300", "") + frame("0090", "abcde"));
        assertEquals("0090:abcde", next(5));
        // Of the three frames pushed together, only the last comes out: the corrupted one and the
        // empty-bodied 1300 one give none.
        assertFalse(parser.hasFrame());

        // A stray '$' right before a frame: the frame's own '$' is not skipped.
        push("$" + frame("0090", "fghij"));
        assertEquals("0090:fghij", next(5));
    }

    @Test
    public void framesWrappingTheEndOfTheBufferAreWhole() {
        push(filler(1020));
        // From index 1020 this 13-character frame fills 1020 to 1023 and wraps to 0 through 8, as
        // the indices in these comments show for a 1024-character ring.
        push(frame("0090", "12345"));   // '$' at 1020, '\r' at 8
        assertEquals("0090:12345", next(5));
        // The first frame ended at 8, so 1014 more characters put the next '$' at 9 + 1014 = 1023.
        push(filler(1014));
        push(frame("0090", "67890"));   // '$' at 1023, its length char at 0
        assertEquals("0090:67890", next(5));
        assertFalse(parser.hasFrame());
    }

    private static String filler(int count) {
        return new String(new char[count]).replace('\0', 'x');
    }
}
