/*
 * Opens the info screen from the hub drawer and checks the version rows, then tapping the logo
 * four times opens the antenna adjust screen. The versions are read from the adapter rather than
 * from the rows on screen, so rows below the visible area count too. On the adjust screen, open
 * followed by up must reach the hub as a state change and a recorded move.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubMenuInfoActivityTest {
    @Test
    public void showsTheVersionsAndOpensAntennaAdjustFromTheLogo() throws Exception {
        HubStandIn hub = new HubStandIn();
        HubMainActivity main = HubSession.open(hub, true);
        main.onMenuClick(null);
        HubMenuInfoActivity screen = HubSession.fromDrawer(main, R.id.main_nav_view, R.id.nav_hub_info, HubMenuInfoActivity.class);
        ListView rows = screen.findViewById(R.id.menu_info_versions_list);
        String expected = "H0-U1.0-1.2|A-S12-01B|-|1.2-3.4|HW01-FW02";
        // The wait result is not asserted. The assertEquals that follows fails with both strings
        // shown when the versions differ.
        BleStandIn.waitFor(() -> versions(rows).equals(expected), 5000);
        assertEquals(expected, versions(rows));

        View logo = screen.findViewById(R.id.menu_info_logo_title_txt);
        // Four taps on the title open the adjust screen, and that screen is then built from the
        // recorded intent.
        for (int i = 0; i < 4; i++) logo.performClick();
        HubAntennaAdjustActivity adjust = HubSession.started(screen, HubAntennaAdjustActivity.class);
        adjust.findViewById(R.id.menu_aadj_open_btn).performClick();
        adjust.findViewById(R.id.menu_aadj_up_btn).performClick();
        // The click order matters: open comes first, then up, and the hub must show both the new
        // state and a move containing "304".
        assertTrue(BleStandIn.waitFor(() -> hub.antennaState == 0x36 && hub.antennaMoves.contains("304"), 5000));
    }

    /**
     * Each row's subtext is joined with "|", and there is no separator before the first row.
     */
    private static String versions(ListView rows) {
        StringBuilder all = new StringBuilder();
        // the rows as the list draws them, also those below the screen's end
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter inflate a new row even for positions
            // that are not on screen.
            View row = rows.getAdapter().getView(i, null, rows);
            all.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.vers_cell_subtxt)).getText());
        }
        return all.toString();
    }
}
