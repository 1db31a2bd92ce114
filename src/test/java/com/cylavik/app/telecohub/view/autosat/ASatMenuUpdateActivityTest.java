/*
 * Tests the AutoSat update screen in two flows. One is a manual firmware flash after the offer on
 * connecting is declined. The other is an admin login, checked by the update server, that opens
 * the private page for elevation limits. Server-side effects are read from the UpdateServer log
 * list, indexed from its size taken before the test acts so that earlier entries do not shift the
 * positions.
 */
package com.cylavik.app.telecohub.view.autosat;

import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.connected;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.dialog;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.menu;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.press;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.start;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;

import standin.AutoSatStandIn;
import standin.BleStandIn;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ASatMenuUpdateActivityTest {

    @Test
    public void updateScreenDownloadsAndFlashesTheServedFirmware() throws Exception {
        AutoSatStandIn antenna = new AutoSatStandIn();
        ASatMainActivity main = AutoSatSession.open(antenna, true);
        // The update offered on connecting is declined: the session goes on with the old firmware.
        assertTrue(BleStandIn.waitFor(() -> dialog().contains("new firmware"), 20000));
        // Declining leaves a further dialog, dismissed with its neutral button, before the tile
        // reaches Closed.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(BleStandIn.waitFor(() -> text(main, R.id.list_row_detail_bt_ant_txt_satellite).equals("Closed"), 5000));
        ASatMenuUpdateActivity update = menu(R.id.nav_asat_update, ASatMenuUpdateActivity.class);
        // The test waits for the flash button to be enabled before reading versions; the local one
        // is still the old firmware because the offer was declined.
        assertTrue(BleStandIn.waitFor(() -> update.findViewById(R.id.btn_upd_firmware).isEnabled(), 10000));
        assertEquals("P1-U01", text(update, R.id.txt_upd_firmware_local_value));
        // The server value carries its version followed by a release label in parentheses.
        assertEquals("P1-U02 (01/03/2024)", text(update, R.id.txt_upd_firmware_server_value));
        update.onUpdateFlash(null);
        // The current message is passed to assertTrue, so a failure reports what the dialog
        // actually said.
        assertTrue(dialog(), BleStandIn.waitFor(() -> dialog().startsWith("Programming complete"), 60000));
        assertEquals("P1-U02", antenna.firmwareVersion());
    }

    @Test
    public void adminLoginIsCheckedByTheServerAndOpensThePrivatePage() throws Exception {
        AutoSatStandIn antenna = new AutoSatStandIn(2, "CR000106");
        connected(antenna);
        ASatMenuUpdateActivity update = menu(R.id.nav_asat_update, ASatMenuUpdateActivity.class);
        update.onOpenAdminMenu(null);
        ASatAdminPageActivity admin = start(update, shadowOf(update).getNextStartedActivityForResult().intent, ASatAdminPageActivity.class);
        // The unlock button waits for the antenna's serial, the access token.
        assertTrue(BleStandIn.waitFor(() -> admin.findViewById(R.id.admin_unlock_btn).isEnabled(), 5000));
        // The count taken before logging in makes the failed login, the good login and the limit
        // change entries logs+1 to logs+3.
        int logs = UpdateServer.get().logs().size();
        ((EditText) admin.findViewById(R.id.admin_username_edt)).setText(UpdateServer.ADMIN_USER);
        ((EditText) admin.findViewById(R.id.admin_password_edt)).setText("wrong");
        admin.onLoginClick(null);
        // A wrong password must produce the app's err_wrong_login string as the dialog message.
        assertTrue(BleStandIn.waitFor(() -> dialog().equals(AppStart.appContext().getStrings().getString("err_wrong_login")), 10000));
        assertTrue(AutoSatSession.log(logs + 1).contains("LOGIN-ERROR"));
        // Dismissing the error keeps the admin screen open for the second attempt.
        press(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) admin.findViewById(R.id.admin_password_edt)).setText(UpdateServer.ADMIN_PASSWORD);
        admin.onLoginClick(null);
        // Success shows as a pending start for a result; peek leaves that start in place so the
        // next line can take its intent.
        assertTrue(BleStandIn.waitFor(() -> shadowOf(admin).peekNextStartedActivityForResult() != null, 10000));
        assertTrue(AutoSatSession.log(logs + 2).contains("LOGIN-OK"));

        ASatPrivatePageActivity page = start(admin, shadowOf(admin).getNextStartedActivityForResult().intent, ASatPrivatePageActivity.class);
        Spinner open = page.findViewById(R.id.private_elevation_open_spn);
        Spinner close = page.findViewById(R.id.private_elevation_close_spn);
        // Positions 85 and 10 are the current limits that the page reads from the antenna.
        assertTrue(BleStandIn.waitFor(() -> open.getSelectedItemPosition() == 85 && close.getSelectedItemPosition() == 10, 5000));
        open.setSelection(80);
        close.setSelection(5);
        page.onSetElevationClick(null);
        // Choosing positions 80 and 5 must reach both the antenna's limits and the server's
        // LIMIT-ANGLE log entry.
        assertTrue(BleStandIn.waitFor(() -> antenna.limits.equals("005080"), 5000));
        assertTrue(AutoSatSession.log(logs + 3).contains("LIMIT-ANGLE: 80,5"));
    }
}
