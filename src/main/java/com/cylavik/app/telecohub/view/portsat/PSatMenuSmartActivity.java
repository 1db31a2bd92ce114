/*
 * Screen for viewing and changing an antenna device's automatic tracking setup: an on/off switch,
 * a configuration picked from a preference list, and four channels A to D that are only editable
 * for configuration id 99. onCreate loads the configuration list and registers the activity with
 * the controller, and onResume calls readSettings when a device is connected. readSettings asks
 * the manager to start auto tracking, and onSensorFound then copies the device's scan criteria
 * into selectedEntry and the four channel pairs before refreshing the pickers and display. Every
 * user choice goes through sendSettings, which writes the criteria back and starts auto tracking
 * again, so the same refresh follows.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.AppContext;
import app.psat.PSatController;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import app.antenna.AntennaDevice;
import satellitedata.TrackingStatus;
import satellitedata.IdLabel;
import satellitedata.IndexedSatellite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen that hides controls it cannot yet fill: everything stays disabled until onSensorFound has
 * supplied a selected entry.
 */
public class PSatMenuSmartActivity extends BaseActivity {

    // #############################################################################################
    // INSTANCE FIELDS/OPERATORS PRIVATE
    // #############################################################################################

    private ProgressDialog progressDialog;
    private TextView onOffText;
    private TextView listText;
    private TextView chAText;
    private TextView chBText;
    private TextView chCText;
    private TextView chDText;
    private EditText listEdit;
    private EditText chAEdit;
    private EditText chBEdit;
    private EditText chCEdit;
    private EditText chDEdit;
    private CheckBox onOffCheckBox;
    /**
     * Configuration entries for the current or last connected model; list position matches the row
     * index of the configuration dialog.
     */
    private List<IdLabel> smartList;
    /**
     * Two slots per channel: index 0 is the satellite name shown in the field, index 1 is the
     * orbit value sent to the device. The arrays are allocated in onSensorFound and are null
     * before it.
     */
    private String[] chAPair;
    private String[] chBPair;
    private String[] chCPair;
    private String[] chDPair;
    /**
     * Mirrors the controller's manual mode: set from it in onCreate and changed by the satellite
     * callbacks. onResume reads settings only when it is true.
     */
    private boolean connected;
    private AppContext app;
    private PSatController core;
    /**
     * Configuration matching the device's current angle, or the one just picked; null means
     * nothing is enabled by updateDisplay.
     */
    private IdLabel selectedEntry;

    /**
     * Resets every control to disabled; updateDisplay calls this first and then re-enables only
     * what the current selection allows.
     */
    private void updateViewBindings () {

        HubUtils.disableCheckBox(this, onOffCheckBox, onOffText);
        HubUtils.disableEditText(this, listEdit, listText);
        HubUtils.disableEditText(this, chAEdit, chAText);
        HubUtils.disableEditText(this, chBEdit, chBText);
        HubUtils.disableEditText(this, chCEdit, chCText);
        HubUtils.disableEditText(this, chDEdit, chDText);

    }

