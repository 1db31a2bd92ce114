/*
 * Covers the AutoSat drawer screens, each test using a fresh antenna with firmware 2 and database
 * CR000106 so that no update offer interrupts. Each test connects with AutoSatSession.connected
 * and opens a screen with menu() or start(). It then waits on the antenna object's fields, because
 * commands reach the antenna asynchronously. The fields checked are the user list, list id, custom
 * key, smart string, language, move log and serial, while the nickname is checked in the device
 * row.
 */
package com.cylavik.app.telecohub.view.autosat;

import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.connected;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.menu;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.start;
import static com.cylavik.app.telecohub.view.autosat.AutoSatSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cylavik.app.telecohub.R;

import java.util.Arrays;

import standin.AutoSatStandIn;
import standin.BleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ASatMenuScreensTest {
    /**
     * JUnit builds a new test object for each method, so every test gets an untouched antenna;
     * some tests change listId or smart before connecting.
     */
    private final AutoSatStandIn antenna = new AutoSatStandIn(2, "CR000106");

    @Test
    public void userListEditorSavesTheTickedSatellites() throws Exception {
        // This is set before connecting, so the app reads list id 99, which the screen labels Own
        // list.
        antenna.listId = 99;
        connected(antenna);
        ASatMenuSatListActivity lists = menu(R.id.nav_asat_sat_list, ASatMenuSatListActivity.class);
        assertEquals("Own list", text(lists, R.id.menu_satlist_list_edt));
        lists.onClickSatListEdit(null);
        ASatMenuSatListEditActivity edit = start(lists, shadowOf(lists).getNextStartedActivityForResult().intent,
                ASatMenuSatListEditActivity.class);
        // Every satellite of the database, read record by record; the user list's ones ticked first.
        assertTrue(BleStandIn.waitFor(() -> edit.getFragmentManager().findFragmentByTag("startList") != null, 15000));
        ListView rows = (ListView) edit.getFragmentManager().findFragmentByTag("startList").getView();
        // The database holds six satellites; the sixth row is matched by prefix only because its
        // text carries more than the name.
        assertEquals(6, rows.getCount());
        assertTrue(String.valueOf(rows.getItemAtPosition(5)).startsWith("EUTELSAT 5W"));
        // With satellites 1 to 4 ticked first, clicking row 0 unticks satellite 1 and clicking row
        // 5 ticks satellite 6, which gives 2, 3, 4, 6 once confirmed.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(rows.getChildAt(5), 5, 5);
        edit.onEditSatListConfirmClick(null);
        assertTrue(BleStandIn.waitFor(() -> antenna.userList.equals(Arrays.asList(2, 3, 4, 6)), 5000));
    }

    @Test
    public void satelliteListsSwitchProfileAndEditTheCustomSatellite() throws Exception {
        connected(antenna);
        ASatMenuSatListActivity lists = menu(R.id.nav_asat_sat_list, ASatMenuSatListActivity.class);
        lists.findViewById(R.id.menu_satlist_list_edt).performClick();
        // Item 1 sets list id 1, labelled List 2: the dialog positions count from 0 while the
        // label counts from 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ListView rows = lists.findViewById(R.id.menu_satlist_list_list);
        // The antenna keeps the list's satellites it has: all six, read again, and the custom one.
        assertTrue(BleStandIn.waitFor(() -> antenna.listId == 1 && rows.getAdapter().getCount() == 7, 15000));
        assertEquals("List 2 (southern hemisphere)", text(lists, R.id.menu_satlist_list_edt));
        // Position 6 is the seventh row, the custom satellite after the six listed; the click goes
        // by position, so a null view is passed.
        rows.performItemClick(null, 6, 6);
        ASatTransponderActivity custom = start(lists, shadowOf(lists).getNextStartedActivity(), ASatTransponderActivity.class);
        // The custom satellite as the antenna holds it.
        assertTrue(BleStandIn.waitFor(() -> text(custom, R.id.transponder_label_edt).equals("##"), 5000));
        // The custom orbit reads in this three-digits, one-decimal, E form, and the edits below
        // follow the same form.
        assertEquals("000.0E", text(custom, R.id.transponder_orbit_edt));
        ((EditText) custom.findViewById(R.id.transponder_orbit_edt)).setText("007.0E");
        custom.onSendClick(null);
        // customKey follows the orbit text that was sent, so it shows the send reached the
        // antenna.
        assertTrue(BleStandIn.waitFor(() -> antenna.customKey.equals("007.0E"), 5000));
        // a blank label goes too
        ((EditText) custom.findViewById(R.id.transponder_label_edt)).setText("");
        ((EditText) custom.findViewById(R.id.transponder_orbit_edt)).setText("008.0E");
        custom.onSendClick(null);
        assertTrue(BleStandIn.waitFor(() -> antenna.customKey.equals("008.0E"), 5000));
    }

    @Test
    public void smartConfigurationIsSent() throws Exception {
        // the screen has no smart on/off of its own: the field opens only while the antenna reports smart on
        antenna.smart = "101000.0E000.0E000.0E000.0E";
        connected(antenna);
        ASatMenuSmartActivity smart = menu(R.id.nav_asat_smart, ASatMenuSmartActivity.class);
        assertTrue(BleStandIn.waitFor(() -> text(smart, R.id.menu_smart_list_edt).equals("Configuration 1")
                && smart.findViewById(R.id.menu_smart_list_edt).isEnabled(), 5000));
        smart.findViewById(R.id.menu_smart_list_edt).performClick();
        // Item 3 is picked; the label's wait gets a longer limit than the wait for the antenna's
        // string to change.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(BleStandIn.waitFor(() -> antenna.smart.startsWith("103"), 5000));
        assertTrue(BleStandIn.waitFor(() -> text(smart, R.id.menu_smart_list_edt).equals("Configuration 3"), 10000));
    }

    @Test
    public void nicknameOfTheConnectedAntennaIsSaved() throws Exception {
        connected(antenna);
        ASatMenuDeviceListActivity devices = menu(R.id.nav_asat_list, ASatMenuDeviceListActivity.class);
        ListView rows = devices.findViewById(R.id.menu_asatlist_list);
        // Row 0 shows the connected antenna's own name until a nickname is saved.
        assertEquals("FlatSat-0042", text(rows.getChildAt(0), R.id.device_cell_txt));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edittext)).setText("Van");
        AutoSatSession.press(DialogInterface.BUTTON_POSITIVE);
        // The row must redraw with the saved nickname.
        assertTrue(BleStandIn.waitFor(() -> text(rows.getChildAt(0), R.id.device_cell_txt).equals("Van"), 5000));
    }

    @Test
    public void languageIsReadAndSetOnTheAntenna() throws Exception {
        connected(antenna);
        ASatMenuLangActivity lang = menu(R.id.nav_asat_lang, ASatMenuLangActivity.class);
        ListView rows = lang.findViewById(R.id.menu_lang_list);
        // The tick image on row 1 marks the language read from the antenna when the screen opens.
        assertTrue(BleStandIn.waitFor(() -> rows.getChildAt(1).findViewById(R.id.lang_cell_img).isShown(), 5000));
        // Row 2 is the French entry, which is sent to the antenna as fr-FR.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        assertTrue(BleStandIn.waitFor(() -> antenna.language.equals("fr-FR"), 5000));
        assertEquals("Français", text(rows.getChildAt(2), R.id.lang_cell_txt));
    }

    @Test
    public void infoShowsTheVersionsAndItsLogoOpensTheAdjustScreen() throws Exception {
        connected(antenna);
        ASatMenuInfoActivity info = menu(R.id.nav_asat_info, ASatMenuInfoActivity.class);
        ListView rows = info.findViewById(R.id.menu_info_versions_list);
        assertTrue(BleStandIn.waitFor(() -> text(rows.getChildAt(1), R.id.vers_cell_subtxt).equals("SN: AS12345678"), 5000));
        // Row 0 combines the antenna name with its firmware and database versions, while row 1
        // carries the serial waited for above.
        assertEquals("FlatSat U: P1-U02-11 CR-000106", text(rows.getChildAt(0), R.id.vers_cell_subtxt));
        // Four taps on the logo are what start the adjust screen here.
        for (int i = 0; i < 4; i++) info.onLogoClick(null);
        ASatAntennaAdjustActivity adjust = start(info, shadowOf(info).getNextStartedActivity(), ASatAntennaAdjustActivity.class);
        adjust.findViewById(R.id.menu_aadj_up_btn).performClick();
        adjust.findViewById(R.id.menu_aadj_stop_btn).performClick();
        // Up and then stop each send one move command, and the antenna records them in order.
        assertTrue(BleStandIn.waitFor(() -> antenna.moves.equals(Arrays.asList("10040", "00000")), 5000));
    }

    @Test
    public void debugScreenWritesTheSerial() throws Exception {
        ASatMainActivity main = connected(antenna);
        // The debug screen is started directly from main with an explicit intent rather than
        // through the drawer.
        ASatMenuDebugActivity debug = start(main, new Intent(main, ASatMenuDebugActivity.class), ASatMenuDebugActivity.class);
        assertTrue(BleStandIn.waitFor(() -> text(debug, R.id.debug_barcode_txt).contains("AS12345678"), 5000));
        ((EditText) debug.findViewById(R.id.debug_barcode_edt)).setText("AS87654321");
        debug.onSendClick(null);
        assertTrue(BleStandIn.waitFor(() -> text(debug, R.id.debug_barcode_txt).contains("AS87654321"), 5000));
        // Both the serial shown on screen and the one the antenna holds must change.
        assertEquals("AS87654321", antenna.serial);
    }
}
