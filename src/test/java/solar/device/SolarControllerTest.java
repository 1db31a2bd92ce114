/*
 * Tests SolarController's Modbus RTU polling against a transport that records each written frame
 * as hex. requestStatus sends the first of six queries, and each reply, whether split or an
 * exception, leads to the next query. The listener fires once, after the last reply, with the
 * panel, battery, load and mode values decoded.
 */
package solar.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.HubUtils;
import messaging.MessageSender;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SolarControllerTest {
    private final List<String> sent = new ArrayList<>();
    private int updates;

    private final MessageSender transport = new MessageSender() {
        public void attachActivity(Activity act) { }
        // Turning each written frame into a hex string lets the sent list be compared with literal
        // requests.
        public void sendBytes(byte[] bytes) { sent.add(HubUtils.bytesToHex(bytes, false)); }
        public void send(char[] chars) { }
        public void sendTo(char[] chars, String tag) { }
    };

    @Test
    public void pollsTheSixQueriesWithModbusCrcAndDecodesEachReply() throws Exception {
        SolarController device = new SolarController(transport);
        device.setListener(() -> updates++);
        device.requestStatus();
        // PV 38.50 V, 5.20 A, 200.20 W (low word first), 12.34 kWh today, 1234.56 kWh in total,
        // split over two notifications.
        device.receiveData(HubUtils.hexToBytes("01040E0F0A02084E3400"));
        // The byte count 0E gives 3 + 14 + 2 = 19 bytes, which arrive as 10 and then 9. Registers
        // 0F0A = 3850 and 0208 = 520 are hundredths, and 4E34 0000 read low word first is 20020,
        // which is 200.20.
        device.receiveData(HubUtils.hexToBytes("0004D2E2400001239F"));
        device.receiveData(HubUtils.hexToBytes("0104020528BA7E"));       // battery 13.20 V
        // FF38 is read as signed: −200, which is −2.00 A.
        device.receiveData(HubUtils.hexToBytes("010404092EFF38D833"));   // 23.50 °C, -2.00 A
        device.receiveData(HubUtils.hexToBytes("0103020003F845"));       // AGM
        // The load current 0019 = 25, which is 0.25 A, decodes as 0.0, and the load power with it,
        // as asserted below.
        device.receiveData(HubUtils.hexToBytes("010408051E001901470000B618")); // load 0.25 A: noise
        // There is no update before the last of the six replies.
        assertEquals(0, updates);
        device.receiveData(HubUtils.hexToBytes("01020100A188"));         // day

        // Each request holds slave 1, the function, the start register, the register count and the
        // CRC; for example, function 04 at 0x304E for 7 registers. The fourth query uses function
        // 03 and the sixth function 02.
        assertEquals(Arrays.asList("0104304E0007DEDF", "010430360001DEC4", "0104304600029F1E",
                "010390210001F900", "0104304A0004DF1F", "0102200C00017209"), sent);
        assertEquals(1, updates);
        PanelData panel = device.getPanel();
        assertEquals(38.5, panel.getVoltage(), 1e-9);
        assertEquals(5.2, panel.getCurrent(), 1e-9);
        assertEquals(200.2, panel.getYield(), 1e-9);
        assertEquals(12.34, panel.getTemperature(), 1e-9);
        assertEquals(1234.56, panel.getTotalEnergy(), 1e-9);
        BatteryData battery = device.getBattery();
        assertEquals(13.2, battery.getVoltage(), 1e-9);
        assertEquals(23.5, battery.getPower(), 1e-9);
        assertEquals(-2.0, battery.getCurrent(), 1e-9);
        assertEquals(BatteryData.BatteryType.AGM, battery.getChemistry());
        // 051E = 1310 gives the load voltage of 13.1.
        assertEquals(13.1, device.getLoad().getVoltage(), 1e-9);
        assertEquals(0.0, device.getLoad().getCurrent(), 1e-9);
        assertEquals(0.0, device.getLoad().getPower(), 1e-9);
        assertTrue(device.isOn());
        assertTrue(device.isPanelActive());
        assertFalse(device.isLoadOn());
    }

    @Test
    public void aModbusExceptionReplyIsSkippedAndThePollGoesOn() throws Exception {
        SolarController device = new SolarController(transport);
        device.setListener(() -> updates++);
        device.requestStatus();
        // Function 0x84 is 04 with the exception bit set, and 02 is the exception code. The
        // controller still sends the second query.
        device.receiveData(HubUtils.hexToBytes("018402C2C1"));   // exception 02 to the PV query
        assertEquals(Arrays.asList("0104304E0007DEDF", "010430360001DEC4"), sent);
        // The failed query leaves the panel values at zero.
        assertEquals(0.0, device.getPanel().getVoltage(), 1e-9);
    }
}