    /**
     * Rebuilds the four channel dialogs from the manager's satellite table, skipping satellites
     * whose access level is ACCESS_LEVEL_WRITE. lList and lSats are filled together, so a dialog
     * row index points at the same satellite in both. Each call replaces the click listeners,
     * which is why it runs again after every sensor callback.
     */
    private void setupChannelPickers () {

        final List<String> lList = new ArrayList<>();
        final List<IndexedSatellite> lSats = new ArrayList<>();

        for (final IndexedSatellite lItem : (List<IndexedSatellite>) core.getSatManager().getSatelliteTable().getSatellites()) if (lItem.getAccessLevel() != IndexedSatellite.ACCESS_LEVEL_WRITE) {
            // Each row reads as the display name, three tabs, then the satellite's username
            // formatted as an angle with its side, in parentheses.
            lList.add(String.format(Locale.ENGLISH, "%s\t\t\t(%s)", lItem.getDisplayName(), HubUtils.formatAngleWithSide(lItem.getUsername())));
            lSats.add(lItem);
        }

        final ArrayAdapter<String> chAAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_separator, lList);
        chAEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PSatMenuSmartActivity.this);

                builder.setAdapter(chAAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int winId) {
                        // winId is the chosen row, valid in lSats because both lists grew in step;
                        // only the orbit value is stored, and the shown name is refreshed later by
                        // onSensorFound.
                        chAPair[1] = lSats.get(winId).getUsername();
                        sendSettings();
                        dialogInterface.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        final ArrayAdapter<String> chBAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_separator, lList);
        chBEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PSatMenuSmartActivity.this);

                builder.setAdapter(chBAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int winId) {
                        chBPair[1] = lSats.get(winId).getUsername();
                        sendSettings();
                        dialogInterface.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        final ArrayAdapter<String> chCAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_separator, lList);
        chCEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PSatMenuSmartActivity.this);

                builder.setAdapter(chCAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int winId) {
                        chCPair[1] = lSats.get(winId).getUsername();
                        sendSettings();
                        dialogInterface.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        final ArrayAdapter<String> chDAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_separator, lList);
        chDEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PSatMenuSmartActivity.this);

                builder.setAdapter(chDAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int winId) {
                        chDPair[1] = lSats.get(winId).getUsername();
                        sendSettings();
                        dialogInterface.dismiss();
                    }
                });

                builder.create().show();
            }
        });

    }

    /**
     * Turns the list and channel fields into tap targets: input type TYPE_NULL plus non-focusable
     * stops the keyboard and caret, leaving only click listeners. Needs smartList and
     * onOffCheckBox to be set, so onCreate calls it after both.
     */
    private void initViews () {

        listEdit = (EditText) findViewById(R.id.menu_smart_list_edt);
        listEdit.setInputType(InputType.TYPE_NULL);
        chAEdit = (EditText) findViewById(R.id.menu_smart_cha_edt);
        chAEdit.setInputType(InputType.TYPE_NULL);
        chBEdit = (EditText) findViewById(R.id.menu_smart_chb_edt);
        chBEdit.setInputType(InputType.TYPE_NULL);
        chCEdit = (EditText) findViewById(R.id.menu_smart_chc_edt);
        chCEdit.setInputType(InputType.TYPE_NULL);
        chDEdit = (EditText) findViewById(R.id.menu_smart_chd_edt);
        chDEdit.setInputType(InputType.TYPE_NULL);
        listEdit.setFocusable(false);
        chAEdit.setFocusable(false);
        chBEdit.setFocusable(false);
        chCEdit.setFocusable(false);
        chDEdit.setFocusable(false);

        List<String> lList = new ArrayList<>();

        // Labels are localized once here, so a language change after this point is not reflected
        // in the dialog.
        for (IdLabel lItem : smartList)
            lList.add(core.getLocalizer().getString(lItem.getLabel()));

        final ArrayAdapter<String> lAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_separator, lList);
        // Toggling the switch sends the whole configuration, not just the flag, because
        // sendSettings always rebuilds the criteria from all fields.
        onOffCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSettings();
            }
        });

        listEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PSatMenuSmartActivity.this);

                builder.setAdapter(lAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int winId) {
                        // Row index maps directly into smartList because the adapter list was
                        // built from it in the same order.
                        selectedEntry = smartList.get(winId);
                        sendSettings();
                        dialogInterface.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        // The channel pickers are only built when the manager is idle. Otherwise they are built
        // later by onSensorFound, onSensorLost or onSensorError.
        if (!core.getSatManager().isSearching())
            setupChannelPickers();
    }

    /**
     * Shows the progress dialog on the main thread, then after 1000 ms starts auto tracking. The
     * dialog is not closed here; it is dismissed by later callbacks such as onSensorFound,
     * onSensorLost, onSensorError, onSatelliteUpdating or onSatelliteSaved.
     */
    private void readSettings () {

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setTitle(core.getLocalizer().getString("progress_diseqc"));
                progressDialog.setMessage(core.getLocalizer().getString("progress_diseqc_get"));
                progressDialog.show();
            }
        });

        // A Handler with no looper argument binds to the calling thread's looper, the main thread
        // when reached from onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    core.getSatManager().startAutoTrack();
                } catch (Exception e) {
                    Log.e("PSatMenuSmartActivity", e.getMessage(), e);
                }
            }
        }, 1000);

    }

    /**
     * Queues four steps in order: show the dialog with the "set" message, write the criteria,
     * switch the message to "get" after 500 ms, and start auto tracking after 1000 ms. An
     * exception while writing is only logged, and the later steps still run.
     */
    private void sendSettings () {

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setTitle(core.getLocalizer().getString("progress_diseqc"));
                progressDialog.setMessage(core.getLocalizer().getString("progress_diseqc_set"));
                progressDialog.show();
            }
        });

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The manager's current criteria object is edited and then handed back through
                    // sendScanCriteria, so fields not set here keep their device values.
                    TrackingStatus lSettings = core.getSatManager().getScanCriteria();
                    lSettings.setAngle(selectedEntry.getId());
                    lSettings.setActive(onOffCheckBox.isChecked());
                    // Only configuration 99 carries user-chosen channels; for any other id just
                    // the angle and active flag change and the orbit fields are left as read.
                    if (selectedEntry.getId() == 99) { // Manual Config Channels [ A | B | C | D ]
                        lSettings.setOrbitA(chAPair[1]);
                        lSettings.setOrbitB(chBPair[1]);
                        lSettings.setOrbitC(chCPair[1]);
                        lSettings.setOrbitD(chDPair[1]);
                    }
                    core.getSatManager().sendScanCriteria(lSettings);
                } catch (Exception e) {
                    Log.e("PSatMenuSmartActivity", e.getMessage(), e);
                }
            }
        });

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(core.getLocalizer().getString("progress_diseqc_get"));
            }
        }, 500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    core.getSatManager().startAutoTrack();
                } catch (Exception e) {
                    Log.e("PSatMenuSmartActivity", e.getMessage(), e);
                }
            }
        }, 1000);

    }

    /**
     * Sets enabled state and text from selectedEntry and the channel pairs. With no selection
     * everything stays disabled; with a selection the switch and list are enabled, and the
     * channels only for id 99.
     */
    private void updateDisplay () {

        updateViewBindings();

        if (selectedEntry != null) {

            HubUtils.enableCheckBox(this, onOffCheckBox, onOffText);
            HubUtils.enableEditText(this, listEdit, listText);

            if (selectedEntry.getId() == 99) {
                HubUtils.enableEditText(this, chAEdit, chAText);
                HubUtils.enableEditText(this, chBEdit, chBText);
                HubUtils.enableEditText(this, chCEdit, chCText);
                HubUtils.enableEditText(this, chDEdit, chDText);
            }

            // Texts are filled only when criteria exist. For example a channel pair whose name is
            // "X" shows as "X", three tabs, then the orbit value formatted by formatAngleWithSide.
            if (core.getSatManager().getScanCriteria() != null) {
                onOffCheckBox.setChecked(core.getSatManager().getScanCriteria().isActive());
                listEdit.setText(core.getLocalizer().getString(selectedEntry.getLabel()));
                chAEdit.setText(String.format(Locale.ENGLISH,"%s\t\t\t%s", chAPair[0], HubUtils.formatAngleWithSide(chAPair[1])));
                chBEdit.setText(String.format(Locale.ENGLISH,"%s\t\t\t%s", chBPair[0], HubUtils.formatAngleWithSide(chBPair[1])));
                chCEdit.setText(String.format(Locale.ENGLISH,"%s\t\t\t%s", chCPair[0], HubUtils.formatAngleWithSide(chCPair[1])));
                chDEdit.setText(String.format(Locale.ENGLISH,"%s\t\t\t%s", chDPair[0], HubUtils.formatAngleWithSide(chDPair[1])));
            }

        }
    }

    /**
     * Closes any progress dialog, then rebuilds pickers and display from whatever state was last
     * stored, since no new criteria arrived.
     */
    @Override
    protected void onSensorLost () {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        setupChannelPickers();
        updateDisplay();
    }

    @Override
    protected void onSensorError () {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        setupChannelPickers();
        updateDisplay();
    }

    /**
     * Joins the list entries with a newline after each one and shows them under the "error" title.
     * Every entry is cast to String. An empty list gives an empty message.
     */
    @Override
    protected void onSatelliteList (List pSatList) {

        String lMsg = "";

        for (Object lObj : pSatList) {
            lMsg += (String) lObj + "\n";
        }

        HubUtils.showInfoDialog(
                app.getStrings().getStringForCulture("error", core.getLocalizer().getCulture()),
                lMsg,
                app.getStrings().getStringForCulture("close", core.getLocalizer().getCulture()),
                this
        );

    }

    /**
     * Treats the device as gone: leaves manual mode, turns the service off, closes the progress
     * dialog and disables all controls.
     */
    @Override
    protected void onSatelliteUpdating () {

        connected = false;
        core.setManualMode(false);
        core.setServiceActive(false);

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        updateViewBindings();
    }

    /**
     * Only stops the controller's BLE timer; no display change happens here.
     */
    @Override
    protected void onSatelliteReady () {
        core.stopBleTimer();
    }

    /**
     * Marks the screen connected and enters manual mode, then shows the peripheral name followed
     * by the connected message. The name is read from readCurrentPeripheral at that moment.
     */
    @Override
    protected void onSatelliteRemoved () {

        connected = true;
        core.setManualMode(true);

        HubUtils.showToast(
                core.readCurrentPeripheral().getName() + app.getStrings().getStringForCulture("msg_device_connected", core.getLocalizer().getCulture()),
                this, Toast.LENGTH_LONG
        );

    }

    /**
     * Leaves manual mode without turning the service off, unlike onSatelliteUpdating, then reports
     * the disconnection and disables the controls.
     */
    @Override
    protected void onSatelliteSaved () {

        connected = false;
        core.setManualMode(false);

        String lMsg = app.getStrings().getStringForCulture("msg_device_disconnected", core.getLocalizer().getCulture());

        // This message is also used as a suffix after a device name. With no name in front, a
        // leading ": " is dropped; any later ": " stays in the text.
        lMsg = (lMsg.startsWith(": ")) ? lMsg.substring(2) : lMsg;

        HubUtils.showToast(lMsg, this, Toast.LENGTH_LONG);

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        updateViewBindings();
    }

    /**
     * Shows the popup text for the duration carried by the message itself.
     */
    @Override
    protected void onInfoReceived (PopupMessage pMessage) {
        HubUtils.showTimedAlert(
                app.getStrings().getStringForCulture("msg_generic_popup_title", core.getLocalizer().getCulture()),
                pMessage.getMessage(),
                pMessage.getDuration(),
                this
        );
    }

    /**
     * While the progress dialog is visible the back key does nothing, so the screen cannot close
     * in the middle of a read or write; otherwise it finishes directly without calling the
     * superclass.
     */
    @Override
    public void onBackPressed () {
        if (!progressDialog.isShowing())
            finish();
    }

    /**
     * Setup order matters: smartList and the check box must exist before initViews, and the
     * progress dialog must exist before any callback that touches it. Listener registration is the
     * last step.
     */
    @Override
    protected void onCreate (Bundle pSavedInstanceState) {

        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.activity_psat_menu_smart);

        app = (AppContext) AppContext.getControllerProvider().getController();
        core = app.getPortSatController();

        // Starting state comes from the controller's manual mode, not from a fresh device query.
        connected = core.isManualMode();

        if (connected) {
            @SuppressWarnings("ConstantConditions")
            LocalizedLabel lPeripheral = core.readCurrentPeripheral();
            // When connected, the list is keyed by the current peripheral's unit priority;
            // otherwise by the last model recorded in preferences.
            smartList = core.getPreferences().getDiseqCommands(lPeripheral.getUnit().getPriority());
        }
        else {
            smartList = core.getPreferences().getDiseqCommands(core.getPreferences().getLastModelConnected());
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_smart_drawer_layout);
        // Locked closed so a swipe cannot open the drawer; onMenuClick is the only opener.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_smart_nav_view);
        navigationView.setNavigationItemSelectedListener(core.attachDrawer(this, drawer));

        // Instantiate & configure progress dialog object
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user; only the code paths above close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Clear support member objects
        selectedEntry = null;
        // The channel pairs stay null until onSensorFound allocates them.
        chAPair = null;
        chBPair = null;
        chCPair = null;
        chDPair = null;

        // Instantiate view objects
        TextView titleText = (TextView) findViewById(R.id.menu_smart_title);
        onOffText = (TextView) findViewById(R.id.menu_smart_onoff_txt);
        onOffCheckBox = (CheckBox) findViewById(R.id.menu_smart_onoff_chk);
        listText = (TextView) findViewById(R.id.menu_smart_list_txt);
        chAText = (TextView) findViewById(R.id.menu_smart_cha_txt);
        chBText = (TextView) findViewById(R.id.menu_smart_chb_txt);
        chCText = (TextView) findViewById(R.id.menu_smart_chc_txt);
        chDText = (TextView) findViewById(R.id.menu_smart_chd_txt);

        // Setup general view objects
        titleText.setText(core.getLocalizer().getString("txt_menu_smart_title"));
        onOffText.setText(core.getLocalizer().getString("txt_menu_smart_auto_onoff"));
        listText.setText(core.getLocalizer().getString("txt_menu_smart_config"));
        chAText.setText(core.getLocalizer().getString("txt_menu_smart_ch_a"));
        chBText.setText(core.getLocalizer().getString("txt_menu_smart_ch_b"));
        chCText.setText(core.getLocalizer().getString("txt_menu_smart_ch_c"));
        chDText.setText(core.getLocalizer().getString("txt_menu_smart_ch_d"));

        // General initializations
        this.initViews();
        // Registration comes last so callbacks cannot arrive before every view field is assigned.
        core.attachActivity(this);
        core.setListener(satellitePoster);
        core.setCallback(sensorPoster);

    }

    /**
     * Ignored while the progress dialog is visible. Otherwise it opens the drawer and sets every
     * menu title again from the current localizer, so a language change shows the next time it
     * opens; the debug entry is always hidden.
     */
    public void onMenuClick (View pView) {

        if (!progressDialog.isShowing()) {

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_smart_drawer_layout);
            drawer.openDrawer(GravityCompat.START);

            NavigationView navigationView = (NavigationView) findViewById(R.id.menu_smart_nav_view);
            Menu navMenu = navigationView.getMenu();

            LocalizedStringParser lStrings = core.getLocalizer();
            navMenu.findItem(R.id.nav_psat_close).setTitle(lStrings.getString("menu_main"));
            navMenu.findItem(R.id.nav_psat_sat_list).setTitle(lStrings.getString("menu_sat_list"));
            navMenu.findItem(R.id.nav_psat_smart).setTitle(lStrings.getString("menu_smart"));
            navMenu.findItem(R.id.nav_psat_list).setTitle(lStrings.getString("menu_psat_list"));
            navMenu.findItem(R.id.nav_psat_lang).setTitle(lStrings.getString("menu_lang"));
            navMenu.findItem(R.id.nav_psat_update).setTitle(lStrings.getString("menu_update"));
            navMenu.findItem(R.id.nav_psat_info).setTitle(lStrings.getString("menu_info"));

            MenuItem logMenuItem = navMenu.findItem(R.id.nav_psat_debug);
            logMenuItem.setTitle(lStrings.getString("menu_debug"));
            logMenuItem.setVisible(false);

        }

    }

    /**
     * When connected, settings are read again on every resume so the screen follows changes made
     * elsewhere; otherwise the controls are disabled.
     */
    @Override
    protected void onResume () {
        super.onResume();
        if (connected)
            this.readSettings();
        else
            updateViewBindings();
    }

    @Override
    protected void onSensorFound () {

        // The dialog closes only once the manager has stopped searching; while a search is still
        // running it stays up for a later callback.
        if (!core.getSatManager().isSearching() && progressDialog.isShowing())
            progressDialog.dismiss();

        // Fresh arrays each time, so values picked earlier but never confirmed by the device are
        // dropped.
        selectedEntry = null;
        chAPair = new String[2];
        chBPair = new String[2];
        chCPair = new String[2];
        chDPair = new String[2];

        @SuppressWarnings("ConstantConditions")
        LocalizedLabel lPeripheral = core.readCurrentPeripheral();
        AntennaDevice lSatManager = core.getSatManager();
        // The displayed configuration is the one matching the device's current angle for this unit
        // priority, not the last one the user picked.
        selectedEntry = core.getPreferences().getDiseqCommand(lSatManager.getScanCriteria().getAngle(), lPeripheral.getUnit().getPriority());
        // The true argument is passed to getSatelliteName for every channel name; slot 1 below
        // keeps the raw orbit value that sendSettings sends back.
        chAPair[0] = lSatManager.getSatelliteTable().getSatelliteName(lSatManager.getScanCriteria().getOrbitA(), true);
        chBPair[0] = lSatManager.getSatelliteTable().getSatelliteName(lSatManager.getScanCriteria().getOrbitB(), true);
        chCPair[0] = lSatManager.getSatelliteTable().getSatelliteName(lSatManager.getScanCriteria().getOrbitC(), true);
        chDPair[0] = lSatManager.getSatelliteTable().getSatelliteName(lSatManager.getScanCriteria().getOrbitD(), true);

        chAPair[1] = lSatManager.getScanCriteria().getOrbitA();
        chBPair[1] = lSatManager.getScanCriteria().getOrbitB();
        chCPair[1] = lSatManager.getScanCriteria().getOrbitC();
        chDPair[1] = lSatManager.getScanCriteria().getOrbitD();

        // Pickers are rebuilt before the display refresh so the channel dialogs use the current
        // satellite table.
        setupChannelPickers();
        updateDisplay();

    }

}
