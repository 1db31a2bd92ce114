/*
 * Drives the TelecoBatt screens that open from the battery drawer, starting each time from the
 * Home screen with two batteries advertised. openFromDrawer adds both batteries and waits until
 * the main screen shows a charge. It then opens the drawer, fires one menu item and builds the
 * activity that the item started, so every test begins on the chosen screen with main still in the
 * back. The list test renames the connected battery and switches to the other one. The info test
 * reads the app title and the battery's flags, then closes the module from the drawer.
 */
package com.cylavik.app.telecohub.view.batt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.BatteryStandIn;
import standin.BleStandIn;

/** The drawer of the battery screens, the battery list and the info screen, opened from Home. */
@RunWith(RobolectricTestRunner.class)
public class BatteryMenuTest {
    /**
     * The charges set in openFromDrawer differ between the two batteries (71 and 72), so the
     * charge on the main screen tells which battery the app is connected to.
     */
    private final BatteryStandIn first = new BatteryStandIn("PREMIUM A", "00:11:22:33:BA:01");
    private final BatteryStandIn second = new BatteryStandIn("PREMIUM B", "00:11:22:33:BA:02");
    /**
     * This is kept after openFromDrawer returns so that tests can resume the main screen later and
     * read its charge gauge.
     */
    private BatteryMainActivity main;

    /**
     * This returns null rather than throwing when the view has no such id, so a polled condition
     * stays false while a row is not yet laid out.
     */
    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** Opens the module from Home, waits for a battery's charge, then picks a drawer item on the main screen. */
    private <T extends Activity> ActivityController<T> openFromDrawer(int item, Class<T> type) throws Exception {
        // The charges are set before the batteries are added, so the first reading the app gets
        // already holds these values.
        first.setCharge(71);
        second.setCharge(72);
        BleStandIn.add(first);
        BleStandIn.add(second);
        main = AppStart.open(AppStart.home(), h -> h.onTapOpenTelecoBatt(null), BatteryMainActivity.class);
        // The pattern accepts either 71 or 72 because the code here does not fix which battery the
        // app connects to. String.valueOf turns a missing gauge into "null", which fails the match
        // instead of throwing.
        assertTrue(BleStandIn.waitFor(() -> String.valueOf(text(main.getWindow().getDecorView(),
                R.id.list_row_detail_bt_batt_soc_gauge_value)).matches("7[12] %"), 15000));
        main.onMenuClick(null);
        NavigationView drawer = main.findViewById(R.id.main_nav_view);
        // This checks that the drawer is inflated with its menu before an item is fired by id.
        assertEquals("Batteries", drawer.getMenu().findItem(R.id.nav_batt_list).getTitle().toString());
        drawer.getMenu().performIdentifierAction(item, 0);
        // The started activity is only recorded by Robolectric, so main has to be paused by hand,
        // as it would be when the next screen comes to the front.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        // The recorded intent is consumed here. Building from it gives the new screen the same
        // extras the app sent.
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
        AppStart.idle();
        return screen;
    }

    /** The name as the app shows a "PREMIUM" device: the rest upper-cased after a double space. */
    private static String shown(BatteryStandIn battery) {
        // For example, "PREMIUM A" gives substring(8) = "A", which is shown as "PREMIUM  A" with
        // two spaces.
        return "PREMIUM  " + battery.getName().substring(8).toUpperCase();
    }

    private static View row(ListView list, int position) {
        // getChildAt counts only the rows on screen, so the adapter position is offset by the
        // first visible position. For example, position 1 with row 0 at the top is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void listsTheBatteriesRenamesTheConnectedOneAndSwitchesToAnother() throws Exception {
        ActivityController<BatteryMenuDeviceListActivity> controller = openFromDrawer(R.id.nav_batt_list, BatteryMenuDeviceListActivity.class);
        BatteryMenuDeviceListActivity screen = controller.get();
        // Which battery ends up connected is read at run time, and the other one becomes the
        // target of the switch.
        BatteryStandIn connected = first.isConnected() ? first : second;
        BatteryStandIn other = connected == first ? second : first;
        ListView list = screen.findViewById(R.id.menu_battlist_list);
        // Both rows must be laid out before the checks, and the connected battery is expected
        // first with its "connected" label visible.
        assertTrue(BleStandIn.waitFor(() -> list.getChildCount() == 2, 12000));
        assertEquals(shown(connected), text(row(list, 0), R.id.device_cell_txt));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.device_cell_connected_txt).getVisibility());
        assertEquals(shown(other), text(row(list, 1), R.id.device_cell_txt));

        // Cancel runs before OK, so cancel is checked while the shown name is still the original.
        // The OK pass then shows that the typed " Van " is stored trimmed as "Van".
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            list.performItemClick(row(list, 0), 0, 0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(" Van ");
            dialog.getButton(button).performClick();
            AppStart.idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Van" : shown(connected),
                    text(row(list, 0), R.id.device_cell_txt));
        }

        // Tapping the row of the battery that is not connected picks it and closes the list.
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(screen.isFinishing());
        // The list is paused, main is resumed and only then is the list stopped and destroyed, in
        // the order Android uses when returning to the screen below.
        controller.pause();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        controller.stop().destroy();
        // The switch happens in the background, so the test waits until the connection has moved
        // from one battery to the other.
        assertTrue(BleStandIn.waitFor(() -> other.isConnected() && !connected.isConnected(), 15000));
        // The charge expected on main follows from the battery that is now connected, for example
        // "71 %" when it is first.
        String charge = other == first ? "71 %" : "72 %";
        assertTrue(BleStandIn.waitFor(() -> charge.equals(text(main.getWindow().getDecorView(), R.id.list_row_detail_bt_batt_soc_gauge_value)), 10000));
    }

    @Test
    public void infoShowsTheAppAndTheBatteryRowAndTheDrawerCloses() throws Exception {
        // Both batteries get the same flags, so the row text is the same whichever one connects.
        // The values are shown as hex bytes, "0x08 0x02 0x00 0x00".
        first.setFlags(8, 2, 0, 0);
        second.setFlags(8, 2, 0, 0);
        BatteryMenuInfoActivity screen = openFromDrawer(R.id.nav_batt_info, BatteryMenuInfoActivity.class).get();
        assertEquals("TelecoBatt", text(screen.getWindow().getDecorView(), R.id.menu_info_logo_title_txt));
        ListView versions = screen.findViewById(R.id.menu_info_versions_list);
        // The row label is there right away, but the flag subtext arrives later and is polled on
        // the next line.
        assertEquals("Battery: " + shown(first.isConnected() ? first : second), text(row(versions, 0), R.id.vers_cell_txt));
        assertTrue(BleStandIn.waitFor(() -> "0x08 0x02 0x00 0x00".equals(text(row(versions, 0), R.id.vers_cell_subtxt)), 10000));

        // The info screen has its own drawer, and its close item finishes the screen.
        screen.onMenuClick(null);
        ((NavigationView) screen.findViewById(R.id.menu_info_nav_view)).getMenu().performIdentifierAction(R.id.nav_batt_close, 0);
        assertTrue(screen.isFinishing());
    }
}
