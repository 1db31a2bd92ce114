package app.bootloader;

import static org.junit.Assert.assertTrue;

import com.cylavik.app.telecohub.view.AppStart;
import com.cylavik.app.telecohub.view.hub.HubMainActivity;
import com.cylavik.app.telecohub.view.hub.HubSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class BootloaderSessionTest {
    @Test
    public void aBslErrorCodeFromTheHubEndsTheSessionWithItsOwnText() throws Exception {
        HubStandIn hub = new HubStandIn();
        hub.flashProtected = true;
        HubMainActivity main = HubSession.open(hub, true);
        List<String> errors = new CopyOnWriteArrayList<>();
        BootloaderSession session = new BootloaderSession(AppStart.appContext().getHubController(), main);
        session.setListener(new HubMenuListener() {
            public void onMenuSelected(BootloaderSession.BootState target) { }
            public void onSelect(String message) { errors.add(message); }
            public void onRefresh() { }
            public void onShow() { }
            public void onHide() { }
        });
        session.start2();
        assertTrue(BleStandIn.waitFor(() -> errors.contains("Firmware upload: the memory is protected."), 10000));
    }
}
