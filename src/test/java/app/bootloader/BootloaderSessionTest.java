/*
 * Tests the bootloader in two ways. A whole BootloaderSession runs against a HubStandIn whose
 * flash reports protection, and the test checks the error text that reaches the menu listener.
 * BslProtocol.eraseFlash also runs alone over a recording BslPort, to check which addresses an
 * Intel HEX image makes it erase.
 */
package app.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bootloader.BslPort;
import bootloader.BslProtocol;

import com.cylavik.app.telecohub.view.AppStart;
import com.cylavik.app.telecohub.view.hub.HubMainActivity;
import com.cylavik.app.telecohub.view.hub.HubSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class BootloaderSessionTest {
    @Test
    public void aBslErrorCodeFromTheHubEndsTheSessionWithItsOwnText() throws Exception {
        HubStandIn hub = new HubStandIn();
        // Makes the hub answer with the protected-memory error, whose text the session must pass
        // on.
        hub.flashProtected = true;
        HubMainActivity main = HubSession.open(hub, true);
        List<String> errors = new CopyOnWriteArrayList<>();
        BootloaderSession session = new BootloaderSession(AppStart.appContext().getHubController(), main);
        // Only onSelect matters here: each message is kept so the wait below can look for the
        // exact error text.
        session.setListener(new HubMenuListener() {
            public void onMenuSelected(BootloaderSession.BootState target) { }
            public void onSelect(String message) { errors.add(message); }
            public void onRefresh() { }
            public void onShow() { }
            public void onHide() { }
        });
        session.start2();
        // Polls for up to 10000 ms for the session to report that text.
        assertTrue(BleStandIn.waitFor(() -> errors.contains("Firmware upload: the memory is protected."), 10000));
    }

    @Test
    public void eraseReachesTheSegmentOfTheLastDataRecord() {
        List<Integer> erased = new ArrayList<>();
        BslPort port = new BslPort() {
            BootloaderSession.BootState state = BootloaderSession.BootState.Erasing;
            public BootloaderSession.BootState getState() { return state; }
            public void close() { }
            public void sendPacket(byte[] p, boolean wait) {
                // Erase packets begin with bytes 0x00 0x03, and bytes 2-5 hold the address
                // big-endian, e.g. 0C 00 40 00 gives 0x0C004000.
                if (p[0] == 0x00 && p[1] == 0x03)
                    erased.add((p[2] & 0xFF) << 24 | (p[3] & 0xFF) << 16 | (p[4] & 0xFF) << 8 | (p[5] & 0xFF));
            }
            public void setState(BootloaderSession.BootState s) { state = s; }
            // Any reported error switches the port state to Error.
            public void reportError(BslProtocol.ErrorCode e) { state = BootloaderSession.BootState.Error; }
            public boolean isBusy() { return false; }
            public void flush() { }
        };
        // 16 bytes at 0x0C004000 (upper half 0x0800 stands for 0x0C00), then the end-of-file record.
        String hex = ":020000040800F2\n:10400000000102030405060708090A0B0C0D0E0F38\n:00000001FF\n";
        BslProtocol.eraseFlash(port, new ByteArrayInputStream(hex.getBytes()));
        // Exactly two erases are expected, in this order: the first segment, then the segment
        // holding the data.
        assertEquals(Arrays.asList(0x0C000000, 0x0C004000), erased);
    }
}
