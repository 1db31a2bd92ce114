package app.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppContext;
import app.core.HubUtils;
import app.lannevex.StatusRecord;
import comm.frame.Frame;
import comm.frame.SerialFrameParser;
import device.peripherals.StatusFrame;

@RunWith(RobolectricTestRunner.class)
public class HubControllerTest {
    /** A reply frame as the hub sends it, decoded by the app's own parser. */
    static Frame frame(String code, String body) {
        SerialFrameParser parser = new SerialFrameParser();
        for (char c : HubUtils.buildPairFrame(code, body, (char) (6 + body.length()))) {
            parser.push(c);
        }
        parser.parse();
        return parser.currentFrame();
    }

    @Test
    public void replyFramesUpdateTheSubDeviceTheyBelongTo() {
        AppContext app = (AppContext) AppContext.getControllerProvider().getController();
        app.showHub(RuntimeEnvironment.getApplication());
        HubController hub = app.getHubController();

        hub.onStatus(frame("1010", "U\u0001\u0002H\u0000#0304"));
        StatusFrame version = hub.getSessionHub().getMainUnit().getStatusFrame();
        assertEquals("H0-U12 3.4", String.format("%s%d-%s%d%d %d.%d", version.readThird(), version.readFourth(),
                version.readFirst(), version.readSecond(), version.readThirdByte(), version.readFirstInt(), version.readSecondInt()));

        // module flags: antenna, clima, generator, (unused), battery
        hub.onStatus(frame("1020", "10011"));
        assertTrue(hub.getAntennaData().getEnabled());
        assertFalse(hub.getClimaData().getEnabled());
        assertFalse(hub.getGeneratorData().getEnabled());
        assertTrue(hub.getBatteryData().getEnabled());

        hub.onStatus(frame("4040", "1Rf00000000R1190000020"));
        StatusRecord alarms = hub.getSessionHub().getRelay().getState();
        assertTrue(alarms.isActive());
        assertEquals(StatusRecord.IoaMode.IOA_RisingFront_On, alarms.getPrimaryMode());
        assertEquals(StatusRecord.IoaMode.IOA_FallingFront_Off, alarms.getSecondaryMode());
        assertEquals(StatusRecord.EaMode.EA_RisingFront, alarms.getEaMode());
        assertEquals("119", alarms.getSerial());
        assertEquals("020", alarms.getCode());
    }
}
