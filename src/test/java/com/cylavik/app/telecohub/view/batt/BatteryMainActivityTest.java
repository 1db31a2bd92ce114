/*
 * Tests the battery screen against a BatteryStandIn battery that is registered with BleStandIn
 * before Home opens. The tests cover the values shown after connecting, pull to refresh, turning
 * Bluetooth off and on, and leaving through Home. They also cover background notifications
 * controlled by a switch and a threshold spinner, a phone without Bluetooth LE, and a scan that
 * waits for location to be turned on. Each test builds its own battery, and readings are awaited
 * with BleStandIn.waitFor because they arrive asynchronously.
 */
package com.cylavik.app.telecohub.view.batt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;
import com.cylavik.app.telecohub.view.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.AppContext;
import standin.BatteryStandIn;
import standin.BleStandIn;

@RunWith(RobolectricTestRunner.class)
public class BatteryMainActivityTest {
    /**
     * The setters called before open() decide what the first read returns.
     */
    private final BatteryStandIn battery = new BatteryStandIn();
    private HomeActivity home;

    /**
     * The battery is registered before Home starts so it is in range when the module scans, and
     * home is kept for the result handed back at the end.
     */
    private BatteryMainActivity open() throws Exception {
        BleStandIn.add(battery);
        home = AppStart.home();
        return AppStart.open(home, h -> h.onTapOpenTelecoBatt(null), BatteryMainActivity.class);
    }

    /**
     * This returns null when the view is absent, and the checks compare against a literal, so a
     * wait can poll before the tile exists without throwing.
     */
    private static String text(BatteryMainActivity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void connectsShowsTheValuesRefreshesReactsToBluetoothAndLeaves() throws Exception {
        battery.setCharge(64);
        battery.setVoltage(12.6);
        battery.setCurrent(-3.5);
        BatteryMainActivity screen = open();
        ExpandableListView tiles = screen.findViewById(R.id.main_tile_list);
        // Tapping the tile right after opening, before any reading has arrived, must show the
        // no-data toast.
        tiles.performItemClick(tiles.getChildAt(1), 1, 1);
        assertEquals("No data from the device yet", ShadowToast.getTextOfLatestToast());
        assertTrue(BleStandIn.waitFor(() -> "64 %".equals(text(screen, R.id.list_row_detail_bt_batt_soc_gauge_value)), 15000));
        assertEquals("12.6 V", text(screen, R.id.list_row_detail_bt_batt_volt_value));
        assertEquals("-3.5 A", text(screen, R.id.list_row_detail_bt_batt_amp_gauge_value));
        assertEquals("Discharging", text(screen, R.id.list_row_detail_bt_batt_amp_lable));
        // 12.6 V times 3.5 A is 44.1 W, shown as 44 W; the negative current selects Discharging
        // and its sign is dropped from the power.
        assertEquals("44 W", text(screen, R.id.list_row_detail_bt_batt_watt_value));

        // Pull to refresh drops and restores the link; the new charge shows.
        battery.setCharge(63);
        // This calls the listener the screen registered on the refresh layout, read from its
        // private mListener field, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.main_swipe_refresh))).onRefresh();
        // The link must drop first, and then 63 % must show after the battery reconnects.
        assertTrue(BleStandIn.waitFor(() -> !battery.isConnected(), 3000));
        assertTrue(BleStandIn.waitFor(() -> "63 %".equals(text(screen, R.id.list_row_detail_bt_batt_soc_gauge_value)), 10000));

        // Turning Bluetooth off must show the off toast, and turning it back on must lead to the
        // toast announcing the battery connected again.
        BleStandIn.setBluetoothEnabled(false);
        assertTrue(BleStandIn.waitFor(() -> "Bluetooth is off.".equals(ShadowToast.getTextOfLatestToast()), 3000));
        BleStandIn.setBluetoothEnabled(true);
        assertTrue(BleStandIn.waitFor(() -> "PREMIUM  BATT connected.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The Home button leaves after 250 ms; Home then unloads the module.
        screen.onHomeClick(null);
        assertTrue(BleStandIn.waitFor(screen::isFinishing, 2000));
        // RESULT_OK is set before the link drops; the test then delivers it to home by hand,
        // because no activity stack passes it along.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(BleStandIn.waitFor(() -> !battery.isConnected(), 3000));
        shadowOf(home).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
    }

    /**
     * Collects the text of every notification posted through the screen's NotificationManager.
     */
    private static List<String> notifications(BatteryMainActivity screen) {
        List<String> texts = new ArrayList<>();
        for (Notification posted : shadowOf(screen.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    /** Leaves the screen in the background until the stand-in answered one more request. */
    private boolean background(BatteryMainActivity screen, long ms) {
        // Only a pause is issued, which puts the screen in the background without stopping it.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        // A request written just before the pause reaches the device a moment later: not counted.
        BleStandIn.settle(200);
        // The request count is taken after the settle, so the wait succeeds only on a poll made
        // while in the background; the result of that wait is what the method returns.
        int requests = battery.getRequests();
        boolean polled = BleStandIn.waitFor(() -> battery.getRequests() > requests, ms);
        BleStandIn.settle(200);
        return polled;
    }

    @Test
    public void notifiesInTheBackgroundWhenOnAndBelowTheThreshold() throws Exception {
        battery.setCharge(25);
        battery.setCurrent(5);
        BatteryMainActivity screen = open();
        assertTrue(BleStandIn.waitFor(() -> "Charging".equals(text(screen, R.id.list_row_detail_bt_batt_amp_lable)), 15000));
        assertEquals("5.0 A", text(screen, R.id.list_row_detail_bt_batt_amp_gauge_value));

        // Switched off (as stored at first): nothing is posted in the background.
        background(screen, 2500);
        // Notifications start switched off, so even a due one is not posted.
        assertEquals("[]", notifications(screen).toString());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        // Turning the switch on first shows the warning that notifications need the app to keep
        // running in the background.
        screen.findViewById(R.id.main_notification_chk).performClick();
        assertEquals("Notifications arrive only while the app keeps running in the background.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 25 % is not below the stored 20 %.
        assertTrue(background(screen, 15000));
        assertEquals("[]", notifications(screen).toString());

        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        ((Spinner) screen.findViewById(R.id.main_notification_threshold_spin)).setSelection(2);
        AppStart.idle();
        assertTrue(background(screen, 15000));
        assertEquals("[Battery charge 25% is below 30%]", notifications(screen).toString());
    }

    @Test
    public void showsTheNotSupportedMessageOnAPhoneWithoutBluetoothLe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After the Bluetooth LE feature is cleared, a new AppContext is built so that its check
        // runs against the changed phone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        new AppContext(app);
        home = AppStart.home();
        AppStart.open(home, h -> h.onTapOpenTelecoBatt(null), BatteryMainActivity.class);
        assertEquals("This device does not support Bluetooth Low Energy.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void scansOnceLocationIsTurnedOnInItsSettings() throws Exception {
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With location off, opening the module starts the location settings screen for a result
        // instead of scanning.
        shadowOf(location).setLocationEnabled(false);
        BatteryMainActivity screen = open();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Pause, enable location, deliver a cancelled result and resume, in the order a trip to
        // the settings screen takes; the screen must scan even though the result is
        // RESULT_CANCELED.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        // 80 % is the charge the battery reports when no setter was called.
        assertTrue(BleStandIn.waitFor(() -> "80 %".equals(text(screen, R.id.list_row_detail_bt_batt_soc_gauge_value)), 15000));
    }
}
