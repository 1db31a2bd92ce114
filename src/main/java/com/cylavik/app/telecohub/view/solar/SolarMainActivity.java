/*
 * Drives the solar device screen: a tile list with a header and one solar tile, a pull-to-refresh
 * view, a spinner dialog and two timers, all fed by callbacks from the app's SolarController.
 * onCreate builds the views and tiles. onResume registers this activity and its posters with the
 * controller, then decides whether to scan, ask for Bluetooth, reconnect the selected device or
 * start polling. While connected, status is polled every 7000 ms, and a 10000 ms timeout guards
 * reconnects started by pull-to-refresh. The local connected flag is written back to the
 * controller's auto-connect setting at each state change.
 */
package com.cylavik.app.telecohub.view.solar;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.readyevents.SolarController;
import app.lannevex.LocalizedLabel;
import app.lannevex.ModeSelector;
import messaging.ChannelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SolarMainActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, DrawerLayout.DrawerListener {

    private ExpandableListView tileList;
    private SolarExpandableAdapter tileAdapter;
    /**
     * Periodic status timer. A null value means no poll is running, and both schedulePoll and
     * cancelPoll rely on that.
     */
    private Timer pollTimer;
    /**
     * Set by the drawer callbacks and reset in onResume. onGroupClick checks it before deciding
     * whether to consume a click.
     */
    private boolean drawerOpen;
    /**
     * Index 0 is the header tile and index 1 is the solar tile. onReadyChanged and initTiles read
     * index 1 directly.
     */
    private List tiles;
    private AppContext app;
    private SolarController service;
    /**
     * Local copy of the controller's auto-connect flag. Each change made here is written back with
     * setAutoConnect.
     */
    private boolean connected;
    /**
     * Created in onCreate and replaced by scheduleTimeout, so cancelTimeout can call cancel on it
     * without a null check.
     */
    private Timer timeoutTimer;
    /**
     * Set by refreshOrScan and cleared when the satellite list is cleared or refreshed. While it
     * is true, onMenuClick does not open the drawer.
     */
    private boolean busy;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressDialog progressDialog;
    /**
     * Starts true in onCreate. It is cleared when the Bluetooth enable request (code 10) is
     * cancelled, so onResume does not show that request again.
     */
    private boolean bluetoothPrompted;

    /**
     * Builds the fixed two-tile list and activates the solar tile, which onReadyChanged and
     * onResume later test with isActive.
     */
    private void initTiles(){
        this.tiles = new ArrayList<>();

        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Header));

        // on solar link the solar equipment is the only tile
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Solar));

        ModeSelector  tile = (ModeSelector)tiles.get(1);
        tile.activate();
    }

/**
 * Stops polling and the solar controller, then finishes the activity with RESULT_OK.
 */
private void finishAfterDisconnect(){

    cancelPoll();

    app.stopSolar();

    setResult(Activity.RESULT_OK);
    finish();
}

/**
 * Runs from the Handler posted by onBackPressed and moves to the UI thread before finishing.
 */
private void finishOnUiThread(){
   SolarMainActivity activity = this;
   activity.runOnUiThread(activity::finishAfterDisconnect);
}

/**
 * Shows the localized error, then dismisses the scan spinner that startScan left showing.
 */
private void showLocationDeniedDialog(){

    HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", service.getLocalizationsFile().getCulture()),
            app.getStrings().getStringForCulture("err_location_denied", service.getLocalizationsFile().getCulture()),
            app.getStrings().getStringForCulture("close", service.getLocalizationsFile().getCulture()),
            SolarMainActivity.this);

    if(progressDialog.isShowing())
        progressDialog.dismiss();

}

private void showLocationDeniedOnUiThread(){
    SolarMainActivity activity = this;
    activity.runOnUiThread(activity::showLocationDeniedDialog);
}

/**
 * Handles pull-to-refresh, and also runs from StatusRequestTask when a connection is required but
 * missing. With auto-connect on, it stops polling, resets the protocol, clears the connected
 * state, restarts the controller and arms the 10000 ms timeout. With auto-connect off, it stops
 * the refresh spinner and starts a scan instead.
 */
