/*
 * Opens each of the five tiles in group order on the main tile list of a hub session and checks
 * that each tile's control reaches the hub and that the hub's reply comes back on the tile. The
 * helpers all work on the shared tiles field, so the test has to set that field before it calls
 * any of them. Every tile is closed before the next one is opened.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubExpandableAdapterTest {
    /**
     * The helpers below read this field, and the test assigns it right after opening the session.
     */
    private ExpandableListView tiles;

    /**
     * This expands the group and returns the view with the given id inside the opened tile. The
     * caller can click it at once.
     */
    private View open(int group, int id) {
        return HubSession.openTile(tiles, group, id);
    }

    private void close(int group, int id) {
        HubSession.closeTile(tiles, group, id);
    }

    private View find(int id) {
        return HubSession.find(tiles, id);
    }

    /**
     * This throws if the id is not in an open tile, so it is only called while that tile is
     * expanded.
     */
    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    public void eachTileSendsItsActionAndShowsTheHubsReply() throws Exception {
        HubStandIn hub = new HubStandIn();
        tiles = HubSession.open(hub, true).findViewById(R.id.main_tile_list);

        // The antenna tile's up button is clicked. The satellite text then shows the hub's reply,
        // and the same button reads "Close".
        open(1, R.id.list_row_detail_bt_ant_button_up).performClick();
        assertTrue(BleStandIn.waitFor(() -> text(R.id.list_row_detail_bt_ant_txt_satellite).equals("ASTRA 19E S85 OK"), 5000));
        assertEquals("Close", text(R.id.list_row_detail_bt_ant_button_up));
        close(1, R.id.list_row_detail_bt_ant_button_up);

        open(2, R.id.list_row_detail_bt_ac_button_up);
        assertTrue(BleStandIn.waitFor(() -> text(R.id.list_row_detail_bt_ac_txt_temp).equals("27"), 5000));
        // The setpoint button stays disabled until the air conditioner is switched on, so the test
        // waits for it to be enabled before it clicks.
        find(R.id.list_row_detail_bt_ac_button_on).performClick();
        assertTrue(BleStandIn.waitFor(() -> find(R.id.list_row_detail_bt_ac_button_up).isEnabled(), 5000));
        find(R.id.list_row_detail_bt_ac_button_up).performClick();
        // Both the value on the hub and the setpoint shown on the tile must read 25.
        assertTrue(BleStandIn.waitFor(() -> hub.setpoint == 25 && text(R.id.list_row_detail_bt_ac_txt_sptemp).equals("25"), 5000));
        close(2, R.id.list_row_detail_bt_ac_button_up);

        open(3, R.id.list_row_detail_bt_gen_button_start).performClick();
        assertTrue(BleStandIn.waitFor(() -> text(R.id.list_row_detail_bt_gen_txt_volt).equals("13.2"), 5000));
        close(3, R.id.list_row_detail_bt_gen_button_start);

        // The battery tile has no button. Opening it is enough for the charge and current to show.
        open(4, R.id.list_row_detail_bt_battery_txt_soc);
        assertTrue(BleStandIn.waitFor(() -> text(R.id.list_row_detail_bt_battery_txt_soc).equals("85")
                && text(R.id.list_row_detail_bt_battery_txt_amp).equals("-4.5"), 5000));
        close(4, R.id.list_row_detail_bt_battery_txt_soc);

        open(5, R.id.list_row_detail_bt_aux_button_out0);
        assertTrue(BleStandIn.waitFor(() -> text(R.id.list_row_detail_bt_aux_txt_out0).equals("Light")
                && text(R.id.list_row_detail_bt_aux_msg0).equals("Closed"), 5000));
        find(R.id.list_row_detail_bt_aux_button_out0).performClick();
        // The drawable id is looked up by name at run time, so the check below can compare it with
        // the resource the output image was created from.
        int on = tiles.getResources().getIdentifier("h10_06", "drawable", tiles.getContext().getPackageName());
        // One click must both set the hub's flag at index 2 and change the output's image to that
        // drawable.
        assertTrue(BleStandIn.waitFor(() -> hub.ioActive[2]
                && shadowOf(((ImageView) find(R.id.list_row_detail_bt_aux_img_out0)).getDrawable()).getCreatedFromResId() == on, 5000));
    }
}
