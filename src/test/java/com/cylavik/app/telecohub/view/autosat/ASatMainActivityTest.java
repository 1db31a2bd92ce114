/*
 * Runs the AutoSat main screen flows against an AutoSatStandIn antenna through the AutoSatSession
 * helpers. The flows are the firmware offer and flash on connecting, the database offer, opening
 * and closing from the tile, and changing satellite through the picker. Each wait has its own
 * limit, up to 60 s for flashing and 20 s for connecting with record-by-record reads. Dialog
 * messages are read through dialog(), which gives an empty string when no dialog is showing.
 */
package com.cylavik.app.telecohub.view.autosat;

import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.connected;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.dialog;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.press;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.start;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.cylavik.app.telecohub.R;

import standin.AutoSatStandIn;
import standin.BleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ASatMainActivityTest {

    @Test
    public void connectsAndFlashesTheOfferedFirmware() throws Exception {
        // Firmware P1-U01 against the served p1-u02 file: the version check offers the update.
        AutoSatStandIn antenna = new AutoSatStandIn();
        // Passing false leaves the unit unset as the last connected one, so it connects only after
        // the usual wait, which the 20 s limit covers.
        ASatMainActivity main = AutoSatSession.open(antenna, false);
        assertTrue(BleStandIn.waitFor(() -> dialog().contains("new firmware"), 20000));
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer starts the programming screen; start() builds it from the intent
        // main asked for and pauses main meanwhile.
        ASatProgrammingActivity programming = start(main, shadowOf(main).getNextStartedActivity(), ASatProgrammingActivity.class);
        assertTrue(BleStandIn.waitFor(() -> dialog().startsWith("Programming complete"), 60000));
        // One programming run changes both the firmware and the database version; CR000106 is the
        // database the other tests treat as current.
        assertEquals("P1-U02", antenna.firmwareVersion());
        assertEquals("CR000106", antenna.databaseVersion());
        // The neutral button dismisses the completion dialog, which must finish the programming
        // screen.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(BleStandIn.waitFor(programming::isFinishing, 5000));
        // Back on the main screen the versions are read again and now match the server's.
        AutoSatSession.backToMain(null, programming);
        // The tile showing Closed with no dialog up means the reconnect read matching versions and
        // offered nothing.
        assertTrue(BleStandIn.waitFor(() -> text(main, R.id.list_row_detail_bt_ant_txt_satellite).equals("Closed"), 15000));
        assertEquals("", dialog());
    }

    @Test
    public void criteriaUpdateOfferedIsWrittenAndVerified() throws Exception {
        // The same firmware argument as in the tests that get no offer, paired with database
        // CR000105, which sits behind the CR000106 written below, so only the database offer
        // appears.
        AutoSatStandIn antenna = new AutoSatStandIn(2, "CR000105");
        AutoSatSession.open(antenna, true);
        assertTrue(BleStandIn.waitFor(() -> dialog().contains("new satellite database"), 20000));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BleStandIn.waitFor(() -> dialog().equals("The satellite database was written and checked."), 30000));
        assertEquals("CR000106", antenna.databaseVersion());
    }

    @Test
    public void tileOpensAndClosesTheAntennaAndShowsItsMessages() throws Exception {
        AutoSatStandIn antenna = new AutoSatStandIn(2, "CR000106");
        // connected() returns only once the tile shows Closed and the user list has been read to
        // its last record.
        ASatMainActivity main = connected(antenna);
        assertEquals("12.6", text(main, R.id.list_row_detail_bt_ant_txt_volt));
        // The same up button toggles: the first press opens the antenna onto its satellite and the
        // second press closes it.
        main.findViewById(R.id.list_row_detail_bt_ant_button_up).performClick();
        assertTrue(BleStandIn.waitFor(() -> text(main, R.id.list_row_detail_bt_ant_txt_satellite).startsWith("ASTRA 1KR 19.2° E OK"), 5000));
        main.findViewById(R.id.list_row_detail_bt_ant_button_up).performClick();
        assertTrue(BleStandIn.waitFor(() -> text(main, R.id.list_row_detail_bt_ant_txt_satellite).equals("Closed"), 5000));
        assertEquals(11, antenna.state);
        // A message the antenna pushes by itself must show as an app dialog with no user action.
        antenna.popup(5, "Antenna closed");
        assertTrue(BleStandIn.waitFor(() -> dialog().equals("Antenna closed"), 5000));
        // Leaving the module disconnects the antenna.
        main.onBackPressed();
        assertTrue(BleStandIn.waitFor(() -> main.isFinishing() && !antenna.isConnected(), 5000));
    }

    @Test
    public void satellitePickerShowsTheUserListAndChangesSatellite() throws Exception {
        AutoSatStandIn antenna = new AutoSatStandIn(2, "CR000106");
        ASatMainActivity main = connected(antenna);
        main.findViewById(R.id.list_row_detail_bt_ant_button_down).performClick();
        // The down button starts the picker for a result, so its choice comes back to main through
        // receiveResult in backToMain.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        ASatSatelliteListActivity list = AutoSatSession.start(main, picker.intent, ASatSatelliteListActivity.class);
        ListView rows = list.findViewById(R.id.satlist_list);
        // Satellites 1-4 of the antenna's user list, each read from its record, and the custom one.
        assertEquals(5, rows.getChildCount());
        assertEquals("HOTBIRD 13", text(rows.getChildAt(1), R.id.row_satlist_sat_txt));
        // Row 1 turns into antenna.satellite 2, so the rows map to satellite numbers counted from
        // 1.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Passing the picker intent delivers the list screen's result to main before main resumes.
        AutoSatSession.backToMain(picker.intent, list);
        assertTrue(BleStandIn.waitFor(() -> text(main, R.id.list_row_detail_bt_ant_txt_satellite).startsWith("HOTBIRD 13 13° E OK"), 5000));
        assertEquals(2, antenna.satellite);
    }
}
