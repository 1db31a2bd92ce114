/*
 * Exercises the PortSat module under Robolectric against a PSatStandIn antenna. Each test opens
 * the module from Home, waits for the version check or the read session after it, then walks menu
 * screens and checks both UI texts and the state the antenna records. Screens sit on a stack of
 * activity controllers. Starting one pauses and stops the screen below, and finishing one restarts
 * that screen and hands back its result, as the system back stack does. Waits poll conditions with
 * timeouts because the app's work runs on other threads and the main looper.
 */
package com.cylavik.app.telecohub.view.portsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;
import com.cylavik.app.telecohub.view.HomeActivity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import app.psat.PSatController;
import standin.BleStandIn;
import standin.PSatStandIn;
import standin.Phone;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PortSatTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets a fresh antenna with
     * its counters at zero.
     */
    private final PSatStandIn antenna = new PSatStandIn();
    /**
     * Back stack of screen controllers with the top at the head; push, peek and pop all work
     * there.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Set by open; tileText and readSessionDone read views from it, so they need open to have run
     * first.
     */
    private PSatMainActivity main;

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Empty string when no dialog exists or the latest one is dismissed, so callers can
        // compare with equals without null checks.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static PSatController controller() {
        return AppStart.appContext().getPortSatController();
    }

    private String tileText() {
        // The satellite line of the main screen's antenna tile, used both as a wait condition and
        // as the failure message of many asserts.
        return ((TextView) main.findViewById(R.id.list_row_detail_bt_ant_txt_satellite)).getText().toString();
    }

    private boolean tileShows(String text) {
        // Polls for up to 5 s; callers assert on the boolean it returns.
        return BleStandIn.waitFor(() -> tileText().equals(text), 5000);
    }

    /** Starts the screen an activity asked for, as the system does; the screen below goes to the background. */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next pending start of from; the class-name assert makes an unexpected screen
        // fail here rather than later.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        while (screens.peek().get().isFinishing()) screens.pop();
        // Finished screens have been popped by now, so the pause and stop reach the live screen
        // that made the start.
        screens.peek().pause().stop();
        // setup creates, starts and resumes the new screen with the intent the app built, so the
        // extras the app put in reach it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.push(screen);
        return screen.get();
    }

    /** The screen on top has finished: the one below comes back with its result. */
    private void back() {
        // The assert fails if the top screen is still running, which catches a back call made
        // before the screen finished.
        Activity done = screens.pop().get();
        assertTrue(done.isFinishing());
        ActivityController<? extends Activity> below = screens.peek().restart();
        // Robolectric matches the finished screen's intent against the recorded start requests to
        // deliver the result code and data to the screen below.
        shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // Resumed only after the result, so onActivityResult runs before onResume, as on a device.
        below.resume();
    }

    /** Opens the drawer of a PortSat screen and picks an item, as the user does. */
    private static void drawer(Activity from, int navView, int item) throws Exception {
        // Reflection is used because several screen classes each declare onMenuClick; getMethod
        // throws if the class has no public onMenuClick(View).
        from.getClass().getMethod("onMenuClick", android.view.View.class).invoke(from, (Object) null);
        ((NavigationView) from.findViewById(navView)).getMenu().performIdentifierAction(item, 0);
    }

    /** Opens PortSat from Home with the antenna in range and waits for the end of the version check. */
    private void open(BooleanSupplier checked) throws Exception {
        BleStandIn.add(antenna);
        HomeActivity home = AppStart.home();
        home.onTapOpenPortSat(null);
        // The main screen is built from the intent Home sent and becomes the bottom of the stack,
        // which started and back rely on.
        screens.push(Robolectric.buildActivity(PSatMainActivity.class, shadowOf(home).getNextStartedActivity()).setup());
        main = (PSatMainActivity) screens.peek().get();
        // On timeout the message joins the tile line and any dialog text, which tells a stuck
        // connection apart from an unexpected offer.
        assertTrue(tileText() + dialogMessage(), BleStandIn.waitFor(checked, 20000));
    }

    /** Connects and waits until the read session after the version check has shown the antenna's status. */
    private void connect() throws Exception {
        open(this::readSessionDone);
    }

    /** The read session ends with the user list read and walked; the custom satellite is added last. */
    private boolean readSessionDone() {
        // The wait holds only when the table has antenna.list.size() + 1 rows, so a partly walked
        // list does not end it early.
        return tileText().equals("Closed")
                && controller().getSatManager().getSatelliteTable().getCount() == antenna.list.size() + 1;
    }

    /** Taps a button of the dialog in front; its listener runs from the main looper, as on a phone. */
    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // settle(100) gives the work the listener posted time to run before the test reads its
        // effect.
        BleStandIn.settle(100);
    }

    private static boolean waitFor(BooleanSupplier condition) {
        // 15 s for menu-screen waits; flashing and table writes pass their own 40 s timeouts.
        return BleStandIn.waitFor(condition, 15000);
    }

    @Test
    public void connectsWithoutOfferForMatchingVersions() throws Exception {
        connect();
        // No dialog after the read session means the version check made no offer.
        assertEquals("", dialogMessage());
        assertEquals(0, antenna.factoryResets);

        // The antenna pushes a popup text with code 3 on its own, and the app has to show it as a
        // dialog.
        antenna.popup("Check the cable", 3);
        assertTrue(waitFor(() -> dialogMessage().equals("Check the cable")));

        // Leaving the module drops the link.
        main.onBackPressed();
        // Finishing and disconnecting are waited for together in one condition.
        assertTrue(waitFor(() -> main.isFinishing() && !antenna.isConnected()));
    }

    @Test
    public void tileOpensClosesChangesSatelliteAndSwitches() throws Exception {
        connect();
        main.findViewById(R.id.list_row_detail_bt_ant_button_up).performClick();
        // The up button opens the antenna, and the tile then reports the pointed satellite as OK.
        assertTrue(tileText(), tileShows("ASTRA 1 19.2° E OK"));
        // A phone location is needed before the skew can be shown; for this position it reads 10°.
        Phone.setLocation(45.46, 9.19);
        TextView skew = main.findViewById(R.id.list_row_detail_bt_ant_skew_degrees);
        assertTrue(skew.getText().toString(), waitFor(() -> skew.getText().toString().equals("10°")));

        main.findViewById(R.id.list_row_detail_bt_ant_button_down).performClick();
        // The down button starts the satellite picker; picking row 1 and going back hands the
        // choice to main through the activity result.
        PSatSatelliteListActivity picker = started(main, PSatSatelliteListActivity.class);
        ListView list = picker.findViewById(R.id.satlist_list);
        list.performItemClick(null, 1, 1);
        back();
        assertTrue(tileText(), tileShows("HOT BIRD 13° E OK"));

        CheckBox quick = main.findViewById(R.id.list_row_detail_bt_ant_quick_chk);
        CheckBox alarm = main.findViewById(R.id.list_row_detail_bt_ant_alarm_chk);
        quick.performClick();
        // Ticking quick search writes only that flag, so alarm must stay off until its own box is
        // clicked.
        assertTrue(BleStandIn.waitFor(() -> antenna.quickSearch && !antenna.alarm, 5000));
        alarm.performClick();
        // Both boxes stay ticked on screen after both writes.
        assertTrue(BleStandIn.waitFor(() -> antenna.alarm && quick.isChecked() && alarm.isChecked(), 5000));

        main.findViewById(R.id.list_row_detail_bt_ant_button_up).performClick();
        // The same up button now closes the antenna.
        assertTrue(tileText(), tileShows("Closed"));
    }

    @Test
    public void returningToMainAsksTheStatus() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_info);
        PSatMenuInfoActivity info = started(main, PSatMenuInfoActivity.class);
        // State and code change while the info screen is in front, so the tile can show Alarm 3
        // only if main asks again on its return.
        antenna.state = 0x0E;
        antenna.code = 3;
        // Closing the info screen from its drawer finishes it, which lets back resume main.
        drawer(info, R.id.menu_info_nav_view, R.id.nav_psat_close);
        back();
        assertTrue(tileText(), tileShows("Alarm 3"));
        assertEquals(0, antenna.factoryResets);
    }

    @Test
    public void satelliteListIsChosenAndEdited() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_sat_list);
        PSatMenuSatListActivity lists = started(main, PSatMenuSatListActivity.class);
        lists.findViewById(R.id.menu_satlist_list_edt).performClick();
        // Item 4 of the chooser is the custom list, as the label assert below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // The custom list comes back with the 16 satellites written for it, then the custom one.
        ListView shown = lists.findViewById(R.id.menu_satlist_list_list);
        // 16 written satellites plus the custom one give 17 rows; the enabled edit button marks
        // the load as done.
        assertTrue(waitFor(() -> lists.findViewById(R.id.menu_satlist_list_btn).isEnabled() && shown.getCount() == 17));
        assertEquals("Custom list", ((TextView) lists.findViewById(R.id.menu_satlist_list_edt)).getText().toString());
        assertEquals(99, antenna.listId);

        // The custom satellite, last in the list, opens the transponder screen, which reads and writes it.
        shown.performItemClick(null, 16, 16);
        // Position 16 is the last of the 17 rows, the custom satellite.
        PSatTransponderActivity transponder = started(lists, PSatTransponderActivity.class);
        TextView azimuth = transponder.findViewById(R.id.transponder_azimuth_edt);
        // The screen has read the slot once the azimuth field shows 297.
        assertTrue(waitFor(() -> azimuth.getText().toString().equals("297")));
        ((TextView) transponder.findViewById(R.id.transponder_orbit_edt)).setText("019.2E");
        azimuth.setText("200");
        transponder.onSendClick(null);
        // Byte 0 of the slot is read unsigned, so 200 compares as 200 rather than -56.
        assertTrue(waitFor(() -> antenna.customKey.equals("019.2E") && (antenna.customSlot[0] & 0xFF) == 200));
        // Finished by hand so that back finds the top screen finishing.
        transponder.finish();
        back();

        lists.findViewById(R.id.menu_satlist_list_btn).performClick();
        PSatMenuSatListEditActivity editor = started(lists, PSatMenuSatListEditActivity.class);
        assertTrue(waitFor(() -> editor.getFragmentManager().findFragmentByTag("startList") != null
                && editor.getFragmentManager().findFragmentByTag("startList").getView() != null));
        ListView ticks = (ListView) editor.getFragmentManager().findFragmentByTag("startList").getView();
        // The editor offers 20 satellites to tick.
        assertEquals(20, ticks.getCount());
        ticks.performItemClick(null, 0, 0);
        ticks.performItemClick(null, 16, 16);
        editor.findViewById(R.id.menu_satlist_btn_confirm).performClick();
        // The confirmed list is compared entry by entry and in order, so the order the editor
        // writes is checked too.
        assertTrue(waitFor(() -> antenna.list.equals(Arrays.asList(2, 3, 4, 5, 11, 7, 8, 6, 10, 13, 14, 12, 15, 19, 20, 9))));
        // Confirming also closes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void smartSearchShowsAndWritesItsSettings() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_smart);
        PSatMenuSmartActivity smart = started(main, PSatMenuSmartActivity.class);
        TextView config = smart.findViewById(R.id.menu_smart_list_edt);
        // A fresh antenna reports smart search as Off.
        assertTrue(waitFor(() -> config.getText().toString().equals("Off")));

        config.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        // Item 6 is Custom, the choice that enables the channel fields.
        assertTrue(waitFor(() -> config.getText().toString().equals("Custom") && smart.findViewById(R.id.menu_smart_cha_edt).isEnabled()));
        smart.findViewById(R.id.menu_smart_cha_edt).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TextView channelA = smart.findViewById(R.id.menu_smart_cha_edt);
        assertTrue(waitFor(() -> channelA.getText().toString().startsWith("HOT BIRD")));
        smart.findViewById(R.id.menu_smart_onoff_chk).performClick();
        // The whole settings string written to the antenna is compared, covering the chosen
        // channel and the unused slots at once.
        assertTrue(waitFor(() -> antenna.smart.equals("199013.0E000.0E000.0E000.0E")));
    }

    @Test
    public void connectedDeviceGetsANickname() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_list);
        PSatMenuDeviceListActivity devices = started(main, PSatMenuDeviceListActivity.class);
        ListView rows = devices.findViewById(R.id.menu_psatlist_list);
        rows.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.dialog_edittext)).setText("Camper van");
        // OK writes the typed name, and the row shows it once the list refreshes.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> rowText(rows, R.id.device_cell_txt).equals("Camper van")));
    }

    private static String rowText(ListView rows, int id) {
        // Builds row 0 afresh from the adapter instead of reading a laid-out child, so it reflects
        // the adapter's current data even before layout.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(id)).getText().toString();
    }

    @Test
    public void languageIsSetOnAppAndAntenna() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_lang);
        PSatMenuLangActivity lang = started(main, PSatMenuLangActivity.class);
        ListView rows = lang.findViewById(R.id.menu_lang_list);
        // Row 0 is Italiano; tapping it must set it-IT on both the antenna and the app's
        // localizer.
        assertEquals("Italiano", rowText(rows, R.id.lang_cell_txt));
        rows.performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> antenna.language.equals("it-IT")));
        assertEquals("it-IT", controller().getLocalizer().getCulture());
    }

    @Test
    public void infoShowsTheAntennaVersions() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_info);
        PSatMenuInfoActivity info = started(main, PSatMenuInfoActivity.class);
        ListView rows = info.findViewById(R.id.menu_info_versions_list);
        // The versions row joins the firmware and criteria versions the antenna reports.
        assertTrue(waitFor(() -> rowText(rows, R.id.vers_cell_subtxt).equals("ActivSat U: P2-U01-140 CR-IT0102")));
    }

    @Test
    public void olderSatelliteTableIsUploadedAndVerified() throws Exception {
        // An older criteria version on the antenna makes the version check offer the table upload.
        antenna.setCriteria("CRIT0101");
        open(() -> dialogMessage().startsWith("A new satellite table"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Writing and checking the table can take long, hence 40 s.
        assertTrue(dialogMessage(), BleStandIn.waitFor(() -> dialogMessage().equals("The satellite table was written and checked."), 40000));
        assertEquals("CRIT0102", antenna.criteriaVersion());
    }

    @Test
    public void offeredFirmwareIsProgrammedWithTheSatelliteTable() throws Exception {
        // Writing an older version text into the first flash block makes the antenna report older
        // firmware, so the check offers firmware.
        System.arraycopy("P2U00".getBytes(), 0, antenna.flash[0], 0, 5);
        antenna.setCriteria("CRIT0101");
        open(() -> dialogMessage().startsWith("New firmware"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming starts the programming screen; since the criteria is older as well, the table
        // is written in the same run.
        started(main, PSatProgrammingActivity.class);
        assertTrue(dialogMessage(), BleStandIn.waitFor(() -> dialogMessage().equals("Programming finished"), 40000));
        assertEquals("P2U01#0140", antenna.firmwareVersion());
        assertEquals("CRIT0102", antenna.criteriaVersion());
    }

    @Test
    public void updateDownloadsAndFlashesNewerFirmware() throws Exception {
        System.arraycopy("P2U00".getBytes(), 0, antenna.flash[0], 0, 5);
        open(() -> dialogMessage().startsWith("New firmware"));
        // Declining the firmware offer leads to a second dialog, closed with its neutral button,
        // after which the read session runs as usual.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(waitFor(this::readSessionDone));

        drawer(main, R.id.main_nav_view, R.id.nav_psat_update);
        PSatMenuUpdateActivity update = started(main, PSatMenuUpdateActivity.class);
        assertTrue(waitFor(() -> update.findViewById(R.id.btn_upd_firmware).isEnabled()));
        // The local value is the antenna's firmware; the server value adds the release date.
        assertEquals("P2-U00", ((TextView) update.findViewById(R.id.txt_upd_firmware_local_value)).getText().toString());
        assertEquals("P2-U01 (01/03/2024)", ((TextView) update.findViewById(R.id.txt_upd_firmware_server_value)).getText().toString());

        update.findViewById(R.id.btn_upd_firmware).performClick();
        assertTrue(dialogMessage(), BleStandIn.waitFor(() -> dialogMessage().equals("Programming finished"), 40000));
        assertEquals("P2U01#0140", antenna.firmwareVersion());
        // The antenna counts one boot end, so the flash ran as a single pass.
        assertEquals(1, antenna.bootEnds);
    }

    @Test
    public void updateScreenWritesAndChecksTheSatelliteTable() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_update);
        PSatMenuUpdateActivity update = started(main, PSatMenuUpdateActivity.class);
        // The force row appears only after the update screen has compared versions; ticking it
        // allows the write even though versions match.
        assertTrue(waitFor(() -> update.findViewById(R.id.lay_upd_crit_force).isShown()));
        update.findViewById(R.id.chk_upd_criteria_force).performClick();
        update.findViewById(R.id.btn_upd_criteria).performClick();
        assertTrue(dialogMessage(), BleStandIn.waitFor(() -> dialogMessage().equals("The satellite table was written and checked."), 40000));
    }

    @Test
    public void quickFlashTapSurvivesAFrameBeforeTheStart() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_update);
        PSatMenuUpdateActivity update = started(main, PSatMenuUpdateActivity.class);
        assertTrue(waitFor(() -> update.findViewById(R.id.lay_upd_fw_force).isShown()));
        update.findViewById(R.id.chk_upd_firmware_force).performClick();
        update.findViewById(R.id.btn_upd_firmware).performClick();
        // The antenna's frame reaches the updater while the main looper, which sends the start after 200 ms, stands still.
        antenna.popup("Check the cable", 3);
        // settle(0) delivers the popup frame, and the sleep gives it time to reach the updater
        // before the wait lets the looper run again.
        BleStandIn.settle(0);
        Thread.sleep(1000);
        assertTrue(dialogMessage(), BleStandIn.waitFor(() -> dialogMessage().equals("Programming finished"), 40000));
    }

    @Test
    public void adminLogsInAndOpensThePrivatePage() throws Exception {
        connect();
        drawer(main, R.id.main_nav_view, R.id.nav_psat_update);
        PSatMenuUpdateActivity update = started(main, PSatMenuUpdateActivity.class);
        update.onOpenAdminMenu(null);
        PSatAdminPageActivity admin = started(update, PSatAdminPageActivity.class);
        ((TextView) admin.findViewById(R.id.admin_username_edt)).setText(UpdateServer.ADMIN_USER);
        ((TextView) admin.findViewById(R.id.admin_password_edt)).setText(UpdateServer.ADMIN_PASSWORD);
        // The log count before login lets awaitLog wait for exactly the next entry.
        int logs = UpdateServer.get().logs().size();
        admin.onLoginClick(null);
        // A successful login shows as the admin screen starting another screen.
        assertTrue(waitFor(() -> shadowOf(admin).peekNextStartedActivity() != null));
        assertTrue(UpdateServer.get().awaitLog(logs + 1).contains("LOGIN-OK"));

        PSatPrivatePageActivity page = started(admin, PSatPrivatePageActivity.class);
        page.onFactoryResetClick(null);
        // Factory reset from the private page reaches the antenna once.
        assertTrue(waitFor(() -> antenna.factoryResets == 1));
    }

    @Test
    public void adjustScreenMovesTheAntenna() throws Exception {
        connect();
        // Built without an intent and outside the screen stack; it relies on the connection main
        // already made.
        PSatAntennaAdjustActivity adjust = Robolectric.buildActivity(PSatAntennaAdjustActivity.class).setup().get();
        ((android.widget.Spinner) adjust.findViewById(R.id.menu_aadj_step_spinner)).setSelection(0);
        // Gives the spinner's selection time to take effect before the buttons are pressed.
        BleStandIn.settle(100);
        adjust.findViewById(R.id.menu_aadj_up_btn).performClick();
        adjust.findViewById(R.id.menu_aadj_right_btn).performClick();
        adjust.findViewById(R.id.menu_aadj_stop_btn).performClick();
        // Step 0 moves by 1, as the recorded moves show; stop ends the sequence.
        assertTrue(waitFor(() -> antenna.moves.equals(Arrays.asList("up 1", "right 1", "stop"))));
        // 31 is the elevation after the single step up.
        assertEquals(31, antenna.elevation);
    }

    @Test
    public void debugScreenReadsAndWritesTheSerialNumber() throws Exception {
        connect();
        PSatMenuDebugActivity debug = Robolectric.buildActivity(PSatMenuDebugActivity.class).setup().get();
        TextView label = debug.findViewById(R.id.debug_barcode_txt);
        // The label shows the serial read from the antenna.
        assertTrue(label.getText().toString(), waitFor(() -> label.getText().toString().contains("PS00000001")));
        ((TextView) debug.findViewById(R.id.debug_barcode_edt)).setText("PS00000042");
        debug.onSendClick(null);
        // The new serial must be both on the antenna and read back into the label.
        assertTrue(waitFor(() -> antenna.serial.equals("PS00000042") && label.getText().toString().contains("PS00000042")));
    }
}
