/*
 * Runs the TelecoSolar main screen under Robolectric against SolarStandIn controllers. openMain
 * starts it from Home and waits for the first full poll, and drawer opens menu screens over it.
 * Each test compares shown readings, images and names with the values the controller objects were
 * given. The main controller is kept in a field so that the After method can destroy it and stop
 * its poll timer.
 */
package com.cylavik.app.telecohub.view.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;
import com.cylavik.app.telecohub.view.HomeActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.BleStandIn;
import standin.SolarStandIn;

@RunWith(RobolectricTestRunner.class)
public class SolarMainActivityTest {
    /**
     * The controller found by default; one test adds a second.
     */
    private final SolarStandIn solar = new SolarStandIn();
    private ActivityController<SolarMainActivity> main;

    /** The screen's poll timer runs on a thread of its own: it stops with the screen, not with the test. */
    @After
    public void closeMain() {
        // Null when a test failed before the screen was built.
        if (main != null) main.destroy();
    }

    /** Home opens the module as the user does; the screen connects to the stand-in and shows its first reading. */
    private SolarMainActivity openMain() throws Exception {
        BleStandIn.add(solar);
        HomeActivity home = AppStart.home();
        home.onTapOpenTelecoSolar(null);
        // Home starts the module for a result, so the intent comes from the for-result list; the
        // result code is checked when the screen closes.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        main = Robolectric.buildActivity(SolarMainActivity.class, started).setup();
        // Waits for a connection, at least 6 requests served and a non-empty battery type, so the
        // asserts see a completed poll rather than a blank layout.
        assertTrue(BleStandIn.waitFor(() -> solar.isConnected() && solar.getRequests() >= 6
                && text(main.get(), R.id.list_row_detail_bt_solar_batt_type).length() > 0, 20000));
        return main.get();
    }

    /** Opens a menu screen from the main screen's drawer, as the user does. */
    private <T extends Activity> ActivityController<T> drawer(int item, Class<T> type) {
        main.get().onMenuClick(null);
        ((NavigationView) main.get().findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused as another screen comes in front, but not stopped, so a test can resume
        // it directly.
        main.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Lets the menu screen's first work run before the test reads it.
        BleStandIn.settle(100);
        return screen;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Empty for a missing view, so an absent id fails on the text compare instead of with a
        // null pointer.
        return view == null ? "" : view.getText().toString();
    }

    private static int image(Activity activity, int id) {
        // The resource the drawable was made from tells day from night and load on from off.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String row(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.device_cell_txt)).getText().toString();
    }

    @Test
    public void showsTheControllersDayAndNightReadingsAndSkipsAReplyWithABadCrc() throws Exception {
        solar.setPanel(18.6, 4.5, 2.3, 815.2);
        solar.setBattery(13.4, 3.2, 21.5, 2);
        solar.setLoad(12.0, 2.0, true);
        SolarMainActivity screen = openMain();
        assertEquals("18.6 V", text(screen, R.id.list_row_detail_bt_solar_pv_v));
        assertEquals("4.5 A", text(screen, R.id.list_row_detail_bt_solar_pv_a));
        // Panel power is volts times amps: 18.6 × 4.5 = 83.7 W.
        assertEquals("83.7 W", text(screen, R.id.list_row_detail_bt_solar_pv_w));
        assertEquals("2.3 KWH day", text(screen, R.id.list_row_detail_bt_solar_pv_kwhday));
        // The total of 815.2 is shown without decimals as 815.
        assertEquals("815 KWH tot", text(screen, R.id.list_row_detail_bt_solar_pv_kwhtot));
        assertEquals("13.4 V", text(screen, R.id.list_row_detail_bt_solar_batt_v));
        assertEquals("3.2 A", text(screen, R.id.list_row_detail_bt_solar_batt_a));
        assertEquals("21.5 °C", text(screen, R.id.list_row_detail_bt_solar_batt_c));
        // Battery type 2 is shown as Gel.
        assertEquals("Gel", text(screen, R.id.list_row_detail_bt_solar_batt_type));
        assertEquals("12.0 V", text(screen, R.id.list_row_detail_bt_solar_load_v));
        assertEquals("2.0 A", text(screen, R.id.list_row_detail_bt_solar_load_a));
        // Load power is 12.0 × 2.0 = 24.0 W.
        assertEquals("24.0 W", text(screen, R.id.list_row_detail_bt_solar_load_w));
        assertEquals(R.drawable.solar_day, image(screen, R.id.list_row_detail_bt_solar_overview_pv));
        assertEquals(R.drawable.solar_load_on, image(screen, R.id.list_row_detail_bt_solar_overview_load));
        ImageView charging = screen.findViewById(R.id.list_row_detail_bt_solar_overview_pv_batt_anim);
        // The charge animation runs while the panel charges by day.
        assertTrue(((AnimationDrawable) charging.getBackground()).isRunning());

        // Night, load off; the battery voltage reply of the next poll is garbled on the air.
        solar.setNight(true);
        solar.setPanel(0.4, 0, 2.3, 815.2);
        solar.setBattery(12.1, -1.0, 20.0, 2);
        solar.setLoad(12.0, 2.0, false);
        // Marks one reply to be corrupted, and the screen must drop that reading.
        solar.garbleReply(0x3036);
        // Battery temperature reaching 20.0 shows that the night poll has landed.
        assertTrue(BleStandIn.waitFor(() -> text(screen, R.id.list_row_detail_bt_solar_batt_c).equals("20.0 °C"), 15000));
        assertEquals(R.drawable.solar_night, image(screen, R.id.list_row_detail_bt_solar_overview_pv));
        assertEquals(R.drawable.solar_load_off, image(screen, R.id.list_row_detail_bt_solar_overview_load));
        assertEquals("0.0 A", text(screen, R.id.list_row_detail_bt_solar_pv_a));
        assertEquals("-1.0 A", text(screen, R.id.list_row_detail_bt_solar_batt_a));
        // Battery voltage keeps the day value 13.4 rather than 12.1, because the corrupted reply
        // was skipped.
        assertEquals("13.4 V", text(screen, R.id.list_row_detail_bt_solar_batt_v));
        // With the load off, power shows 0.0 W even though voltage and current are still 12.0 and
        // 2.0.
        assertEquals("0.0 W", text(screen, R.id.list_row_detail_bt_solar_load_w));

        screen.onHomeClick(null);
        assertTrue(BleStandIn.waitFor(() -> screen.isFinishing() && !solar.isConnected(), 5000));
        // Going home closes the link and returns RESULT_OK to Home.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void renamesTheConnectedControllerOnOkOnly() throws Exception {
        openMain();
        SolarMenuDeviceListActivity list = drawer(R.id.nav_solar_list, SolarMenuDeviceListActivity.class).get();
        ListView rows = list.findViewById(R.id.menu_solarlist_list);
        assertTrue(BleStandIn.waitFor(() -> rows.getChildCount() > 0, 5000));
        assertEquals("MPPT SPC", row(rows, 0));

        // Cancel first, then OK, on the same row with the same typed text: the name may change
        // only on OK.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("Roof");
            dialog.getButton(button).performClick();
            BleStandIn.settle(100);
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Roof" : "MPPT SPC", row(rows, 0));
        }
    }

