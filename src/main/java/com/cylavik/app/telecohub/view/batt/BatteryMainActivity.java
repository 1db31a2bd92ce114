/*
 * Drives a battery screen made of a two-tile expandable list, a notification switch with a
 * threshold spinner, swipe-to-refresh and a progress dialog that cannot be cancelled. It reacts to
 * connection callbacks from a shared BatteryController through the overridden onSatellite hooks. A
 * Timer sends a status request every 7 s. In its retrying form it calls syncStatus instead
 * whenever deviceConnected is false, and onPause leaves that form running when notifications are
 * on, so onRefreshRequested can pass battery states to the BatteryLevelMonitor while the screen is
 * paused. syncStatus either restarts a suspended connection under a 10 s timeout check or starts a
 * scan, which needs location services (request code 11) and fine-location permission (request code
 * 10). The resumed flag decides whether an event opens UI or only updates state.
 */
package com.cylavik.app.telecohub.view.batt;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.LocalizedLabel;
import app.lannevex.ModeSelector;
import battery.BatteryController;
import battery.BatteryLevelMonitor;
import battery.BatteryNotifier;
import androidx.core.app.ActivityCompat;
import messaging.ChannelException;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryMainActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        DrawerLayout.DrawerListener, AdapterView.OnItemSelectedListener {

    /**
     * True from onCreate or onResume until onPause. Scans, toasts and prompts check it before
     * showing anything.
     */
    private boolean resumed;
    private boolean drawerOpen;
    /**
     * Set by syncStatus and cleared by onSatelliteCleared, onSatelliteRefreshed or onResume. While
     * it is set, onMenuClick does not open the drawer.
     */
    private boolean statusPending;
    /**
     * Copies the controller's isSuspended flag, read in onCreate and onResume and written
     * alongside setSuspended. StatusRequestTask reads it on the timer thread to choose between
     * syncStatus and a plain status request.
     */
    private boolean deviceConnected;
    /**
     * Starts true and turns false only when the Bluetooth enable request (code 10) returns
     * cancelled. After that, onResume stops asking.
     */
    private boolean bluetoothEnablePrompt;

    /**
     * Non-null exactly while a poll timer is scheduled. Both schedule methods treat null as
     * meaning no poll is running.
     */
    private Timer pollTimer;
    /**
     * Created in onCreate so cancelTimeoutTimer always has a Timer to cancel. scheduleTimeoutCheck
     * swaps in a fresh Timer, because a cancelled Timer rejects new tasks.
     */
    private Timer timeoutTimer;

    private ExpandableListView tileList;

    /**
     * Index 0 is the Header tile and index 1 the Battery tile. Several methods read tiles.get(1)
     * directly, so this order must be kept.
     */
    private List tiles;

    private CheckBox notificationSwitch;

    private TextView notificationLabel;
    private Spinner thresholdSpinner;

    private ArrayAdapter thresholdAdapter;

    private SwipeRefreshLayout swipeRefresh;

    private BatteryTreeAdapter tileAdapter;

    private ProgressDialog progressDialog;

    private AppContext app;
    private BatteryController batteryController;
    /**
     * Receives transport states from onRefreshRequested only while the screen is not resumed. It
     * is rebuilt whenever a new threshold is chosen.
     */
    private BatteryLevelMonitor thresholdNotifier;

    /**
     * Builds the tile list and loads the notification switch and threshold spinner from the data
     * controller's stored settings.
     */
    private void setupNotificationViews() {

        tiles = new ArrayList();

        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Header));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Battery));

        ((ModeSelector) tiles.get(1)).activate();

        this.notificationLabel.setText(this.batteryController.getLocalizer().getString("txt_batt_notification"));

        this.thresholdAdapter = ArrayAdapter.createFromResource(BatteryMainActivity.this, R.array.batt_notification_threshold_array,
                R.layout.batt_notify_ths_spinner_item);

        this.thresholdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.thresholdSpinner.setAdapter(this.thresholdAdapter);
        this.thresholdSpinner.setOnItemSelectedListener(this);

        // The spinner can only be edited while notifications are on. onNotificationSwitchChanged
        // keeps the two in step after this.
        if(this.batteryController.getDataController().isNotifyEnabled()) {

            this.thresholdSpinner.setEnabled(true);
            this.notificationSwitch.setChecked(true);
        }
        else {

            this.thresholdSpinner.setEnabled(false);
            this.notificationSwitch.setChecked(false);
        }

        try {

            int threshold = this.batteryController.getDataController().getNotifyValue();

            // Maps the stored threshold to a spinner index in steps of ten: 10 gives index 0 and
            // 30 gives index 2. Any exception here is only logged, and the spinner keeps its
            // default selection.
            this.thresholdSpinner.setSelection((threshold / 10) - 1);
        }
        catch (Exception e) {

            Log.e("BatteryMainActivity", e.getMessage(), e);
        }
    }

    /**
     * Stops the poll timer, stops the battery session through AppContext, and returns RESULT_OK
     * before finishing.
     */
    private void finishWithDisconnect() {

        stopPolling();
        cancelPollTimer();

        this.app.stopBattery();

        setResult(RESULT_OK);
        finish();
    }

    private void finishOnUiThread() {

        runOnUiThread(this::finishWithDisconnect);
    }

    /**
     * Shows the location-denied error in the controller's culture and closes any progress dialog.
     * It is reached only from paths where no scan follows.
     */
    private void showErrorDialog() {

        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", this.batteryController.getLocalizer().getCulture()),
                app.getStrings().getStringForCulture("err_location_denied", this.batteryController.getLocalizer().getCulture()),
                app.getStrings().getStringForCulture("close", this.batteryController.getLocalizer().getCulture()), BatteryMainActivity.this);

        if(this.progressDialog.isShowing()){

            this.progressDialog.dismiss();
        }
    }

    private void showErrorDialogOnUiThread() {

        runOnUiThread(this::showErrorDialog);
    }

    /**
     * Called from swipe-to-refresh and, posted to the UI thread, from the retrying poll task. When
     * suspended, it drops and restarts the connection under a 10 s timeout check; otherwise it
     * starts a scan. Either way a status sync is marked pending.
     */
    private void syncStatus() {

        boolean isSuspended = this.batteryController.isSuspended();

        // Marked before either branch, so the menu stays blocked until a clearing callback
        // arrives.
        this.statusPending = true;

        // Suspended case: the transport is dropped, the device is marked disconnected, the
        // suspended flag is cleared and the controller restarts after its delay. If
        // onSatelliteCleared does not cancel the check within 10 s, the timeout task reports
        // failure.
        if(isSuspended) {

            stopPolling();

            this.batteryController.resetTransport();

            this.tileAdapter.refreshOnUiThread();

            this.deviceConnected = false;

            this.batteryController.setSuspended(false);
            this.batteryController.restartAfterDelay();

            scheduleTimeoutCheck();
        }
        else {

            // Not suspended: the swipe spinner stops at once and the scan takes over, showing its
            // own progress dialog when resumed.
            swipeRefresh.setRefreshing(false);
            startScan();
        }
    }

    /**
     * Sends one status request over the transport. A ChannelException is logged and any other
     * exception is dropped, so a failed request does not leave this method.
     */
    private void pollStatus(){

        try {

            this.batteryController.getTransport().requestStatus();
        }
        catch(ChannelException ex) {

            Log.e("BatteryMainActivity", ex.getMessage(), ex);
        }
        catch(Exception ex) {}
    }

    /**
     * Starts a timer whose first run is after delay ms and then every 7 s, in retrying mode. It
     * does nothing if a poll timer already exists, so a caller that needs a different mode must
     * cancel first.
     */
    private void scheduleRetryingPoll(int delay){

        if(this.pollTimer == null) {

            this.pollTimer = new Timer();
            this.pollTimer.schedule(new StatusRequestTask(true), delay, 7000);
        }
    }

    /**
     * Same schedule as scheduleRetryingPoll, but the task only sends status requests and never
     * calls syncStatus. It also does nothing while a timer exists.
     */
    private void schedulePoll(int delay){

        if(this.pollTimer == null) {

            this.pollTimer = new Timer();
            this.pollTimer.schedule(new StatusRequestTask(false), delay, 7000);
        }
    }

    /**
     * Cancels the poll timer and clears the field. With no timer it does nothing.
     */
    private void cancelPollTimer() {

        if(this.pollTimer != null) {

            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }

    private void stopPolling() {

        if(this.pollTimer != null) {

            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }

    /**
     * Arms a single 10 s check that replaces any earlier one. If it is not cancelled in time, the
     * task stops the swipe spinner, marks the device disconnected, clears the suspended flag,
     * refreshes the tiles and, when resumed, toasts a timeout.
     */
    private void scheduleTimeoutCheck() {

        cancelTimeoutTimer();

        this.timeoutTimer = new Timer();

        this.timeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // The task runs on the timer thread, so changes to views are posted to the UI
                // thread.
                runOnUiThread(() -> swipeRefresh.setRefreshing(false));

                deviceConnected = false;

                batteryController.setSuspended(deviceConnected);

                tileAdapter.refreshOnUiThread();

                if(resumed) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            HubUtils.showToast(app.getStrings().getStringForCulture("bt_connect_timeout", batteryController.getLocalizer().getCulture()),
                                    BatteryMainActivity.this, Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }, 10000);
    }

    /**
     * Cancels the current timeout timer. The field keeps the cancelled Timer until
     * scheduleTimeoutCheck replaces it.
     */
    private void cancelTimeoutTimer() {

        this.timeoutTimer.cancel();
    }

    /**
     * With location on and fine-location granted, it calls detachListView. Otherwise it requests
     * the permission (code 10) or opens location settings (code 11). The dialog and both prompts
     * appear only while resumed, so a paused screen gets neither, and the scan goes ahead only if
     * location and permission are already in place.
     */
    private void startScan() {

        if(this.resumed) {

            if(!this.progressDialog.isShowing()) {

                this.progressDialog.setMessage(batteryController.getLocalizer().getString("progress_bt_scanning"));

                this.progressDialog.show();
            }
        }

        if(HubUtils.isLocationEnabled(this)) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if(this.resumed) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                }
            }
            else {

                this.batteryController.detachListView();
            }
        }
        else {

            if(this.resumed) {

                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 11);
            }
        }
    }

    /**
     * While paused with notifications on, passes the transport state to the threshold monitor;
     * this is how background polls reach notifications. It then closes any progress dialog and
     * redraws the tiles if the Battery tile is active.
     */
    @Override
    protected void onRefreshRequested() {

        if(!this.resumed) {

            if(this.batteryController.getDataController().isNotifyEnabled()) {

                this.thresholdNotifier.onLevelChanged(this.batteryController.getTransport().getState());
            }
        }

        if((this.progressDialog != null) && this.progressDialog.isShowing()) {

            this.progressDialog.dismiss();
        }

        if(((ModeSelector) tiles.get(1)).isActive()) {

            this.tileAdapter.refreshOnUiThread();
        }
    }

    /**
     * Clears the pending sync and the 10 s timeout and sends one status request at once. Polling
     * then starts 500 ms later, every 7 s, in retrying mode when paused so a later drop leads to
     * syncStatus. A poll timer that already exists is kept as it is.
     */
    @Override
    protected void onSatelliteCleared() {

        this.statusPending = false;

        if(this.progressDialog.isShowing()) {

            this.progressDialog.dismiss();
        }

        cancelTimeoutTimer();

        pollStatus();

        if(this.resumed) {

            schedulePoll(500);
        }
        else {

            scheduleRetryingPoll(500);
        }
    }

    /**
     * Closes the progress dialog and the swipe spinner. Only while resumed, it shows the strings
     * one per line under the error title; for example, A and B give A, newline, B, newline.
     */
    @Override
    protected void onSatelliteList(List strings) {

        if(this.progressDialog.isShowing()) {

            this.progressDialog.dismiss();
        }

        this.swipeRefresh.setRefreshing(false);

        if(this.resumed) {

            String satelliteList = "";

            for(Object satellite : strings) {

                satelliteList += ((String) satellite) + "\n";
            }

            HubUtils.showInfoDialog(this.app.getStrings().getStringForCulture("error", this.batteryController.getLocalizer().getCulture()),
                    satelliteList, this.app.getStrings().getStringForCulture("close", this.batteryController.getLocalizer().getCulture()), BatteryMainActivity.this);
        }
    }

    /**
     * Stops polling and disables swipe-to-refresh so no sync can start, then resets the transport,
     * refreshes the tiles and marks the device disconnected. onSatelliteReady turns swipe back on.
     */
    @Override
    protected void onSatelliteUpdating() {

        if(this.progressDialog.isShowing()) {

            this.progressDialog.dismiss();
        }

        stopPolling();
        cancelPollTimer();

        if(this.resumed) {


            HubUtils.showToast(this.app.getStrings().getStringForCulture("msg_ble_off", this.batteryController.getLocalizer().getCulture()),
                    this, Toast.LENGTH_LONG);
        }

        this.swipeRefresh.setEnabled(false);

        this.batteryController.resetTransport();

        this.tileAdapter.refreshOnUiThread();

        this.deviceConnected = false;

        this.batteryController.setSuspended(false);

        this.swipeRefresh.setRefreshing(false);
    }

    /**
     * Re-enables swipe and resets the transport. When resumed with no dialog up it starts a scan.
     * When paused it starts a retrying poll after 100 ms, whose first run calls syncStatus if the
     * device is still disconnected.
     */
    @Override
    public void onSatelliteReady() {

        this.swipeRefresh.setEnabled(true);

        this.batteryController.resetTransport();

        this.tileAdapter.refreshOnUiThread();

        if(this.resumed) {

            if(!this.progressDialog.isShowing()) {

                startScan();
            }
        }
        else{

            scheduleRetryingPoll(100);
        }
    }

    @Override
    protected void onSatelliteRemoved() {

        this.swipeRefresh.setEnabled(true);
        this.swipeRefresh.setRefreshing(false);

        // Marks the device connected and the controller suspended together, which is the state
        // onResume checks to reuse the session.
        this.deviceConnected = true;

        this.batteryController.setSuspended(this.deviceConnected);

        if(this.resumed) {

            LocalizedLabel device = this.batteryController.getCurrentBattery();

            // With no current battery the toast text is empty. Otherwise it is the battery's
            // localized name followed by the connected message.
            String deviceName = (device == null) ? "" : (device.getLocalizedName() +
                    this.app.getStrings().getStringForCulture("msg_device_connected", this.batteryController.getLocalizer().getCulture()));

            HubUtils.showToast(deviceName, this, Toast.LENGTH_LONG);
        }

        this.batteryController.resetTransport();

        this.tileAdapter.refreshOnUiThread();
    }

    /**
     * Only changes the progress text to the label name, a colon and the connecting message. It
     * never shows the dialog.
     */
    @Override
    protected void onSatelliteInfo(LocalizedLabel label) {

        if(this.resumed) {

            this.progressDialog.setMessage(label.getLocalizedName() + ": " + this.app.getStrings()
                    .getStringForCulture("progress_bt_connecting", this.batteryController.getLocalizer().getCulture()));
        }
    }

    /**
     * Toasts the disconnect message when resumed, stops polling, marks the device disconnected and
     * resets the transport. It then rescans if resumed, canResume is true and no dialog is up; if
     * paused, it starts a retrying poll after 100 ms.
     */
    @Override
    protected void onSatelliteSaved() {

        if(this.resumed) {

            String deviceName = this.app.getStrings().getStringForCulture("msg_device_disconnected", this.batteryController.getLocalizer().getCulture());

            // Only the leading ": " is dropped: a value starting with ": " loses only that prefix;
            // any later ": " stays.
            if(deviceName.startsWith(": ")) {

                deviceName = deviceName.substring(2);
            }

            HubUtils.showToast(deviceName, this, Toast.LENGTH_LONG);
        }

        stopPolling();
        cancelPollTimer();

        this.deviceConnected = false;

        this.batteryController.setSuspended(false);

        this.batteryController.resetTransport();

        this.tileAdapter.refreshOnUiThread();

        if(this.resumed) {

            if(this.batteryController.canResume()) {

                if(!this.progressDialog.isShowing()) {

                    startScan();
                }
            }
        }
        else{

            scheduleRetryingPoll(100);
        }
    }

    /**
     * Ends a sync: stops the swipe spinner, closes the progress dialog and clears statusPending so
     * the menu can open again.
     */
    @Override
    protected void onSatelliteRefreshed() {

        this.swipeRefresh.setRefreshing(false);

        if(this.progressDialog.isShowing()) {

            this.progressDialog.dismiss();
        }

        if(this.statusPending) {

            this.statusPending = false;
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Here code 10 is the Bluetooth enable request from onResume. Cancelling it turns off
        // further prompts; the permission request with the same code comes back through
        // onRequestPermissionsResult instead.
        if(requestCode == 10) {

            if(resultCode == RESULT_CANCELED) {

                bluetoothEnablePrompt = false;
            }
        }
        // Code 11 returns from the location settings screen: the scan goes on as in startScan, or,
        // with location still off, the denial dialog (which dismisses the progress) follows in 2 s.
        else if(requestCode == 11) {

            if(HubUtils.isLocationEnabled(this)) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                }
                else {

                    this.batteryController.detachListView();
                }
            }
            else {

                new Handler().postDelayed(this::showErrorDialogOnUiThread, 2000);
            }
        }
    }

    /**
     * Shows a disconnecting progress dialog and finishes 250 ms later through
     * finishWithDisconnect. The back press is not passed to super.
     */
    @Override
    public void onBackPressed() {

        int delay = 250; // milliseconds

        if(!this.progressDialog.isShowing()) {

            this.progressDialog.setMessage(app.getStrings().getStringForCulture("progress_bt_disconnecting", this.batteryController.getLocalizer().getCulture()));

            this.progressDialog.show();
        }

        new Handler().postDelayed(this::finishOnUiThread, delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batt_main);

        // resumed starts true, so callbacks that arrive before onResume can already show UI.
        this.resumed = true;

        this.app = (AppContext) AppContext.getControllerProvider().getController();

        this.batteryController = this.app.getBatteryController();

        // The monitor starts with the stored threshold; onItemSelected replaces it on a change.
        this.thresholdNotifier = new BatteryLevelMonitor(this.batteryController.getLocalizer(),
                new BatteryNotifier(this, this.batteryController.getLocalizer()),this. batteryController.getDataController().getNotifyValue());

        // Starts from the controller's suspended flag; onResume reads it again.
        this.deviceConnected = this.batteryController.isSuspended();

        this.notificationLabel = (TextView) findViewById(R.id.main_notification_label);
        this.thresholdSpinner = (Spinner) findViewById(R.id.main_notification_threshold_spin);
        this.notificationSwitch = (CheckBox) findViewById(R.id.main_notification_chk);

        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.main_swipe_refresh);

        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                syncStatus();
            }
        });

        // Created here so the first cancelTimeoutTimer, from onSatelliteCleared, onDestroy or
        // scheduleTimeoutCheck, has a Timer to cancel.
        this.timeoutTimer = new Timer();

        this.bluetoothEnablePrompt = true;

        this.progressDialog = new ProgressDialog(BatteryMainActivity.this);

        // The user cannot dismiss the dialog; only the code paths in this class close it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Must run before the BatteryTreeAdapter is built below, because it creates the tiles list
        // the adapter receives.
        setupNotificationViews();

        this.tileList = (ExpandableListView) findViewById(R.id.main_tile_list);

        this.tileList.setOnGroupClickListener(BatteryMainActivity.this);
        this.tileList.setOnGroupExpandListener(BatteryMainActivity.this);
        this.tileList.setOnGroupCollapseListener(BatteryMainActivity.this);

        this.tileAdapter = new BatteryTreeAdapter(BatteryMainActivity.this, tiles);

        tileList.setAdapter(this.tileAdapter);

        tileList.smoothScrollToPosition(0);
    }

    /**
     * Stops both timers and the dialog, calls requestData, then unregisters the callback, listener
     * and activity from the shared controller, undoing what onResume registered.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        stopPolling();
        cancelPollTimer();
        cancelTimeoutTimer();

        if(this.progressDialog.isShowing()) {

            this.progressDialog.dismiss();
        }

        this.batteryController.requestData();
        this.batteryController.clearCallback();
        this.batteryController.clearListener();
        this.batteryController.setActivity(null);
    }

    @Override
    protected void onPause() {

        // Any running poll is stopped. If the controller is not closed and notifications are on, a
        // retrying poll restarts after 2 s so battery states keep reaching the monitor while
        // paused.
        stopPolling();

        if(!this.batteryController.isClosed()) {

            try {

                if(this.batteryController.getDataController().isNotifyEnabled()) {

                    scheduleRetryingPoll(2000);
                }
            }
            catch (Exception e) {

                Log.e("BatteryMainActivity", e.getMessage(), e);
            }
        }

        getIntent().setData(null);

        super.onPause();

        // resumed goes false only after super.onPause, so callbacks from then on take the paths
        // meant for a paused screen.
        this.resumed = false;
    }

    /**
     * Code 10 is the fine-location request. A grant continues with detachListView. A denial, or an
     * empty result when the request was interrupted, shows the error dialog after 2 s.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == 10) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                this.batteryController.detachListView();
            }
            else {

                new Handler().postDelayed(this::showErrorDialogOnUiThread, 2000);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        this.drawerOpen = false;
        this.statusPending = false;

        this.resumed = true;

        // Registers this screen and its posters with the shared controller; onDestroy removes
        // them.
        this.batteryController.setActivity(this);
        this.batteryController.setListener(this.satellitePoster);
        this.batteryController.setCallback(this.refreshPoster);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Removing first keeps repeated resumes from adding the same drawer listener twice.
        drawer.removeDrawerListener(BatteryMainActivity.this);
        drawer.addDrawerListener(BatteryMainActivity.this);

        NavigationView navigationView = findViewById(R.id.main_nav_view);
        navigationView.setNavigationItemSelectedListener(this.batteryController.setupDrawer(this, drawer));

        // Swipe stays off until the device is ready, unless the reuse branch below or
        // onSatelliteReady turns it on.
        if(!this.batteryController.isDeviceReady()) {

            this.swipeRefresh.setEnabled(false);
        }

        this.deviceConnected = this.batteryController.isSuspended();

        // Suspended with no pending battery: the session is reused and, with the Battery tile
        // active, a plain poll replaces any retrying timer left by onPause. The cancel is needed
        // because schedulePoll does nothing while a timer exists. With a pending battery, the old
        // connection is stopped and the selected one is connected under the progress dialog.
        if(this.deviceConnected) {

            if(this.batteryController.hasNoPendingBattery()) {

                this.swipeRefresh.setEnabled(true);

                this.tileAdapter.refreshOnUiThread();

                for (Object tile : tiles) {

                    if(((ModeSelector) tile).isActive()) {

                        switch(((ModeSelector) tile).getMode()){

                            case Battery:

                                cancelPollTimer();
                                schedulePoll(2000);
                                break;
                        }
                    }
                }
            }
            else{

                this.batteryController.setSuspended(false);
                this.batteryController.stopConnection(false);

                if(!this.progressDialog.isShowing()) {

                    this.progressDialog.show();
                }

                this.batteryController.connectSelected();

                this.batteryController.resetTransport();
            }
        }
        else {

            // Not suspended and no dialog up: without a BLE manager an error is shown. A pending
            // battery is connected. Otherwise a ready device is scanned, and a device that is not
            // ready gets the Bluetooth enable request (code 10) unless the user cancelled it
            // before; if the Bluetooth permission is missing, the screen is left instead.
            if(!this.progressDialog.isShowing()) {

                if(this.batteryController.hasBleManager()) {

                    if(this.batteryController.hasNoPendingBattery()) {

                        if(this.batteryController.isDeviceReady()) {

                            startScan();
                        }
                        else {

                            if(this.bluetoothEnablePrompt) {

                                if(HubUtils.hasBluetoothPermission(this)) {

                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                                    startActivityForResult(enableBtIntent, 10);
                                }
                                else {

                                    onBackPressed();
                                }
                            }
                        }
                    }
                    else {

                        this.progressDialog.show();

                        this.batteryController.connectSelected();
                    }
                }
                else {

                    this.progressDialog.dismiss();

                    HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", this.batteryController.getLocalizer().getCulture()),
                            app.getStrings().getStringForCulture("err_ble_not_supported", this.batteryController.getLocalizer().getCulture()),
                            app.getStrings().getStringForCulture("close", this.batteryController.getLocalizer().getCulture()), BatteryMainActivity.this);
                }
            }

            this.batteryController.resetTransport();

            this.tileAdapter.refreshOnUiThread();
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {

        this.drawerOpen = true;
    }

    /**
     * Returning true consumes the click so the group does not expand. While the drawer is open
     * every click passes through. Otherwise the Battery tile expands only when its transport is
     * enabled, and every other mode is blocked; the Header is blocked without a toast.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        boolean skipExpand = false;

        if(!this.drawerOpen) {

            ModeSelector modeSelector = (ModeSelector) tiles.get(groupPosition);

            Boolean tileAvailable = false;

            switch(modeSelector.getMode()) {

                case Battery:

                    tileAvailable = this.batteryController.getTransport().getEnabled();
                    break;
            }

            if(tileAvailable) {

                skipExpand = false;
            }
            else {

                if(modeSelector.getMode() != ModeSelector.DeviceMode.Header) {

                    HubUtils.showToast(this.batteryController.getLocalizer().getString("warn_tile_unavailable"), BatteryMainActivity.this, Toast.LENGTH_LONG);
                }

                skipExpand = true;
            }
        }

        return skipExpand;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onGroupExpand(int groupPosition) {

    }

    @Override
    public void onGroupCollapse(int groupPosition) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

        this.drawerOpen = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        try {

            String selection = this.thresholdAdapter.getItem(position).toString();

            // Reads the first two characters as the threshold, so an entry beginning with 30
            // stores 30. An entry shorter than two characters, or not starting with two digits,
            // throws and is only logged, and the stored value and the monitor stay unchanged.
            int threshold = Integer.parseInt(selection.substring(0, 2));

            this.batteryController.getDataController().setNotifyValue(threshold);

            // The running monitor starts over at the new threshold.
            this.thresholdNotifier = new BatteryLevelMonitor(this.batteryController.getLocalizer(),
                    new BatteryNotifier(this, this.batteryController.getLocalizer()), threshold);
        }
        catch (Exception e) {

            Log.e("BatteryMainActivity", e.getMessage(), e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Opens the drawer and relabels its three items in the controller's language. It is ignored
     * while a status sync is pending.
     */
    public void onMenuClick(View view){

        if(!statusPending) {

            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
            drawerLayout.openDrawer(GravityCompat.START);

            NavigationView navigationView = (NavigationView) findViewById(R.id.main_nav_view);

            Menu navMenu = navigationView.getMenu();

            LocalizedStringParser parser = this.batteryController.getLocalizer();

            navMenu.findItem(R.id.nav_batt_close).setTitle(parser.getString("menu_main"));
            navMenu.findItem(R.id.nav_batt_list).setTitle(parser.getString("menu_battery_list"));
            navMenu.findItem(R.id.nav_batt_info).setTitle(parser.getString("menu_info"));
        }
    }

    public void onHomeClick(View view) {

        onBackPressed();
    }

    public void onNotificationInfoClick(View view) {

        HubUtils.showCustomImageDialog(this.batteryController.getLocalizer().getString("lbl_appname_short"),
                this.batteryController.getLocalizer().getString("txt_batt_notification_info"),
                this.batteryController.getLocalizer().getString("close"), BatteryMainActivity.this,
                R.layout.alert_bottom_image, R.drawable.notification_info);
    }

    /**
     * Turning the switch on shows the disclaimer and unlocks the threshold spinner. The new state
     * is saved in both cases.
     */
    public void onNotificationSwitchChanged(View view) {

        if(this.notificationSwitch.isChecked()) {

            HubUtils.showInfoDialog(app.getStrings().getStringForCulture("warn", this.batteryController.getLocalizer().getCulture()),
                    this.batteryController.getLocalizer().getString("txt_batt_notification_disclaimer"),
                    this.batteryController.getLocalizer().getString("close"), BatteryMainActivity.this);

            this.thresholdSpinner.setEnabled(true);
        }
        else {

            this.thresholdSpinner.setEnabled(false);
        }

        this.batteryController.getDataController().setNotifyEnabled(this.notificationSwitch.isChecked());
    }

    /**
     * Task run every 7 s by both poll timers, on the timer thread rather than the UI thread.
     */
    private class StatusRequestTask extends TimerTask {

        private boolean retryIfDisconnected;

        public StatusRequestTask(boolean retryIfDisconnected){

            this.retryIfDisconnected = retryIfDisconnected;
        }

        public void run() {

            try {

                // In retrying mode, a disconnected device hands reconnection to syncStatus on the
                // UI thread; otherwise, and always in plain mode, a status request is sent.
                // Exceptions are logged so the Timer thread keeps running.
                if(this.retryIfDisconnected) {

                    if(!deviceConnected) {

                        runOnUiThread(BatteryMainActivity.this::syncStatus);
                    }
                    else {

                        pollStatus();
                    }
                }
                else {

                    pollStatus();
                }
            }
            catch (Exception ex) {

                Log.e("RequestStatusTask", ex.getMessage(), ex);
            }
        }
    }
}