private void refreshOrScan(){
    boolean  autoConnect = service.isAutoConnect();

    busy = true;

    if(autoConnect){

        cancelPoll();

        service.resetProtocol();
        tileAdapter.refreshOnUiThread();

        connected = false;
        service.setAutoConnect(connected);

        service.restart();

        scheduleTimeout();
    }
    else{
        swipeRefresh.setRefreshing(false);
        startScan();
    }
}

/**
 * Asks the device for its status. A ChannelException is logged with its message, and any other
 * exception is dropped.
 */
private void runServiceCommand(){
    try {

        service.getProtocol().requestStatus();

    } catch (ChannelException e) {
        Log.e("SolarMainActivity", e.getMessage(), e);
    } catch (Exception e) {
        // DO NOTHING
    }
}

    /**
     * Timer task run on each poll tick. schedulePoll creates it with requireConnected false, so it
     * only requests status. With true, it would fall back to refreshOrScan while not connected.
     */
    private class StatusRequestTask extends TimerTask {

        private boolean requireConnected;

        public StatusRequestTask(boolean requireConnected){
            this.requireConnected = requireConnected;
        }

        @Override
        public void run() {

            try {
                if(requireConnected) {
                    if (connected)
                        runServiceCommand();
                    else
                        refreshOrScan();
                }
                else{
                    runServiceCommand();
                }
            }
            catch (Exception e){
                Log.e("RequestStatusTask", e.getMessage(), e);
            }
        }
    }

    /**
     * Unless cancelTimeout runs first, after 10000 ms this marks the link disconnected, turns
     * auto-connect off and shows a toast. Each call cancels the previous Timer and creates a new
     * one, and cancelTimeout cancels the latest one.
     */
    private void scheduleTimeout(){

        // A cancelled Timer can't accept new tasks, so a fresh one is created after the old one is
        // cancelled.
        timeoutTimer.cancel();
        timeoutTimer = new Timer();

        timeoutTimer.schedule( new TimerTask() {

            public void run() {

                  // This callback runs on the Timer's thread, so view changes go through
                  // runOnUiThread.
                  runOnUiThread(() -> swipeRefresh.setRefreshing(false));

                  connected = false;
                  service.setAutoConnect(connected);
                  tileAdapter.refreshOnUiThread();

                runOnUiThread(new Runnable() {
                    public void run() {
                        HubUtils.showToast(app.getStrings()
                                        .getStringForCulture("bt_connect_timeout", service.getLocalizationsFile().getCulture()),
                                SolarMainActivity.this, Toast.LENGTH_LONG);
                    }
                });
            }

        }, 10000);
    }

    /**
     * Starts polling only when none is running. The first request comes after initialDelay ms and
     * the rest every 7000 ms. For example, onSatelliteCleared gives requests at 400, 7400 and
     * 14400 ms. A second call while polling is ignored, so the first delay stands.
     */
    private void schedulePoll(int initialDelay){
        if(pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.schedule(new StatusRequestTask(false), initialDelay, 7000);
        }
    }

    /**
     * Shows the scanning spinner, then requires location. If location is off, it opens the
     * location settings (request 11). If fine-location permission is missing, it asks for it
     * (request 10, answered in onRequestPermissionsResult). Otherwise it calls clearMenu on the
     * controller.
     */
    private void startScan(){
        if(!progressDialog.isShowing()) {
            progressDialog.setMessage(service.getLocalizationsFile().getString("progress_bt_scanning"));
            progressDialog.show();
        }

        if(HubUtils.isLocationEnabled(this)){
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        10);
            }
            else {
                service.clearMenu();
            }
        }
        else{
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 11);
        }
    }

    private void cancelTimeout(){
        timeoutTimer.cancel();
    }

    /**
     * Nulling the field lets schedulePoll start a new timer later.
     */
    private void cancelPoll(){
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Closes any spinner and redraws the tiles only while the solar tile at index 1 is active.
     */
    @Override // BaseActivity
    protected void onReadyChanged() {

          if (progressDialog != null && progressDialog.isShowing())
              progressDialog.dismiss();

          ModeSelector tile;

          tile = (ModeSelector)tiles.get(1);
          if(tile.isActive()){
            tileAdapter.refreshOnUiThread();
          }

    }

    /**
     * Ends the busy state and the reconnect timeout, then starts polling after 400 ms.
     */
    @Override // BaseActivity
    protected void onSatelliteCleared() {

        busy = false;

        if(progressDialog.isShowing())
            progressDialog.dismiss();

         cancelTimeout();

        schedulePoll(400);

    }

    /**
     * Joins the strings into one message, each followed by a newline, and shows it in the error
     * dialog. For example, items "a" and "b" give "a\nb\n". Every item is cast to String.
     */
    @Override // BaseActivity
    protected void onSatelliteList(List satellites) {

        if(progressDialog.isShowing())
            progressDialog.dismiss();

        swipeRefresh.setRefreshing(false);

        String message = "";

        for(Object obj : satellites)
        {
            message += (String)obj + "\n";
        }

        HubUtils.showInfoDialog(
                app.getStrings().getStringForCulture("error", service.getLocalizationsFile().getCulture()),
                message,
                app.getStrings().getStringForCulture("close", service.getLocalizationsFile().getCulture()),
                SolarMainActivity.this);
    }

    /**
     * Stops polling, shows the msg_ble_off toast, disables pull-to-refresh and clears the
     * connected and auto-connect state. onSatelliteReady enables refresh again.
     */
    @Override // BaseActivity
    protected void onSatelliteUpdating() {
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            cancelPoll();

            HubUtils.showToast(
                    app.getStrings().getStringForCulture("msg_ble_off",
                            service.getLocalizationsFile().getCulture()),
                            this, Toast.LENGTH_LONG);

            swipeRefresh.setEnabled(false);

            service.resetProtocol();
            tileAdapter.refreshOnUiThread();

            connected = false;
            service.setAutoConnect(connected);

            swipeRefresh.setRefreshing(false);
    }

    /**
     * Re-enables refresh, resets the protocol and starts a scan unless a spinner is already
     * showing.
     */
    @Override // BaseActivity
    public void onSatelliteReady(){

        swipeRefresh.setEnabled(true);

        service.resetProtocol();
        tileAdapter.refreshOnUiThread();

        if(!progressDialog.isShowing())
        {
            startScan();
        }
    }

    /**
     * Marks the link connected and shows a toast of the device's name followed by the connected
     * text. With no selected device, the toast text is empty.
     */
    @Override // BaseActivity
    protected void onSatelliteRemoved() {
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);

        connected = true;
        service.setAutoConnect(connected);

        LocalizedLabel device = service.getSelectedDevice();

        String message = "";

        if(device != null) {
            message = device.getLocalizedName();

            message += app.getStrings().getStringForCulture("msg_device_connected", service.getLocalizationsFile().getCulture());
        }

        HubUtils.showToast(message, this, Toast.LENGTH_LONG);

        service.resetProtocol();
        tileAdapter.refreshOnUiThread();
    }

    /**
     * Changes the spinner text to the device name, then ": ", then the connecting text.
     */
    @Override // BaseActivity
    protected void onSatelliteInfo(LocalizedLabel device) {

        String message = device.getLocalizedName();

        message += ": ";
        message += app.getStrings().getStringForCulture("progress_bt_connecting", service.getLocalizationsFile().getCulture());

        progressDialog.setMessage(message);
    }

    /**
     * Marks the link disconnected, stops polling and resets the protocol. A new scan starts only
     * if the controller is waiting and no spinner is showing.
     */
    @Override // BaseActivity
    protected void onSatelliteSaved() {
        String message = app.getStrings().getStringForCulture("msg_device_disconnected", service.getLocalizationsFile().getCulture());

        // A leading ": " is removed.
        if(message.startsWith(": "))
            message = message.substring(2);

        HubUtils.showToast(message, this, Toast.LENGTH_LONG);

        cancelPoll();

        connected = false;
        service.setAutoConnect(connected);

        service.resetProtocol();
        tileAdapter.refreshOnUiThread();

        if (service.isWaiting() && !progressDialog.isShowing()) {
            startScan();
        }
    }

    /**
     * Ends the refresh and the spinner, and clears busy so the menu button works again.
     */
    @Override // BaseActivity
    protected void onSatelliteRefreshed() {
        swipeRefresh.setRefreshing(false);

        if(progressDialog.isShowing())
            progressDialog.dismiss();

        if(busy){
            busy = false;
        }
    }

    @Override
    public void onDrawerStateChanged(int state) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 here is the Bluetooth enable screen opened by onResume. Cancelling it clears
        // bluetoothPrompted, so onResume stops asking.
        if (requestCode == 10){
            if (resultCode == Activity.RESULT_CANCELED){
                bluetoothPrompted = false;
            }
        }
        // Code 11 is the Location settings screen opened by startScan. Its progress dialog is
        // dismissed so that onResume starts the scan again.
        else if (requestCode == 11){
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a disconnecting spinner and finishes 250 ms later through finishOnUiThread. The
     * default back behaviour is not called.
     */
    @Override
    public void onBackPressed() {

          if(!progressDialog.isShowing()) {
              progressDialog.setMessage(app.getStrings().getStringForCulture("progress_bt_disconnecting",
                    service.getLocalizationsFile().getCulture()));

              progressDialog.show();
          }

          final SolarMainActivity activity = this;

          Handler handler = new Handler();
          handler.postDelayed(activity::finishOnUiThread, 250);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_solar_main);

        // obtain application and solar controller
        app = ((AppContext) AppContext.getControllerProvider().getController());
        service = app.getSolarController();
        // Seeds connected from the controller so that refreshOrScan and the tasks see the current
        // state before onResume runs.
        connected = service.isAutoConnect();

        // initialize pull down to refresh swipe view
        swipeRefresh = findViewById(R.id.main_swipe_refresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshOrScan();
                    }
                }
        );

        // Created before any scheduleTimeout or cancelTimeout call, since both use it without a
        // null check.
        timeoutTimer = new Timer();

        bluetoothPrompted = true;

        // initialize progress dialog (used for progress indicators)
        progressDialog = new ProgressDialog(this);
        // Back and outside touches can't close the spinner, so it only closes where the code
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        initTiles();

        // initialize main tiles list adapter

        tileList = findViewById(R.id.main_tile_list);

        tileList.setOnGroupClickListener(this);
        tileList.setOnGroupExpandListener(this);
        tileList.setOnGroupCollapseListener(this);

        tileAdapter = new SolarExpandableAdapter(this, tiles);

        tileList.setAdapter(tileAdapter);
        tileList.smoothScrollToPosition(0);
    }

    @Override
    protected void onDestroy() {
        // Cancels both timers and closes the spinner, then calls requestSolarData before detaching
        // the callback, listener and activity from the controller.
        super.onDestroy();

        cancelPoll();
        cancelTimeout();

        if(progressDialog.isShowing())
            progressDialog.dismiss();

        service.requestSolarData();

        service.clearCallback();
        service.clearListener();
        service.setActivity(null);
    }

    @Override
    public void onDrawerClosed(View arg0) {
        drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View arg0) {
        drawerOpen = true;
    }

    /**
     * Returning true consumes the click so the group doesn't expand. With the drawer closed, a
     * solar tile click passes through only when the protocol is enabled. Otherwise the click is
     * consumed, and a toast is shown unless the tile is the header. With the drawer open, the
     * click is not consumed.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        boolean ready;

        if(!drawerOpen){

            Boolean available = false;

            ModeSelector tile = (ModeSelector)tiles.get(groupPosition);

            switch (tile.getMode()) {
                case Solar:
                    available = service.getProtocol().getEnabled();
                    break;
                default:
                    break;
            }

            if (available) {
                return false;
            }
            else{
                if(tile.getMode() != ModeSelector.DeviceMode.Header)
                    HubUtils.showToast(service.getLocalizationsFile().getString("warn_tile_unavailable"), this, Toast.LENGTH_LONG);

                ready = true;
            }

        }
        else{
            ready = false;
        }

        return ready;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }

    public void onHomeClick(View v){
        onBackPressed();
    }

    /**
     * Ignored while busy. Otherwise it opens the drawer and sets the three menu titles from the
     * controller's localizations.
     */
    public void onMenuClick(View v){
        if(!busy) {
            DrawerLayout mDrawerLayout = findViewById(R.id.main_drawer_layout);
            mDrawerLayout.openDrawer(Gravity.START);

            Menu navMenu = ((NavigationView) findViewById(R.id.main_nav_view)).getMenu();

            LocalizedStringParser strings = service.getLocalizationsFile();

            navMenu.findItem(R.id.nav_solar_close).setTitle(
                    strings.getString("menu_main"));

            navMenu.findItem(R.id.nav_solar_list).setTitle(
                    strings.getString("menu_solar_list"));

            navMenu.findItem(R.id.nav_solar_info).setTitle(
                    strings.getString("menu_info"));
        }
    }

    /**
     * Stops polling when the screen leaves the foreground. onResume starts polling again when
     * connected.
     */
    @Override
    protected void onPause() {

        cancelPoll();

        getIntent().setData ( null );
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 10: {

                // When permission is granted, this takes the same path as startScan with
                // permission. When it is denied, the denied dialog appears after 2000 ms.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    service.clearMenu();
                } else {
                    final SolarMainActivity activity = this;

                    Handler handler = new Handler();
                    handler.postDelayed(activity::showLocationDeniedOnUiThread, 2000);
                }

            }
        }
    }

    @Override
    protected void onResume() {
         super.onResume();

        drawerOpen = false;
        busy = false;

        // Registers this activity, the listener and the callback on every resume. onDestroy
        // removes all three.
        service.setActivity(this);
        service.setListener(satellitePoster);
        service.setCallback(readyPoster);

        DrawerLayout mDrawerLayout = findViewById(R.id.main_drawer_layout);
        // Locked closed so the drawer can't be swiped open. onMenuClick opens it from code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Removing before adding keeps repeated resumes from registering this listener twice.
        mDrawerLayout.removeDrawerListener(this);
        mDrawerLayout.addDrawerListener(this);

        NavigationView navView = findViewById(R.id.main_nav_view);
        navView.setNavigationItemSelectedListener(service.attachDrawer(this, mDrawerLayout));

        if(!service.isConnected()){
            swipeRefresh.setEnabled(false);
        }

        connected = service.isAutoConnect();

        // When not connected and no spinner is showing, the next step depends on state. With BLE
        // not ready, an error dialog appears. With a selected device, the code connects to it
        // behind the spinner. With no selected device, it scans when the controller is connected,
        // or else asks to enable Bluetooth once or goes back when permission is missing. The
        // protocol and tiles are reset in every case.
        if(!connected) {
            if(!progressDialog.isShowing()) {
                if (service.isBleReady()) {

                    if(service.hasNoSelectedDevice()){

                        if(service.isConnected()){
                            startScan();
                        }
                        else{

                            if(bluetoothPrompted == true) {
                                if (HubUtils.hasBluetoothPermission(this)) {
                                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBTIntent, 10);
                                }
                                else {
                                    onBackPressed();
                                }
                            }

                        }
                    }
                    else{
                        progressDialog.show();
                        service.connectSelected();
                    }
                }
                else {
                    progressDialog.dismiss();

                    HubUtils.showInfoDialog(
                            app.getStrings().getStringForCulture("error", service.getLocalizationsFile().getCulture()),
                            app.getStrings().getStringForCulture("err_ble_not_supported", service.getLocalizationsFile().getCulture()),
                            app.getStrings().getStringForCulture("close", service.getLocalizationsFile().getCulture()),
                            SolarMainActivity.this);
                }
            }

            service.resetProtocol();
            tileAdapter.refreshOnUiThread();
        }
        else{
            // When connected with no selected device, refresh is enabled and polling starts after
            // 2000 ms if the solar tile is active. With a selected device, auto-connect is
            // dropped, the link is disconnected and the code reconnects behind the spinner.
            if(service.hasNoSelectedDevice()){
                swipeRefresh.setEnabled(true);

                tileAdapter.refreshOnUiThread();

                for(Object obj : tiles){
                    ModeSelector tile = (ModeSelector)obj;

                    if(tile.isActive()) {
                        switch (tile.getMode()) {
                            case Solar:
                                schedulePoll(2000);
                                break;
                        }
                    }
                }

            }
            else{
                service.setAutoConnect(false);

                service.disconnect(false);

                if (!progressDialog.isShowing())
                    progressDialog.show();

                service.connectSelected();

                service.resetProtocol();
            }
        }
    }

    @Override
    public void onDrawerSlide(View arg0, float arg1) {
    }
}
