/*
 * Launches the app's Home screen through AppStart and checks what its start-up decides. The module
 * buttons are enabled by the version UpdateServer serves, or kept off by a stored minimum when
 * offline or by denied permissions. The exit path must finish Home and let a second start in the
 * same process build a new AppContext. Helpers read labels and test whether any of the five module
 * buttons is on.
 */
package com.cylavik.app.telecohub.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.AppContext;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The five module buttons, checked as a group.
     */
    private static final int[] MODULES = {R.id.btn_home_autosat, R.id.btn_home_portsat,
            R.id.btn_home_telecohub, R.id.btn_home_telecobatt, R.id.btn_home_telecosolar};

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean anyModuleEnabled(Activity home) {
        for (int id : MODULES) {
            if (home.findViewById(id).isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsLabelsAndTheServedVersionEnablesEveryModule() throws Exception {
        // home() fails unless the version check enables the autosat button within its polling
        // limit.
        HomeActivity home = AppStart.home();
        assertEquals("Settings", text(home, R.id.txt_home_settings));
        assertEquals("TelecoHUB", text(home, R.id.txt_home_telecohub));
        assertEquals("Tools", text(home, R.id.txt_home_tools));
        assertEquals("News", text(home, R.id.txt_home_news));
        for (int id : MODULES) {
            assertTrue(home.findViewById(id).isEnabled());
        }
        assertTrue(UpdateServer.get().requests().contains("GET /software/mobileapp/android_version.txt"));
        assertEquals("", UpdateServer.get().lastUserAgent()); // the fetcher's own User-Agent, not the JVM's
        // The minimum version from the server reply is stored, 2.4 here.
        assertEquals("2.4", AppStart.appContext().getDataController().getMinVersion());
    }

    @Test
    public void offlineTheStoredMinimumKeepsAnObsoleteAppOut() throws Exception {
        // Stored before launch, so the offline start has only this minimum to go by.
        AppStart.appContext().getDataController().setVersion("min", "2.5");
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the start-up check runs offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = AppStart.launch();
        assertTrue(AppStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("This version of the app is no longer supported. Please update it.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // While the obsolete-app dialog is up, every module stays disabled.
        assertFalse(anyModuleEnabled(home));
    }

    @Test
    public void deniedPermissionsDisableTheModulesAndExplain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppStart.PERMISSIONS);
        HomeActivity home = AppStart.launch();
        // First waits until the version check has enabled a module, so the later assertion shows
        // the denials turning them off again.
        assertTrue(AppStart.waitFor(() -> anyModuleEnabled(home)));
        // Code 10 goes with the location permission in the result below; the Bluetooth pair is
        // answered under 13.
        assertEquals(10, shadowOf(home).getLastRequestedPermission().requestCode);
        int denied = PackageManager.PERMISSION_DENIED;
        home.onRequestPermissionsResult(13, new String[]{AppStart.PERMISSIONS[0], AppStart.PERMISSIONS[1]}, new int[]{denied, denied});
        home.onRequestPermissionsResult(10, new String[]{AppStart.PERMISSIONS[2]}, new int[]{denied});
        // One second of clock lets the posted denial handling run and the dialog appear.
        AppStart.idle(Duration.ofSeconds(1));
        assertFalse(anyModuleEnabled(home));
        // The last dialog is about location, the permission answered second.
        assertEquals("Location is needed to point the antenna. Please enable it.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void confirmExit(HomeActivity home) {
        home.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(confirm).getMessage().toString());
        // The positive button confirms the exit; idle then runs what it posts before the checks.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(home.isFinishing());
        Intent exit = shadowOf(home).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // 0x10008000 masks the flags down to NEW_TASK (0x10000000) and CLEAR_TASK (0x00008000), so
        // any other flags Home adds do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags() & 0x10008000);
    }

    @Test
    public void exitShutsDownAndTheAppStartsAgainInTheSameProcess() throws Exception {
        HomeActivity home = AppStart.home();
        AppContext first = AppStart.appContext();
        confirmExit(home);
        // The next start is on a phone without Bluetooth LE: its exit must work too.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        HomeActivity again = AppStart.home();
        // A different AppContext shows that exit dropped the first one.
        assertNotSame(first, AppStart.appContext());
        // Without the BLE feature no BleManager is made, and the second exit must still work with
        // it null.
        assertNull(AppStart.appContext().getBleManager());
        assertEquals("Settings", text(again, R.id.txt_home_settings));
        confirmExit(again);
    }
}
