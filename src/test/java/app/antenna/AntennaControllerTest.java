/*
 * Feeds version and status replies into app.antenna.AntennaController through SerialFrameParser,
 * as the link does. It checks the firmware and criteria names, the enabled flag, the state, the
 * satellite name and id, and the alarm and error codes.
 */
package app.antenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.HubUtils;
import comm.frame.SerialFrameParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AntennaControllerTest {
    /**
     * Built with a null sender; only writeStatus and getters are called on it here.
     */
    private final AntennaController antenna = new AntennaController(null);

    /** Passes a reply through the app's own frame parser into the antenna, as the link does. */
    private void receive(String code, String body) {
        SerialFrameParser parser = new SerialFrameParser();
        // The length char is the body length plus 6, e.g. 16 for the 10-character body P2U01#0140.
        for (char c : HubUtils.buildPairFrame(code, body, (char) (6 + body.length()))) {
            parser.push(c);
        }
        parser.parse();
        antenna.writeStatus(parser.currentFrame());
    }

    @Test
    public void versionRepliesGiveTheNamesOfTheFirmwareAndCriteriaFiles() {
        receive("0010", "P2U01#0140");
        receive("0030", "CRIT0102");

        // Per the expected values, P2U01#0140 reads as P2-U01, with start 1 and end 40 taken from
        // its last four digits.
        assertEquals("P2-U01", antenna.getTrackingSettings().toString());
        assertEquals(1, antenna.getTrackingSettings().getStart());
        assertEquals(40, antenna.getTrackingSettings().getEnd());
        assertEquals("CRIT0102", antenna.getHeader().toString());
        // Once both version replies are in, getEnabled is expected to be true.
        assertTrue(antenna.getEnabled());
    }

    @Test
    public void statusReplyGivesStateSatelliteAndCodes() {
        // Body layout used here: two state chars, two code chars, a twelve-char name field padded
        // with #, then the six-char position id, 22 chars in all.
        receive("00B0", "0600ASTRA 1#####019.2E");
        assertEquals(AntennaDevice.AntennaState.Ant_SatFound, antenna.getState());
        assertEquals("ASTRA 1", antenna.getName());
        assertEquals("019.2E", antenna.getSatelliteId());

        // Alarm and error keep the satellite and carry their code in chars 2-3.
        receive("00B0", "0E07##################");
        assertEquals(AntennaDevice.AntennaState.Ant_Alarm, antenna.getState());
        assertEquals(7, antenna.getAlarmCode());
        assertEquals("ASTRA 1", antenna.getName());
        receive("00B0", "0A03##################");
        assertEquals(3, antenna.getErrorCode());
        // Going from alarm to error sets the alarm code back to -1.
        assertEquals(-1, antenna.getAlarmCode());

        // A parked antenna has no satellite; an unreadable state is unknown.
        receive("00B0", "0B00##################");
        assertEquals(AntennaDevice.AntennaState.Ant_ParkedDown, antenna.getState());
        assertEquals("", antenna.getName());
        receive("00B0", "ZZ00##################");
        assertEquals(AntennaDevice.AntennaState.Ant_Unknown, antenna.getState());
    }
}
