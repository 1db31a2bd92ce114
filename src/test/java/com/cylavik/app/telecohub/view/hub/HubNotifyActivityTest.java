/*
 * Opens the alarm list by tapping the alarm count on the main hub screen, checks the listed alarms
 * and clears them. The alarm is added to the hub before the session opens. Clearing must empty the
 * hub and the list together.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubNotifyActivityTest {
    @Test
    public void listsTheHubsAlarmsAndClearsThem() throws Exception {
        HubStandIn hub = new HubStandIn();
        // The alarm is added before the hub is opened, so it is in the first list the app reads.
        hub.alarms.add("Engine started");
        HubMainActivity main = HubSession.open(hub, true);
        main.findViewById(R.id.main_alert_count_txt).performClick();
        HubNotifyActivity screen = HubSession.started(main, HubNotifyActivity.class);
        ListView rows = screen.findViewById(R.id.list_alarms);
        // Two rows appear, the hub's first alarm and this one, with "Engine started" as the second
        // row.
        assertTrue(BleStandIn.waitFor(() -> rows.getChildCount() == 2 && text(rows, 1).equals("Engine started"), 5000));

        screen.findViewById(R.id.notify_clear_btn).performClick();
        // The clear takes longer than the other steps, so this wait is longer than the others.
        assertTrue(BleStandIn.waitFor(() -> hub.alarms.isEmpty() && rows.getChildCount() == 0, 10000));
    }

    private static String text(ListView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.notify_txt)).getText().toString();
    }
}
