/*
 * Drives the hub module end to end under Robolectric. A hub reporting firmware 0.9 with protected
 * flash triggers the update offer on the main screen. The first programming attempt is refused and
 * the screen offers a retry. Once protection is lifted, the retry runs until the programming
 * screen finishes, and the test checks the flash block and loader bytes the hub received.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubProgrammingActivityTest {
    /**
     * True only when the latest alert dialog is on screen with exactly this message.
     * String.valueOf turns a null message into the text "null" instead of throwing.
     */
    private static boolean showing(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void uploadsTheBundledFirmwareToAnOlderHubRetryingAfterARefusal() throws Exception {
        HubStandIn hub = new HubStandIn();
        hub.firmwareMinor = 9;
        hub.firmwareMajor = 0;
        hub.flashProtected = true;
        HubMainActivity main = HubSession.start(hub, true);
        assertTrue(BleStandIn.waitFor(() -> showing("A newer hub firmware is available. Update now?"), 20000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HubProgrammingActivity screen = HubSession.started(main, HubProgrammingActivity.class);

        // a protected flash refuses the session (BSL protection error): the screen offers a retry
        assertTrue(BleStandIn.waitFor(() -> showing("The hub update failed."), 20000));
        hub.flashProtected = false;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(BleStandIn.waitFor(screen::isFinishing, 60000));

        // Expected block at address 0x0C000000 has 256 bytes: the first 16 are 0x10 to 0x1F (0x10
        // + 15), and the rest stay zero.
        byte[] block = new byte[256];
        for (int i = 0; i < 16; i++) block[i] = (byte) (0x10 + i);
        assertArrayEquals(block, hub.flash.get(0x0C000000));
        assertArrayEquals(new byte[]{0, 1, 2, 3}, Arrays.copyOf(hub.loader, 4));
    }
}