    @Test
    public void connectsToTheControllerChosenInTheList() throws Exception {
        // A second controller with its own name and address; battery type 0.
        SolarStandIn other = new SolarStandIn("SolarLife 2", "AA:BB:CC:DD:EE:15");
        other.setBattery(25.6, 1.0, 30.0, 0);
        BleStandIn.add(other);
        openMain();
        ActivityController<SolarMenuDeviceListActivity> list = drawer(R.id.nav_solar_list, SolarMenuDeviceListActivity.class);
        ListView rows = list.get().findViewById(R.id.menu_solarlist_list);
        // Both controllers must appear; the scan gets up to 12 s.
        assertTrue(BleStandIn.waitFor(() -> rows.getChildCount() == 2, 12000));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Picking a row finishes the list at once.
        assertTrue(list.get().isFinishing());
        // Pause the list, resume main, then stop and destroy the list, in the order Android
        // follows when a screen closes.
        list.pause();
        main.resume();
        list.stop().destroy();

        assertTrue(BleStandIn.waitFor(() -> other.isConnected()
                && text(main.get(), R.id.list_row_detail_bt_solar_batt_v).equals("25.6 V"), 20000));
        // Switching drops the link to the first controller.
        assertFalse(solar.isConnected());
        // Battery type 0 of the second controller is shown as Lithium.
        assertEquals("Lithium", text(main.get(), R.id.list_row_detail_bt_solar_batt_type));
    }

    @Test
    public void infoShowsTheTextsAndTheControllersVersionRow() throws Exception {
        openMain();
        SolarMenuInfoActivity info = drawer(R.id.nav_solar_info, SolarMenuInfoActivity.class).get();
        assertEquals("TelecoSolar", text(info, R.id.menu_info_logo_title_txt));
        assertEquals("Device versions", text(info, R.id.menu_info_versions_txt));
        ListView versions = info.findViewById(R.id.menu_info_versions_list);
        // The versions row joins the module label with the controller's name, and its version
        // below.
        assertEquals("Solar: MPPT SPC", ((TextView) versions.getChildAt(0).findViewById(R.id.vers_cell_txt)).getText().toString());
        assertEquals("1.0", ((TextView) versions.getChildAt(0).findViewById(R.id.vers_cell_subtxt)).getText().toString());
    }
}
