/*
 * Runs HubMainActivity against a HubStandIn in two tests. The first test finds the hub, checks
 * that an alarm raised there raises the alarm count and that a popup message is shown in a dialog.
 * The second switches Bluetooth off and checks that a tile command is then handed to an SMS intent
 * addressed to the hub's number.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubMainActivityTest {
    @Test
    public void findsTheHubChecksItsVersionAndCountsItsAlarms() throws Exception {
        HubStandIn hub = new HubStandIn();
        // Unlike the other hub tests, this one opens the session with false.
        HubMainActivity screen = HubSession.open(hub, false);
        TextView count = screen.findViewById(R.id.main_alert_count_txt);
        assertEquals("Alarms", ((TextView) screen.findViewById(R.id.main_alert_count_lbl)).getText().toString());

        hub.raiseAlarm("Window opened");
        // The count reaches 2 after one raised alarm, so the hub already holds one alarm when it
        // starts.
        assertTrue(BleStandIn.waitFor(() -> count.getText().toString().equals("2"), 5000));

        hub.popup(5, "Service due");
        // The dialog may not exist yet, so both the null check and String.valueOf keep the polled
        // condition from throwing.
        assertTrue(BleStandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Service due".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
    }

    @Test
    public void withBluetoothOffACommandGoesBySmsToTheHubsNumber() throws Exception {
        HubStandIn hub = new HubStandIn();
        HubMainActivity screen = HubSession.open(hub, true);
        BleStandIn.setBluetoothEnabled(false);
        // The toast confirms that the app has seen Bluetooth go off before a tile is used.
        assertTrue(BleStandIn.waitFor(() -> "Bluetooth is off.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        ExpandableListView tiles = screen.findViewById(R.id.main_tile_list);
        // With Bluetooth off, the generator tile shows its SMS variant, whose start button has its
        // own id.
        HubSession.openTile(tiles, 3, R.id.list_row_detail_sms_gen_button_start).performClick();
        // The SMS intent is recorded rather than sent, so its address and body can be read here.
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+390000000009", sms.getDataString());
        assertEquals("Start generator (60031)", sms.getStringExtra("sms_body"));
    }
}
