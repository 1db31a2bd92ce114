/*
 * Opens the hub list from the drawer and renames the connected hub. The list is expected to hold
 * exactly one row with the hub's name. A tap on that row opens a dialog, and confirming the new
 * name must make the row show it.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubMenuHubListActivityTest {
    @Test
    public void listsTheHubAndRenamesTheConnectedOne() throws Exception {
        HubMainActivity main = HubSession.open(new HubStandIn(), true);
        main.onMenuClick(null);
        HubMenuHubListActivity screen = HubSession.fromDrawer(main, R.id.main_nav_view, R.id.nav_hub_list, HubMenuHubListActivity.class);
        ListView rows = screen.findViewById(R.id.menu_hl_list);
        // The list fills after the screen opens, so the row count and the name are polled
        // together.
        assertTrue(BleStandIn.waitFor(() -> rows.getChildCount() == 1 && name(rows).equals("TelecoHUB-0001"), 5000));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("Camper");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new name is polled because the row is redrawn only after the rename has gone
        // through.
        assertTrue(BleStandIn.waitFor(() -> name(rows).equals("Camper"), 5000));
    }

    /**
     * Only the first row is read. The test relies on the list holding exactly one hub.
     */
    private static String name(ListView rows) {
        return ((TextView) rows.getChildAt(0).findViewById(R.id.device_cell_txt)).getText().toString();
    }
}
