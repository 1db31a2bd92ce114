/*
 * Feeds status replies into AntennaController and checks the state, satellite name and label, and
 * the two code getters it reports. Each reply is built by HubUtils.buildPairFrame and read back
 * through SerialFrameParser, the same route replies take from the link.
 */
package antenna;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import antenna.AntennaController2.AntStatus;
import app.core.HubUtils;
import comm.frame.Frame;
import comm.frame.SerialFrameParser;
import messaging.MessageSender;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AntennaControllerTest {
    /**
     * Eighteen filler characters. With a four-character state-and-code prefix they give
     * 22-character bodies, the same length as the full satellite status body.
     */
    private static final String PAD = "##################";
    /**
     * Every send method is empty, so only what writeStatus is given matters here.
     */
    private final AntennaController antenna = new AntennaController(new MessageSender() {
        public void attachActivity(Activity act) {}
        public void sendBytes(byte[] bytes) {}
        public void sendTo(char[] chars, String tag) {}
        public void send(char[] chars) {}
    });

    /** Raw frame characters read back through the app's frame parser. */
    private static Frame parse(char[] raw) {
        SerialFrameParser parser = new SerialFrameParser();
        for (char c : raw) {
            parser.push(c);
        }
        parser.parse();
        return parser.currentFrame();
    }

    /** A reply as the antenna sends it. */
    private static Frame frame(String header, String body) {
        // The length argument is the body length plus 6, e.g. 22 + 6 = 28 for every body in this
        // test.
        return parse(HubUtils.buildPairFrame(header, body, (char) (6 + body.length())));
    }

    @Test
    public void statusFrameGivesStateAlarmAndErrorCodes() {
        antenna.writeStatus(frame("00B0", "0603HOTBIRD#####013.0E"));
        assertEquals(AntStatus.Ant_SatFound, antenna.getAntStatus());
        assertEquals("HOTBIRD", antenna.getName());
        assertEquals("013.0E", antenna.getLabel());

        // For state 0E the code 4 shows in getErrorCode and getPriority is -1; for state 0A below
        // the roles are the other way round.
        antenna.writeStatus(frame("00B0", "0E04" + PAD));
        assertEquals(AntStatus.Ant_Alarm, antenna.getAntStatus());
        assertEquals(4, antenna.getErrorCode());
        assertEquals(-1, antenna.getPriority());

        antenna.writeStatus(frame("00B0", "0A07" + PAD));
        assertEquals(AntStatus.Ant_Error, antenna.getAntStatus());
        assertEquals(7, antenna.getPriority());
        assertEquals(-1, antenna.getErrorCode());

        // A state pair that is not hex is expected to give Ant_Unknown.
        antenna.writeStatus(frame("00B0", "ZZ00" + PAD));
        assertEquals(AntStatus.Ant_Unknown, antenna.getAntStatus());
    }
}
