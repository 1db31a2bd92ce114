package com.cylavik.app.telecohub.view.autosat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;
import com.cylavik.app.telecohub.view.HomeActivity;

import java.util.List;

import app.bootloader2.AsatController;
import satellitedata.IndexedSatellite;
import standin.AutoSatStandIn;
import standin.BleStandIn;
import standin.UpdateServer;

/** Opens AutoSat from Home as the user does, with an antenna stand-in in range. */
final class AutoSatSession {
    private static ActivityController<ASatMainActivity> main;

    private AutoSatSession() {
    }

    static AsatController controller() {
        return AppStart.appContext().getAutoSatController();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** The message of the dialog on top, "" when none shows. */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** The n-th action log the server got (1-based), waited for while the app runs. */
    static String log(int n) {
        assertTrue(BleStandIn.waitFor(() -> UpdateServer.get().logs().size() >= n, 10000));
        return UpdateServer.get().logs().get(n - 1);
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppStart.idle();
    }

    /** Home starts and opens AutoSat with the antenna in range (remembered: connected in an earlier session). */
    static ASatMainActivity open(AutoSatStandIn antenna, boolean remembered) throws Exception {
        BleStandIn.add(antenna);
        HomeActivity home = AppStart.home();
        if (remembered) {
            // The unit connected in an earlier session is connected first, without the 5 s wait.
            controller().getDataStore().setLastSatConnected(antenna.getAddress());
        }
        home.onTapOpenAutoSat(null);
        main = Robolectric.buildActivity(ASatMainActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup();
        AppStart.idle();
        return main.get();
    }

    /**
     * As open(antenna, true), for a unit whose firmware and database the server has, so that no
     * update is offered: waits for the antenna tile and the user list read record by record.
     */
    static ASatMainActivity connected(AutoSatStandIn antenna) throws Exception {
        ASatMainActivity main = open(antenna, true);
        assertTrue(BleStandIn.waitFor(() -> {
            List<IndexedSatellite> list = controller().getSatService().getTelemetry().getSatellites();
            return text(main, R.id.list_row_detail_bt_ant_txt_satellite).equals("Closed")
                    && !list.isEmpty() && list.get(list.size() - 1).getFormat() == 99;
        }, 20000));
        return main;
    }

    /** Picks a drawer item on the main screen and starts the screen it opens. */
    static <T extends Activity> T menu(int item, Class<T> type) {
        main.get().onMenuClick(null);
        ((NavigationView) main.get().findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(item, 0);
        return start(main.get(), shadowOf(main.get()).getNextStartedActivity(), type);
    }

    /** Starts the screen another one asked for; the main screen pauses meanwhile. */
    static <T extends Activity> T start(Activity from, Intent intent, Class<T> type) {
        if (from == main.get()) {
            main.pause();
        }
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        AppStart.idle();
        return screen;
    }

    /** The main screen comes back after a screen it started (for a result when request is given) has finished. */
    static void backToMain(Intent request, Activity finished) {
        if (request != null) {
            shadowOf(main.get()).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        main.resume();
        AppStart.idle();
    }
}
