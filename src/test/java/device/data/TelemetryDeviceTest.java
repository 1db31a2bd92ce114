/*
 * Drives a TelemetryDevice with hand-built 36-byte status pages over a transport that records what
 * the device writes. requestStatus must write the bytes 1 2 0, and each page arrives as three
 * STX-framed notifications through receiveData. The listener fires and the getters change only
 * when the following reply begins. The tests check the decoded charge, voltage, current,
 * direction, power and capacity, and how alarm, fault and mode values map to warning and critical
 * fault. They also check that a page pending in one device is not parsed by a new one.
 */
package device.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messaging.MessageSender;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TelemetryDeviceTest {
    /**
     * Every byte array the device writes, in order.
     */
    private final List<byte[]> sent = new ArrayList<>();
    /**
     * Counts listener calls, one per page the device finished parsing.
     */
    private int updates;

    private final MessageSender transport = new MessageSender() {
        public void attachActivity(Activity act) { }
        public void sendBytes(byte[] bytes) { sent.add(bytes); }
        public void send(char[] chars) { }
        public void sendTo(char[] chars, String tag) { }
    };

    /** Sends a 36-byte page as three STX frames: two of 16 bytes and a last one announcing 4. */
    private static void deliver(TelemetryDevice device, byte[] page) {
        for (int frame = 0; frame < 3; frame++) {
            int length = frame < 2 ? 16 : 4;
            // Always 20 bytes, so the last frame carries 12 zero bytes past the 4 it announces.
            byte[] data = new byte[4 + 16];
            data[0] = 0x02;
            // Byte 1 is the frame count and byte 2 this frame's index, 0 to 2.
            data[1] = 3;
            data[2] = (byte) frame;
            data[3] = (byte) length;
            System.arraycopy(page, frame * 16, data, 4, length);
            device.receiveData(data);
        }
    }

    /**
     * Lays values out little endian; for example, deciVolts 128 gives bytes 0x80, 0x00, and
     * current 0x8000 | 105 gives 0x69, 0x80.
     */
    private static byte[] page(int soc, int deciVolts, int current, int capacity, int alarms, int faults, int modes) {
        byte[] page = new byte[36];
        page[0] = (byte) soc;
        page[1] = (byte) deciVolts;
        page[2] = (byte) (deciVolts >> 8);
        page[3] = (byte) current;
        page[4] = (byte) (current >> 8);
        for (int i = 0; i < 4; i++) {
            // One loop fills capacity into bytes 5 to 8 and faults into bytes 29 to 32, lowest
            // byte first.
            page[5 + i] = (byte) (capacity >> (8 * i));
            page[29 + i] = (byte) (faults >> (8 * i));
        }
        page[28] = (byte) alarms;
        page[34] = (byte) modes;
        return page;
    }

    /** Delivers the page twice: the device parses a completed page when the next reply starts. */
    private void decode(TelemetryDevice device, byte[] page) {
        deliver(device, page);
        deliver(device, page);
    }

    @Test
    public void requestsStatusAndDecodesThePageOneReplyLater() throws Exception {
        TelemetryDevice device = new TelemetryDevice(transport);
        device.setListener(() -> updates++);
        device.requestStatus();
        assertEquals("[1, 2, 0]", Arrays.toString(sent.get(0)));

        // 87 %, 12.8 V, 10.5 A charging (bit 15), capacity 100000 (+20 % per hundred), no flags.
        deliver(device, page(87, 128, 0x8000 | 105, 100000, 0, 0, 0));
        // The first page is complete but stays unparsed until the next reply starts.
        assertEquals(0, updates);
        deliver(device, page(40, 125, 25, 100000, 0, 2, 0));
        assertEquals(1, updates);
        assertEquals(87, device.getState());
        assertEquals(12.8, device.getVoltage(), 1e-9);
        assertEquals(10.5, device.getCurrent(), 1e-9);
        assertTrue(device.isCharging());
        // Power is voltage times current: 12.8 × 10.5 = 134.4.
        assertEquals(134.4, device.getPower(), 1e-9);
        assertEquals(120.0, device.getCapacity(), 1e-9);
        assertFalse(device.hasWarning() || device.hasCriticalFault());

        // The page above (2.5 A discharging, fault field 2) is a warning only.
        deliver(device, page(40, 125, 25, 100000, 0, 3, 0));
        // The third delivery starts another reply, so the getters now show the fault-2 page while
        // the fault-3 page stays pending.
        assertEquals(40, device.getState());
        assertFalse(device.isCharging());
        assertEquals(2.5, device.getCurrent(), 1e-9);
        assertTrue(device.hasWarning());
        assertFalse(device.hasCriticalFault());
    }

    @Test
    public void faultAlarmAndModeFlagsRaiseWarningsAndCriticalFaults() {
        TelemetryDevice device = new TelemetryDevice(transport);
        // Decode's first delivery parses the page left pending by the call before, and its second
        // delivery parses this page's first copy, so each check sees only its own page.
        decode(device, page(50, 125, 0, 100000, 0, 3, 0));
        // Fault value 3 raises both flags, and so does alarm value 8 below; mode value 1 raises
        // only the critical fault.
        assertTrue(device.hasWarning() && device.hasCriticalFault());
        decode(device, page(50, 125, 0, 100000, 8, 0, 0));
        assertTrue(device.hasWarning() && device.hasCriticalFault());
        decode(device, page(50, 125, 0, 100000, 0, 0, 1));
        assertTrue(device.hasCriticalFault());
        assertFalse(device.hasWarning());
        // each two-bit fault field has its own level: 1 in the 0x0c field is neither, 2 a warning
        decode(device, page(50, 125, 0, 100000, 0, 0x04, 0));
        assertFalse(device.hasWarning() || device.hasCriticalFault());
        decode(device, page(50, 125, 0, 100000, 0, 0x08, 0));
        assertTrue(device.hasWarning());
        assertFalse(device.hasCriticalFault());
    }

    @Test
    public void aNewDeviceDoesNotParseAPageLeftInAnEarlierOne() {
        // This first device ends up holding a complete page that it never parses.
        deliver(new TelemetryDevice(transport), page(87, 128, 0, 100000, 0, 0, 0));
        TelemetryDevice device = new TelemetryDevice(transport);
        device.setListener(() -> updates++);
        deliver(device, page(40, 125, 0, 100000, 0, 0, 0));
        // No listener call, so the new device does not parse the page left in the earlier
        // instance.
        assertEquals(0, updates);
    }
}
