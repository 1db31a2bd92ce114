/*
 * Runs the hub's main screen: an expandable list of device tiles fed by HubController, and the
 * Bluetooth connect sequence that fills them. onResume attaches the controller's listeners and
 * then either starts a scan, asks to turn Bluetooth on, connects a pending device, or, on a link
 * that is still up, asks every open tile for fresh status. The controller answers through the
 * onSatellite and onDevice hooks in a set chain: scan stopped, analysis cleared, device unlocked,
 * device bound. Several steps arm a java.util.Timer that the next step cancels, so a stalled step
 * ends in a dialog or toast. Tile clicks and the tile adapter's rows all become HubItem commands
 * that dispatch sends over Bluetooth or SMS.
 */
package com.cylavik.app.telecohub.view.hub;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.bootloader.HubDataController;
import app.core.BaseActivity;
import app.core.BeepPlayer;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.ModeSelector;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import app.lannevex.DeviceLink;
import app.lannevex.StatusRecord;
import app.lannevex.Switchable;
import device.peripherals.IoPoint;
import device.peripherals.StatusFrame;
import messaging.ChannelException;
import messaging.MessageSenderImpl;
import messaging.NoNumberException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the list's group click, expand and collapse listener and as the drawer listener. It also
 * passes itself to HubExpandableAdapter as the HubCommandHandler, so both tile headers and tile
 * rows end up in this class. Its state is kept in plain fields, which the UI thread and the Timer
 * task threads both read.
 */
public class HubMainActivity extends BaseActivity implements
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener,
        DrawerLayout.DrawerListener,
        HubCommandHandler {
    /**
     * Set when a pull refresh starts and cleared by onDeviceBound or onSatelliteRefreshed. While
     * it is set, onMenuClick does not open the drawer.
     */
    private boolean refreshing;
    /**
     * Mirrors the controller's auto-reconnect flag, and the code writes the two together when it
     * changes them. onGroupClick reads it to put a tile's device in BT or SMS link mode, so true
     * means commands go over Bluetooth.
     */
    private boolean useBluetooth;
    /**
     * Becomes true only in onSatelliteRemoved or in a resume that finds a live link with nothing
     * pending. onClickOpenNotify opens the alarm screen only while it is true.
     */
    private boolean connected;
    /**
     * Updated by the drawer callbacks. While it is true, onGroupClick returns false at once and
     * sends nothing.
     */
    private boolean drawerOpen;
    /**
     * Set by UpgradeDialogListener when it opens the programming screen, so the next onResume
     * skips its whole setup once and clears the flag.
     */
    private boolean initialized;
    /**
     * Starts true in onCreate and turns false when the Bluetooth enable request (code 10) comes
     * back cancelled. After that, onResume no longer asks to turn Bluetooth on for the life of
     * this activity.
     */
    private boolean enablePromptAllowed;
    /**
     * The alarm count last read in onDeviceBound. A beep plays only when the relay's count rises
     * above this value.
     */
    private int alertCount;
    private TextView alertCountText;
    private TextView alertCountLabel;
    private SwipeRefreshLayout swipeRefresh;
    private ExpandableListView tileList;
    /**
     * Raw list of ModeSelector tiles built by buildTiles. The onDevice hooks index it with a
     * mode's code, so each tile's position must equal its mode's code.
     */
    private List tiles;
    private HubExpandableAdapter tileAdapter;
    private AppContext app;
    private HubController hubController;
    private ProgressDialog progressDialog;
    private BeepPlayer notifySound;
    /**
     * Armed for 10 s by a pull refresh on a Bluetooth link and cancelled when the scan stops.
     * onCreate gives it an unscheduled Timer, so cancelConnectTimeout and onDestroy can cancel it
     * before any refresh has happened.
     */
    private Timer connectTimeoutTimer;
    /**
     * Armed by onDeviceUnlocked before the first status queries and cancelled by onDeviceBound. It
     * is null until first armed, hence the null checks.
     */
    private Timer readTimeoutTimer;
    /**
     * Armed 250 ms after onSatelliteCleared and cancelled by onDeviceUnlocked.
     */
    private Timer versionTimer;
    /**
     * Armed 500 ms after onSatelliteStopped and cancelled by onSatelliteCleared. It is null until
     * then.
     */
    private Timer analysisTimer;

    /**
     * Collapsing each group fires onGroupCollapse, which deactivates that ModeSelector, so no tile
     * counts as open afterwards. The adapter then rebuilds its rows.
     */
    private void collapseAllTiles() {
        for (int i = 0; i < tiles.size(); i++) {
            tileList.collapseGroup(i);
        }
        tileAdapter.refreshRows();
    }

    /**
     * Creates the six tiles in display order: header, antenna, air conditioning, generator,
     * battery, aux. The onDevice hooks call tiles.get(mode.getCode()), so reordering this list
     * sends refreshes to the wrong tile unless the mode codes change to match.
     */
    private void buildTiles() {
        tiles = new ArrayList();
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Header));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.AntennaHub));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.AirCond));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Generator));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.BatteryHub));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Aux));
    }

    /**
     * Shows the localized location error dialog, then hides the spinner if it is still up so the
     * dialog is not left behind it.
     */
    private void showLocationDeniedDialog() {
        HubUtils.showInfoDialog(
                app.getStrings().getStringForCulture("error", hubController.getLocalizations().getCulture()),
                app.getStrings().getStringForCulture("err_location_denied", hubController.getLocalizations().getCulture()),
                app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                this);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Runs showLocationDeniedDialog on the UI thread. onActivityResult schedules this 2 s after
     * the user returns from location settings with location still off.
     */
    private void postLocationDeniedDialog() {
        runOnUiThread(
                () -> {
                    showLocationDeniedDialog();
                }
        );
    }

    /**
     * Stops the hub, reports RESULT_OK to the caller and closes the screen. Both the back key and
     * onHomeClick reach this through onBackPressed.
     */
    private void finishDisconnected() {
        app.stopHub();
        setResult(RESULT_OK);
        finish();
    }

    private void postFinishDisconnected() {
        runOnUiThread(
                () -> {
                    finishDisconnected();
                }
        );
    }

    /**
     * Shows the error dialog used when the coarse location permission is refused, and hides the
     * spinner.
     */
    private void showBluetoothErrorDialog() {
        HubUtils.showInfoDialog(
                app.getStrings().getStringForCulture("error", hubController.getLocalizations().getCulture()),
                app.getStrings().getStringForCulture("err_location_denied", hubController.getLocalizations().getCulture()),
                app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                this);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Runs showBluetoothErrorDialog on the UI thread. onRequestPermissionsResult posts it 2 s
     * after a refusal.
     */
    private void postBluetoothErrorDialog() {
        runOnUiThread(
                () -> {
                    showBluetoothErrorDialog();
                }
        );
    }

    /**
     * Handles the pull-to-refresh gesture. On a Bluetooth link it falls back to SMS mode, clears
     * modules and tiles, restarts the scan and arms the 10 s connect guard; the pull spinner stays
     * up until onSatelliteStopped or the guard stops it. Without a link it hides the pull spinner
     * at once and runs startScan, which shows the progress dialog instead.
     */
    private void onSwipeRefresh() {
        refreshing = true;
        if (hubController.isAutoReconnect()) {
            hubController.resetModules();
            collapseAllTiles();
            useBluetooth = false;
            hubController.setAutoReconnect(false);
            hubController.restartScan();
            startConnectTimeout();
        } else {
            // Hiding the pull spinner first keeps the progress dialog from startScan as the only
            // busy indicator.
            swipeRefresh.setRefreshing(false);
            startScan();
        }
    }

    /**
     * Asks the antenna, generator and battery modules for fresh data, one after another. An
     * exception from one call skips the calls after it. ChannelException is logged, while
     * NoNumberException is dropped without a log.
     */
    private void queryTileStatuses() {
        try {
            hubController.getAntennaData().startSearch();
            hubController.getGeneratorData().refresh();
            hubController.getBatteryData().refresh();
        } catch (ChannelException e) {
            Log.e("HubMainActivity", e.getMessage(), e);
        } catch (NoNumberException e) {
            // Nothing to do here.
        }
    }

    /**
     * Calls save, reconnect and restart on the session's main unit in that order. A failure skips
     * the later calls and is handled like the other query helpers.
     */
    private void queryAuxConfig() {
        try {
            hubController.getSessionHub().getMainUnit().save();
            hubController.getSessionHub().getMainUnit().reconnect();
            hubController.getSessionHub().getMainUnit().restart();
        } catch (ChannelException e) {
            Log.e("HubMainActivity", e.getMessage(), e);
        } catch (NoNumberException e) {
            // Nothing to do here.
        }
    }

    /**
     * Requests tracking of inputs 0 and 1 and outputs 0 and 1. These are the same four calls
     * dispatch makes for Aux_Names over Bluetooth, but without the channel check or the number
     * prompt.
     */
    private void queryAuxNames() {
        try {
            hubController.getSessionHub().getTracker().track(IoPoint.Direction.Input, 0);
            hubController.getSessionHub().getTracker().track(IoPoint.Direction.Input, 1);
            hubController.getSessionHub().getTracker().track(IoPoint.Direction.Output, 0);
            hubController.getSessionHub().getTracker().track(IoPoint.Direction.Output, 1);
        } catch (ChannelException e) {
            Log.e("HubMainActivity", e.getMessage(), e);
        } catch (NoNumberException e) {
            // Nothing to do here.
        }
    }

    /**
     * Activates the session relay. Failures are logged or dropped as in the other query helpers.
     */
    private void queryGeneratorState() {
        try {
            hubController.getSessionHub().getRelay().activate();
        } catch (ChannelException e) {
            Log.e("HubMainActivity", e.getMessage(), e);
        } catch (NoNumberException e) {
            // Nothing to do here.
        }
    }

    /**
     * Sends reset2 to the session relay. It is called by onDeviceBusy, by onResume on a live link
     * and by onDeviceUnlocked's startup queries.
     */
    private void queryHubState() {
        try {
            hubController.getSessionHub().getRelay().reset2();
        } catch (ChannelException e) {
            Log.e("HubMainActivity", e.getMessage(), e);
        } catch (NoNumberException e) {
            // Nothing to do here.
        }
    }

    /**
     * Refreshes the main unit. onSatelliteCleared calls this together with arming the version
     * guard.
     */
    private void queryBatteryState() {
        try {
            hubController.getSessionHub().getMainUnit().refresh();
        } catch (ChannelException e) {
            Log.e("HubMainActivity", e.getMessage(), e);
        } catch (NoNumberException e) {
            // Nothing to do here.
        }
    }

    /**
     * Arms a 7.5 s guard for the first data after onDeviceUnlocked. Unless onDeviceBound cancels
     * it, the task stops all controller activity and shows the read timeout error. The task runs
     * on the Timer's own thread, so the dialog is built inside runOnUiThread.
     */
    private void startReadTimeout() {
        // Each call replaces the field with a new Timer, and only this latest one can be cancelled
        // by onDeviceBound or onDestroy.
        readTimeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                hubController.stopAll();
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                HubUtils.showInfoDialog(
                                        app.getStrings().getStringForCulture("error", hubController.getLocalizations().getCulture()),
                                        app.getStrings().getStringForCulture("bt_init_read_timeout", hubController.getLocalizations().getCulture()),
                                        app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                                        HubMainActivity.this);
                            }
                        });
            }
        };
        readTimeoutTimer.schedule(task, 7500);
    }

    /**
     * Arms a 5 s guard on the analysis step that onSatelliteStopped starts. If onSatelliteCleared
     * has not cancelled it by then, the spinner goes away and a warning appears. The controller
     * and link are left as they are.
     */
    private void startAnalysisTimeout() {
        analysisTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                // The body text comes from the controller's localization table,
                                // while the title and button come from the app strings for the
                                // same culture.
                                String text = hubController.getLocalizations().getString("bt_analysis_timeout");
                                HubUtils.showInfoDialog(
                                        app.getStrings().getStringForCulture("warn", hubController.getLocalizations().getCulture()),
                                        text,
                                        app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                                        HubMainActivity.this);
                            }
                        });
            }
        };
        analysisTimer.schedule(task, 5000);
    }

    /**
     * Arms the firmware version guard against a hub that never answers. The task hides the spinner
     * and then moves to the UI thread for either dialog. In the confirm dialog,
     * UpgradeDialogListener opens HubProgrammingActivity on OK and disconnects on any other
     * button.
     */
    private void startVersionTimeout() {
        versionTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (hubController.isHubDetected()) {
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    String title = app.getStrings().getStringForCulture("warn", hubController.getLocalizations().getCulture());
                                    String message = hubController.getLocalizations().getString("err_version_timeout");
                                    String yes = app.getStrings().getStringForCulture("ok", hubController.getLocalizations().getCulture());
                                    String no = app.getStrings().getStringForCulture("cancel", hubController.getLocalizations().getCulture());
                                    HubUtils.showConfirmDialog(title, message, yes, no, HubMainActivity.this, new UpgradeDialogListener(HubMainActivity.this));
                                }
                            });
                } else {
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    HubUtils.showInfoDialog(
                                            app.getStrings().getStringForCulture("error", hubController.getLocalizations().getCulture()),
                                            hubController.getLocalizations().getString("err_version_timeout_noupgrade"),
                                            app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                                            HubMainActivity.this);
                                }
                            });
                }
            }
        };
        // onDeviceUnlocked cancels this. If it fires after 7.5 s, a detected hub gets the upgrade
        // offer; otherwise only an error is shown.
        versionTimer.schedule(task, 7500);
    }

    /**
     * Arms the guard for a Bluetooth reconnect started by onSwipeRefresh. The fallback runs
     * through runOnUiThread because it changes views. It also sets connected to false, so the
     * alarm screen stays closed until a new link is made.
     */
    private void startConnectTimeout() {
        connectTimeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                                useBluetooth = false;
                                // Passing useBluetooth, just set to false, keeps the controller's
                                // auto-reconnect in step with the local flag.
                                hubController.setAutoReconnect(useBluetooth);
                                hubController.setModulesEnabled(true);
                                collapseAllTiles();
                                alertCountText.setText("0");
                                HubUtils.showToast(
                                        app.getStrings().getStringForCulture("bt_connect_timeout", hubController.getLocalizations().getCulture()),
                                        HubMainActivity.this,
                                        Toast.LENGTH_LONG);
                                connected = false;
                            }
                        });
            }
        };
        // After 10 s without onSatelliteStopped cancelling it, the screen falls back to SMS mode,
        // re-enables modules, collapses the tiles and resets the alert count.
        connectTimeoutTimer.schedule(task, 10000);
    }

    /**
     * Starts the scan chain. It shows the scanning spinner unless one is already up, then needs
     * location on and coarse location granted. With location off it opens location settings (code
     * 11, answered in onActivityResult). Without the permission it asks for it (code 10, answered
     * in onRequestPermissionsResult). With both it calls clearMenuListener, which is also what
     * each of those answers calls when the check passes.
     */
    private void startScan() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(hubController.getLocalizations().getString("progress_bt_scanning"));
            progressDialog.show();
        }
        if (HubUtils.isLocationEnabled(this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
            else
                hubController.clearMenuListener();
        } else {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(i, 11);
        }
    }

    /**
     * onCreate sets an unscheduled Timer, so the field is not null even if no refresh ever armed
     * the guard.
     */
    private void cancelConnectTimeout() {
        connectTimeoutTimer.cancel();
    }

    /**
     * First step once the scan finds the hub. It stops the scan and the connect guard, puts the
     * hub name in the spinner text and, 500 ms later, arms the analysis guard and starts the BLE
     * scan. With no discovered device the name is empty, so the message starts with ": ".
     */
    @Override
    protected void onSatelliteStopped() {
        swipeRefresh.setRefreshing(false);
        hubController.stopScan();
        cancelConnectTimeout();
        LocalizedLabel label = hubController.getDiscoveredDevice();
        String hubName = (label == null) ? "" : label.getLocalizedName();
        String message = hubName + ": " + app.getStrings().getStringForCulture("progress_bt_discovering", hubController.getLocalizations().getCulture());
        progressDialog.setMessage(message);
        // new Handler() binds to the calling thread's looper, so the delayed runnable runs on the
        // thread that delivered this callback.
        Handler h = new Handler();
        h.postDelayed(
                new Runnable() {
                    public void run() {
                        startAnalysisTimeout();
                        hubController.startBleScan();
                    }
                },
                500);
    }

    /**
     * Second step: the analysis finished, so the spinner switches to the initializing text and the
     * version check begins.
     */
    @Override
    protected void onSatelliteCleared() {
        // analysisTimer is created only by the delayed runnable in onSatelliteStopped, so this callback
        // must come after that runnable has run.
        analysisTimer.cancel();
        // The spinner keeps this text until the version answer, a guard or an error dismisses it.
        progressDialog.setMessage(hubController.getLocalizations().getString("progress_bt_init"));
        Handler h = new Handler();
        // The version timeout is armed 250 ms later, together with the battery frame request;
        // onDeviceUnlocked cancels it.
        h.postDelayed(
                new Runnable() {
                    public void run() {
                        startVersionTimeout();
                        queryBatteryState();
                    }
                },
                250);
    }

    /**
     * Reports a list of problems from the controller in one error dialog, after closing both
     * spinners. Each entry is followed by a newline, so entries A and B give "A\nB\n", and an
     * empty list shows an empty message. The entries must be Strings or the iterator throws
     * ClassCastException.
     */
    @Override
    protected void onSatelliteList(List list) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        swipeRefresh.setRefreshing(false);
        String text = "";
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            text += iterator.next();
            text += "\n";
        }
        HubUtils.showInfoDialog(
                app.getStrings().getStringForCulture("error", hubController.getLocalizations().getCulture()),
                text,
                app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                this);
    }

    /**
     * Handles Bluetooth going off. After a toast it falls back to SMS mode, turns off pull to
     * refresh, resets the modules and enables them, collapses the tiles and zeroes the alarm count
     * text. onSatelliteReady turns pull to refresh back on.
     */
    @Override
    protected void onSatelliteUpdating() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", hubController.getLocalizations().getCulture()), this, Toast.LENGTH_LONG);
        swipeRefresh.setEnabled(false);
        hubController.resetModules();
        hubController.setModulesEnabled(true);
        collapseAllTiles();
        useBluetooth = false;
        hubController.setAutoReconnect(useBluetooth);
        swipeRefresh.setRefreshing(false);
        alertCountText.setText("0");
        connected = false;
    }

    /**
     * Bluetooth is back. Modules, tiles and the count are reset, and a scan starts unless a
     * progress dialog shows that some step is already under way.
     */
    @Override
    public void onSatelliteReady() {
        swipeRefresh.setEnabled(true);
        hubController.resetModules();
        collapseAllTiles();
        alertCountText.setText("0");
        if (!progressDialog.isShowing())
            startScan();
    }

    /**
     * The hub link is up. The screen switches to Bluetooth mode, marks itself connected and
     * collapses the tiles, so a tile that is opened again asks for fresh status through
     * onGroupClick. The hub name is joined to the message with no separator, so any spacing must
     * be in the localized string.
     */
    @Override
    protected void onSatelliteRemoved() {
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
        useBluetooth = true;
        hubController.setAutoReconnect(useBluetooth);
        LocalizedLabel label = hubController.getDiscoveredDevice();
        String hubName = (label == null) ? "" : label.getLocalizedName();
        HubUtils.showToast(
                hubName + app.getStrings().getStringForCulture("msg_device_connected", hubController.getLocalizations().getCulture()),
                this,
                Toast.LENGTH_LONG);
        connected = true;
        hubController.resetModules();
        collapseAllTiles();
    }

    /**
     * Shows "<name>: " plus the connecting text in the spinner while the link is made. label must
     * not be null here, because its name is read without a check.
     */
    @Override
    protected void onSatelliteInfo(LocalizedLabel label) {
        String message = label.getLocalizedName() + ": " + app.getStrings().getStringForCulture("progress_bt_connecting", hubController.getLocalizations().getCulture());
        progressDialog.setMessage(message);
    }

    /**
     * The link dropped. The screen shows a toast, falls back to SMS mode, clears modules, tiles,
     * alarm count and pull spinner, and marks itself not connected. A new scan starts only when
     * the controller reports it is paused and no progress dialog is up.
     */
    @Override
    protected void onSatelliteSaved() {
        String message = app.getStrings().getStringForCulture("msg_device_disconnected", hubController.getLocalizations().getCulture());
        // Only the leading ": " is dropped; any later one stays in the string: ": A: B" becomes
        // "A: B".
        if (message.startsWith(": "))
            message = message.substring(2);
        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
        useBluetooth = false;
        hubController.setAutoReconnect(useBluetooth);
        hubController.resetModules();
        collapseAllTiles();
        alertCountText.setText("0");
        swipeRefresh.setRefreshing(false);
        connected = false;
        if (hubController.isPaused()) {
            if (!progressDialog.isShowing())
                startScan();
        }
    }

    /**
     * Closes both spinners after a refresh completes and clears refreshing, the same end state
     * that onDeviceBound leaves.
     */
    @Override
    protected void onSatelliteRefreshed() {
        swipeRefresh.setRefreshing(false);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        if (refreshing) {
            refreshing = false;
        }
    }

    /**
     * Shows a controller popup as a timed alert, using the message and duration the popup carries.
     */
    @Override
    protected void onInfoReceived(PopupMessage popup) {
        HubUtils.showTimedAlert(
                app.getStrings().getStringForCulture("msg_generic_popup_title", hubController.getLocalizations().getCulture()),
                popup.getMessage(),
                popup.getDuration(),
                this);
    }

    /**
     * Copies the relay's StatusRecord into the hub data store field by field. The engine alarm is
     * on for any EA mode except EA_Off. Each mode code becomes a one-character string through %c,
     * so a code of 65 is stored as "A".
     */
    @Override
    protected void onDeviceReset() {
        StatusRecord status = hubController.getSessionHub().getRelay().getState();
        HubDataController hubData = hubController.getStore();
        hubData.setAlarmStat(status.isActive());
        hubData.setAlarmEng(status.getEaMode() != StatusRecord.EaMode.EA_Off);
        hubData.setAlarmI0(String.format(Locale.ENGLISH, "%c", (char) status.getPrimaryMode().getCode()));
        hubData.setAlarmI1(String.format(Locale.ENGLISH, "%c", (char) status.getSecondaryMode().getCode()));
        hubData.setAlarmBv(status.getSerial());
        hubData.setAlarmBsoc(status.getCode());
        hubData.setAlarmTMin(status.getMonth());
        hubData.setAlarmTMax(status.getDay());
    }

    @Override
    protected void onDeviceBound() {
        // Example: with alertCount 2, a relay count of 3 beeps and shows 3, while a count of 3 or
        // 1 only updates the text. alertCount is zeroed only in onCreate; other paths reset only
        // the text, so after a reconnect the comparison still uses the last count read.
        int count = hubController.getSessionHub().getRelay().getCount();
        if (count > alertCount) {
            // Notify alarm.
            if (notifySound != null)
                notifySound.playBeep();
        }
        alertCount = count;
        alertCountText.setText(String.format("%d", alertCount));
        // Bound data has arrived, so the read guard armed in onDeviceUnlocked is no longer needed.
        // The null check covers a bind before any guard was ever armed.
        if (readTimeoutTimer != null)
            readTimeoutTimer.cancel();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        if (refreshing)
            refreshing = false;
    }

    /**
     * The controller reports the device busy; the answer is to send the hub state request.
     */
    @Override
    protected void onDeviceBusy() {
        queryHubState();
    }

    /**
     * Refreshes the antenna tile's Bluetooth rows only while that tile is expanded. A collapsed
     * tile gets fresh status from onGroupClick when it is opened again.
     */
    @Override
    protected void onDeviceRenamed() {
        ModeSelector selector = (ModeSelector) tiles.get(ModeSelector.DeviceMode.AntennaHub.getCode());
        if (selector.isActive()) {
            tileAdapter.refreshAntennaBt();
        }
    }

    /**
     * Same pattern for the aux tile: its Bluetooth rows are refreshed only while it is open.
     */
    @Override
    protected void onDeviceMoved() {
        ModeSelector selector = (ModeSelector) tiles.get(ModeSelector.DeviceMode.Aux.getCode());
        if (selector.isActive()) {
            tileAdapter.refreshAuxBt();
        }
    }

    /**
     * Same pattern for the battery tile.
     */
    @Override
    protected void onDeviceClosed() {
        ModeSelector selector = (ModeSelector) tiles.get(ModeSelector.DeviceMode.BatteryHub.getCode());
        if (selector.isActive()) {
            tileAdapter.refreshBatteryBt();
        }
    }

    /**
     * Same pattern for the air conditioning tile.
     */
    @Override
    protected void onDeviceIdle() {
        ModeSelector selector = (ModeSelector) tiles.get(ModeSelector.DeviceMode.AirCond.getCode());
        if (selector.isActive()) {
            tileAdapter.refreshAirCondBt();
        }
    }

    /**
     * Rebuilds every row, whichever tiles are open.
     */
    @Override
    protected void onDeviceOpened() {
        tileAdapter.refreshRows();
    }

    /**
     * Sends one tile command. On the SMS channel the phone must support telephony; otherwise a
     * ChannelException with a localized message ends in the error dialog below. Commands not
     * listed in the switch do nothing. Aux_SetOut and Aux_Names act only on the BLE channel and
     * are silently ignored over SMS.
     */
    @Override
    public void dispatch(HubItem item) {
        try {
            if (item.getValue() == MessageSenderImpl.Channel.SMS)
                if (!HubUtils.hasTelephony(this))
                    throw new ChannelException(hubController.getLocalizations().getString("err_cannot_send_sms"), item.getValue());
            switch (item.getCommand()) {
                case Antenna_Close:
                    hubController.getAntennaData().close();
                    break;
                case Antenna_Open:
                    // Antenna_Open maps to startParking and Antenna_Close to close. Nothing else
                    // in this class drives the antenna.
                    hubController.getAntennaData().startParking();
                    break;
                case Antenna_Status:
                    hubController.getAntennaData().requestStatus();
                    break;
                case Clima_Off:
                    hubController.getClimaData().powerOff();
                    break;
                case Clima_Status:
                    hubController.getClimaData().requestStatus();
                    break;
                case Clima_Set:
                    // A Clima_Set item must be an IndexedHubItem; its index becomes the fan level.
                    hubController.getClimaData().setFanLevel(((IndexedHubItem) item).getIndex());
                    break;
                case Generator_Start:
                    hubController.getGeneratorData().start();
                    break;
                case Generator_Stop:
                    hubController.getGeneratorData().stop();
                    break;
                case Generator_AutoOn:
                    hubController.getGeneratorData().setAutoMode(true);
                    break;
                case Generator_AutoOff:
                    hubController.getGeneratorData().setAutoMode(false);
                    break;
                case Generator_Status:
                    hubController.getGeneratorData().requestStatus();
                    break;
                case Aux_Low0:
                    // The four aux output cases differ only in the level flag and the index 0 or
                    // 1. All of them pass the item's text to setSatellite.
                    hubController.getSessionHub().getTracker().setSatellite(false, 0, item.getText());
                    break;
                case Aux_Low1:
                    hubController.getSessionHub().getTracker().setSatellite(false, 1, item.getText());
                    break;
                case Aux_High0:
                    hubController.getSessionHub().getTracker().setSatellite(true, 0, item.getText());
                    break;
                case Aux_High1:
                    hubController.getSessionHub().getTracker().setSatellite(true, 1, item.getText());
                    break;
                case Aux_Status:
                    // Over SMS a single setDirection call with index -1 is made. Over Bluetooth
                    // each of the four points is set on its own and then tracking starts.
                    if (item.getValue() == MessageSenderImpl.Channel.SMS)
                        hubController.getSessionHub().getTracker().setDirection(IoPoint.Direction.Input, -1);
                    else {
                        hubController.getSessionHub().getTracker().setDirection(IoPoint.Direction.Input, 0);
                        hubController.getSessionHub().getTracker().setDirection(IoPoint.Direction.Input, 1);
                        hubController.getSessionHub().getTracker().setDirection(IoPoint.Direction.Output, 0);
                        hubController.getSessionHub().getTracker().setDirection(IoPoint.Direction.Output, 1);
                        hubController.getSessionHub().getTracker().startTracking();
                    }
                    break;
                case Aux_SetOut:
                    // An Aux_SetOut item must be a StatusHubItem. Its enabled flag and index
                    // choose the output.
                    if (item.getValue() == MessageSenderImpl.Channel.BLE)
                        hubController.getSessionHub().getTracker().setEnabled(((StatusHubItem) item).isEnabled(), ((StatusHubItem) item).getIndex());
                    break;
                case Aux_Names:
                    if (item.getValue() == MessageSenderImpl.Channel.BLE) {
                        hubController.getSessionHub().getTracker().track(IoPoint.Direction.Input, 0);
                        hubController.getSessionHub().getTracker().track(IoPoint.Direction.Input, 1);
                        hubController.getSessionHub().getTracker().track(IoPoint.Direction.Output, 0);
                        hubController.getSessionHub().getTracker().track(IoPoint.Direction.Output, 1);
                    }
                    break;
                // Goes to the session's resettable device, the same device that onGroupClick's
                // Tracking case reads as enabled.
                case Tracking_request:
                    hubController.getSessionHub().getResettable().reset3();
                    break;
                case Battery_Status:
                    hubController.getBatteryData().requestStatus();
                    break;
                default:
                    break;
            }
        } catch (NoNumberException ex) {
            // No hub number stored yet: ask the user for one.
            final LocalizedStringParser strings = app.getStrings();
            final LocalizedStringParser localized = hubController.getLocalizations();
            // The entered number is trimmed and stored only if it is not empty. The failed command
            // is not sent again, so the user has to trigger it once more.
            HubUtils.showHintInputDialog(
                    localized.getString("dialog_input_sms"),
                    "+393335555555",
                    this,
                    strings.getStringForCulture("save", localized.getCulture()),
                    strings.getStringForCulture("cancel", localized.getCulture()),
                    new EditTextDialogListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String number = getEditText().getText().toString().trim();
                                if (number.length() > 0) {
                                    hubController.getStore().setHubSmsNum(number);
                                }
                            } catch (Exception e) {
                                Log.e("HubMainActivity", e.getMessage());
                            }
                        }
                    });
        } catch (ChannelException e) {
            // Channel errors, including the missing telephony case above, reach the user as an
            // error dialog and are also logged with their stack trace.
            HubUtils.showInfoDialog(
                    app.getStrings().getStringForCulture("error", hubController.getLocalizations().getCulture()),
                    e.getMessage(),
                    app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                    this);
            Log.e("HubMainActivity", e.getMessage(), e);
        }
    }

    /**
     * Refreshes the generator tile's Bluetooth rows only while that tile is open.
     */
    @Override
    protected void onDeviceUpdated() {
        ModeSelector selector = (ModeSelector) tiles.get(ModeSelector.DeviceMode.Generator.getCode());
        if (selector.isActive())
            tileAdapter.refreshGeneratorBt();
    }

    /**
     * No action on state changes; open and close are tracked in onDrawerOpened and onDrawerClosed.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Code 11 returns from the location settings screen. If location is now on, the permission
     * step of startScan runs again; if it is still off, the location error shows after 2 s. Code
     * 10 returns from the Bluetooth enable prompt, and a cancel stops onResume from asking again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (HubUtils.isLocationEnabled(this)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
                else
                    hubController.clearMenuListener();
            } else {
                Handler h = new Handler();
                h.postDelayed(
                        this::postLocationDeniedDialog,
                        2000);
            }
        } else if (requestCode == 10) {
            if (resultCode == RESULT_CANCELED)
                enablePromptAllowed = false;
        }
    }

    /**
     * Shows the disconnecting spinner unless one is already up. After 250 ms it stops the hub and
     * finishes with RESULT_OK, giving the spinner time to appear first.
     */
    @Override
    public void onBackPressed() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(
                    app.getStrings().getStringForCulture(
                            "progress_bt_disconnecting",
                            hubController.getLocalizations().getCulture()));
            progressDialog.show();
        }
        Handler h = new Handler();
        h.postDelayed(
                this::postFinishDisconnected,
                250);
    }

    /**
     * Opens the alarm list only while connected; otherwise the click does nothing.
     */
    public void onClickOpenNotify(View v) {
        if (connected)
            startActivity(new Intent(this, HubNotifyActivity.class));
    }

    /**
     * Builds the screen once. It takes the shared controller from AppContext and prepares the
     * notify beep, the pull-refresh handler, a spinner the user cannot cancel, and the tile list
     * with its adapter. The controller listeners are attached later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_main);
        app = (AppContext) AppContext.getControllerProvider().getController();
        hubController = app.getHubController();
        // Starts from the controller's auto-reconnect flag; onResume reads it again before
        // choosing a path.
        useBluetooth = hubController.isAutoReconnect();
        notifySound = new BeepPlayer(this);
        notifySound.setResourceId(R.raw.notify);
        alertCount = 0;
        alertCountText = findViewById(R.id.main_alert_count_txt);
        alertCountLabel = findViewById(R.id.main_alert_count_lbl);
        swipeRefresh = findViewById(R.id.main_swipe_refresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        onSwipeRefresh();
                    }
                });
        // An unscheduled Timer, so cancelConnectTimeout and onDestroy never find this field null.
        connectTimeoutTimer = new Timer();
        enablePromptAllowed = true;
        initialized = false;
        connected = false;
        progressDialog = new ProgressDialog(this);
        // The user cannot dismiss the spinner; only the code paths here hide it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        buildTiles();
        tileList = findViewById(R.id.main_tile_list);
        tileList.setOnGroupClickListener(this);
        tileList.setOnGroupExpandListener(this);
        tileList.setOnGroupCollapseListener(this);
        // The adapter gets the same tiles list this class indexes, plus this activity as its
        // command handler.
        tileAdapter = new HubExpandableAdapter(this, tiles, this);
        tileList.setAdapter(tileAdapter);
        tileList.smoothScrollToPosition(0);
    }

    /**
     * Cancels every timer that was armed, closes the spinner, stops scanning and detaches this
     * activity and its listeners from the controller, undoing what onResume attached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        notifySound.release();
        connectTimeoutTimer.cancel();
        if (readTimeoutTimer != null)
            readTimeoutTimer.cancel();
        if (versionTimer != null)
            versionTimer.cancel();
        if (analysisTimer != null)
            analysisTimer.cancel();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        hubController.stopScan();
        hubController.clearHubListener();
        hubController.clearStateListener();
        hubController.setActivity(null);
    }

    @Override
    public void onDrawerClosed(View v) {
        drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View v) {
        drawerOpen = true;
    }

    /**
     * Decides whether a tile may expand. The header, and any tile whose device is disabled, return
     * true: that consumes the click and keeps the tile shut, and only the disabled non-header
     * tiles show a toast. For enabled tiles the link mode follows useBluetooth, and false lets the
     * list expand or collapse the tile as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int group, long child) {
        if (!drawerOpen) {
            ModeSelector selector = (ModeSelector) tiles.get(group);
            Switchable device = null;
            // Stays false for the header, whose mode falls to the default case, so the header can
            // never expand.
            Boolean enabled = false;
            switch (selector.getMode()) {
                case AntennaHub:
                    device = hubController.getAntennaData();
                    enabled = device.getEnabled();
                    break;
                case AirCond:
                    device = hubController.getClimaData();
                    enabled = device.getEnabled();
                    break;
                case Generator:
                    device = hubController.getGeneratorData();
                    enabled = device.getEnabled();
                    break;
                case Aux:
                    device = hubController.getSessionHub().getTracker();
                    enabled = device.getEnabled();
                    break;
                case BatteryHub:
                    device = hubController.getBatteryData();
                    enabled = device.getEnabled();
                    break;
                case Tracking:
                    device = hubController.getSessionHub().getResettable();
                    enabled = device.getEnabled();
                    break;
                default:
                    break;
            }
            if (enabled) {
                // Set the device communication mode.
                if (selector.getMode() != ModeSelector.DeviceMode.Header) {
                    if (useBluetooth)
                        selector.getDevice().setMode(DeviceLink.LinkMode.BT);
                    else
                        selector.getDevice().setMode(DeviceLink.LinkMode.SMS);
                }
                HubItem item;
                // Request the status only when a collapsed tile is opened over Bluetooth.
                switch (selector.getMode()) {
                    case AntennaHub:
                        // onGroupExpand runs after this click handler, so isActive still shows the
                        // old state here: a false value means the tile is about to open.
                        if (!selector.isActive() && selector.getDevice().getMode() == DeviceLink.LinkMode.BT) {
                            item = new HubItem(HubCommand.Antenna_Status, MessageSenderImpl.Channel.BLE);
                            break;
                        }
                        return false;
                    case AirCond:
                        if (!selector.isActive() && selector.getDevice().getMode() == DeviceLink.LinkMode.BT) {
                            item = new HubItem(HubCommand.Clima_Status, MessageSenderImpl.Channel.BLE);
                            break;
                        }
                        return false;
                    case Generator:
                        if (!selector.isActive() && selector.getDevice().getMode() == DeviceLink.LinkMode.BT) {
                            item = new HubItem(HubCommand.Generator_Status, MessageSenderImpl.Channel.BLE);
                            break;
                        }
                        return false;
                    case Aux:
                        if (!selector.isActive() && selector.getDevice().getMode() == DeviceLink.LinkMode.BT) {
                            // Aux first asks for the point names and then, through the shared
                            // dispatch below, for their state.
                            dispatch(new HubItem(HubCommand.Aux_Names, MessageSenderImpl.Channel.BLE));
                            item = new HubItem(HubCommand.Aux_Status, MessageSenderImpl.Channel.BLE);
                            break;
                        }
                        return false;
                    case BatteryHub:
                        if (!selector.isActive() && selector.getDevice().getMode() == DeviceLink.LinkMode.BT) {
                            item = new HubItem(HubCommand.Battery_Status, MessageSenderImpl.Channel.BLE);
                            break;
                        }
                        return false;
                    default:
                        return false;
                }
                // Reached only through a break above, so item always holds the status command for
                // the tile being opened.
                dispatch(item);
                return false;
            } else {
                if (selector.getMode() != ModeSelector.DeviceMode.Header)
                    HubUtils.showToast(hubController.getLocalizations().getString("warn_tile_unavailable"), this, Toast.LENGTH_LONG);
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the tile closed. The onDevice hooks read this flag to skip refreshing rows that are
     * not shown.
     */
    @Override
    public void onGroupCollapse(int group) {
        ModeSelector selector = (ModeSelector) tiles.get(group);
        selector.deactivate();
    }

    /**
     * Marks the tile open, so the matching onDevice hook refreshes its rows.
     */
    @Override
    public void onGroupExpand(int group) {
        ModeSelector selector = (ModeSelector) tiles.get(group);
        selector.activate();

    }

    /**
     * The home button behaves like back: it disconnects and leaves.
     */
    public void onHomeClick(View v) {
        onBackPressed();
    }

    /**
     * Opens the navigation drawer from code, which still works although onResume locks it closed
     * against swipes. Each menu title is set again from the controller's localization, so a
     * language change shows on the next open. Nothing happens during a pull refresh.
     */
    public void onMenuClick(View v) {
        if (!refreshing) {
            DrawerLayout drawerLayout = findViewById(R.id.main_drawer_layout);
            drawerLayout.openDrawer(GravityCompat.START);
            NavigationView navigationView = findViewById(R.id.main_nav_view);
            Menu menu = navigationView.getMenu();
            final LocalizedStringParser strings = hubController.getLocalizations();
            menu.findItem(R.id.nav_hub_close).setTitle(strings.getString("menu_main"));
            menu.findItem(R.id.nav_hub_list).setTitle(strings.getString("menu_hub_list"));
            menu.findItem(R.id.nav_hub_sms).setTitle(strings.getString("menu_sms_config"));
            menu.findItem(R.id.nav_hub_aux).setTitle(strings.getString("menu_io_config"));
            menu.findItem(R.id.nav_hub_notify).setTitle(strings.getString("menu_alarms"));
            menu.findItem(R.id.nav_hub_langs).setTitle(strings.getString("menu_lang"));
            menu.findItem(R.id.nav_hub_info).setTitle(strings.getString("menu_info"));
        }
    }

    /**
     * Clears the launching intent's data URI, so a later read of getIntent() finds none.
     */
    @Override
    protected void onPause() {
        getIntent().setData(null);
        super.onPause();
    }

    /**
     * Answers the coarse location request from startScan and onActivityResult. A grant calls
     * clearMenuListener. A refusal, or an empty result when the request was interrupted, shows the
     * error dialog after 2 s.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                hubController.clearMenuListener();
            else {
                Handler h = new Handler();
                h.postDelayed(
                        this::postBluetoothErrorDialog,
                        2000);
            }
    }

    /**
     * Attaches this screen to the controller each time it comes to the front. It then picks a path
     * from useBluetooth, read again from the controller, and from hasNoPendingDevice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This block runs on every resume but the one that follows UpgradeDialogListener, which
        // sets initialized; that resume only clears it again.
        if (!initialized) {
            drawerOpen = false;
            refreshing = false;
            hubController.setActivity(this);
            hubController.setStateListener(satellitePoster);
            hubController.setHubListener(devicePoster);
            final DrawerLayout drawerLayout = findViewById(R.id.main_drawer_layout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Removing the listener before adding it keeps a single drawer listener, however many
            // times this runs.
            drawerLayout.removeDrawerListener(this);
            drawerLayout.addDrawerListener(this);
            final NavigationView navigationView = findViewById(R.id.main_nav_view);
            navigationView.setNavigationItemSelectedListener(hubController.initDrawerMenu(this, drawerLayout));
            // Pull to refresh stays off until a Bluetooth link is reported.
            if (!hubController.isBleConnected())
                swipeRefresh.setEnabled(false);
            useBluetooth = hubController.isAutoReconnect();
            // SMS mode. With no dialog up, it either reports missing BLE support, starts a scan
            // when a link is reported, asks to turn Bluetooth on if still allowed, or connects the
            // pending device under the spinner. Whichever path runs, modules and tiles are reset
            // and the screen is marked not connected.
            if (!useBluetooth) {
                if (!progressDialog.isShowing()) {
                    if (!hubController.isBleAvailable()) {
                        progressDialog.dismiss();
                        HubUtils.showInfoDialog(
                                app.getStrings().getStringForCulture("error", hubController.getLocalizations().getCulture()),
                                app.getStrings().getStringForCulture("err_ble_not_supported", hubController.getLocalizations().getCulture()),
                                app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                                this);
                    } else if (hubController.hasNoPendingDevice()) {
                        if (hubController.isBleConnected())
                            startScan();
                        else {
                            if (enablePromptAllowed) {
                                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBluetoothIntent, 10);
                            }
                        }
                    } else {
                        // The spinner stays up until a connect callback or a guard replaces or
                        // dismisses it.
                        progressDialog.show();
                        hubController.connectPendingDevice();
                    }
                }
                hubController.resetModules();
                collapseAllTiles();
                connected = false;
            } else {
                // Bluetooth mode with nothing pending means the link survived. The screen is
                // marked connected, the hub state is requested, and each expanded tile asks for
                // fresh status over Bluetooth.
                if (hubController.hasNoPendingDevice()) {
                    swipeRefresh.setEnabled(true);
                    tileAdapter.refreshRows();
                    connected = true;
                    queryHubState();
                    // Refresh the status of every open tile.
                    Iterator<ModeSelector> iter = tiles.iterator();
                    while (iter.hasNext()) {
                        ModeSelector selector = iter.next();
                        if (selector.isActive()) {
                            HubItem item = null;
                            switch (selector.getMode()) {
                                case AntennaHub:
                                    item = new HubItem(HubCommand.Antenna_Status, MessageSenderImpl.Channel.BLE);
                                    break;
                                case AirCond:
                                    item = new HubItem(HubCommand.Clima_Status, MessageSenderImpl.Channel.BLE);
                                    break;
                                case Generator:
                                    item = new HubItem(HubCommand.Generator_Status, MessageSenderImpl.Channel.BLE);
                                    break;
                                case Aux:
                                    dispatch(new HubItem(HubCommand.Aux_Names, MessageSenderImpl.Channel.BLE));
                                    item = new HubItem(HubCommand.Aux_Status, MessageSenderImpl.Channel.BLE);
                                    break;
                                case BatteryHub:
                                    item = new HubItem(HubCommand.Battery_Status, MessageSenderImpl.Channel.BLE);
                                    break;
                                default:
                                    // continue skips tiles with no status command, such as the
                                    // header.
                                    continue;
                            }
                            dispatch(item);
                        }
                    }

                } else {
                    // A pending device on a live link: the current link is dropped with
                    // auto-reconnect off, and the pending device is connected under the spinner
                    // with tiles reset.
                    hubController.setAutoReconnect(false);
                    hubController.disconnect(false);
                    if (!progressDialog.isShowing())  {
                        progressDialog.show();
                    }
                    hubController.connectPendingDevice();
                    hubController.resetModules();
                    collapseAllTiles();
                    connected = false;
                }
            }
            // The alarm label is localized again on each setup pass, and the shown count restarts
            // at 0.
            alertCountLabel.setText(hubController.getLocalizations().getString("main_notify_lable"));
            alertCountText.setText("0");
        } else
            initialized = false;
    }

    /**
     * Third step: the hub answered the version request. The hub's version string is rebuilt from
     * the status frame and compared with the bundled firmware name. Equal versions, or no bundled
     * file, go straight to the startup queries. A newer hub gets an app-update notice and no
     * queries. An older hub is offered an upgrade if it is detected; otherwise it still gets the
     * queries.
     */
    @Override
    protected void onDeviceUnlocked() {
        versionTimer.cancel();
        boolean flag = true;
        String moduleVersion = hubController.getFirmwareFileName();
        if (moduleVersion != null) {
            StatusFrame frame = hubController.getSessionHub().getMainUnit().getStatusFrame();
            // Example: parts "A", 1, "B", 2 and 3 give "A1-B23", and the number compared is
            // everything from index 4 on, here 23. Both strings must hold a decimal integer from
            // that index, or parseInt throws NumberFormatException.
            String stateVersion = String.format(
                    Locale.ENGLISH,
                    "%s%d-%s%d%d",
                    frame.readThird(),
                    frame.readFourth(),
                    frame.readFirst(),
                    frame.readSecond(),
                    frame.readThirdByte());
            // Compare the version reported by the hub with the bundled firmware version.
            if (!stateVersion.equals(moduleVersion)) {
                int fileVersion = Integer.parseInt(moduleVersion.substring(4));
                int stateNumber = Integer.parseInt(stateVersion.substring(4));
                // With the hub at "A1-B23" and a bundled "A1-B20", 23 beats 20, so the user is
                // told to update the app, and the close button stops all controller activity.
                if (stateNumber > fileVersion) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    HubUtils.showNeutralDialog(
                                            app.getStrings().getStringForCulture("warn", hubController.getLocalizations().getCulture()),
                                            hubController.getLocalizations().getString("msg_upd_app"),
                                            app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                                            HubMainActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    hubController.stopAll();
                                                }
                                            });
                                }
                            });
                    flag = false;
                } else if (stateNumber < fileVersion) {
                    // An older hub for which isHubDetected is false still gets the normal startup
                    // queries here. flag is cleared anyway, so they do not run twice.
                    if (!hubController.isHubDetected()) {
                        startReadTimeout();
                        queryAuxConfig();
                        queryAuxNames();
                        queryHubState();
                        queryTileStatuses();
                        queryGeneratorState();
                        tileAdapter.refreshRows();
                    } else {
                        // A detected older hub is offered the upgrade instead of being queried.
                        // Its answer goes to UpgradeDialogListener, as with the version guard.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = app.getStrings().getStringForCulture("warn", hubController.getLocalizations().getCulture());
                                        String message = hubController.getLocalizations().getString("msg_upd_hub");
                                        String yes = app.getStrings().getStringForCulture("ok", hubController.getLocalizations().getCulture());
                                        String no = app.getStrings().getStringForCulture("cancel", hubController.getLocalizations().getCulture());
                                        HubUtils.showConfirmDialog(title, message, yes, no, HubMainActivity.this, new UpgradeDialogListener(HubMainActivity.this));
                                    }
                                });
                    }
                    flag = false;
                }
            }
        }
        // Startup data load. The 7.5 s read guard is armed before the queries so that
        // onDeviceBound can cancel it; the query helpers then run in this fixed order and the rows
        // are rebuilt.
        if (flag) {
            startReadTimeout();
            queryAuxConfig();
            queryAuxNames();
            queryHubState();
            queryTileStatuses();
            queryGeneratorState();
            tileAdapter.refreshRows();
        }
    }

    @Override
    public void onDrawerSlide(View v, float offset) {
    }

    /**
     * Answers both upgrade confirm dialogs. OK opens the programming screen and sets initialized,
     * so the next onResume skips its setup once. Any other button disconnects with true and
     * explains that the upgrade was cancelled.
     */
    private class UpgradeDialogListener implements DialogInterface.OnClickListener {
        /**
         * Every caller passes HubMainActivity.this, so this is the same instance as the outer
         * activity.
         */
        private HubMainActivity activity;

        UpgradeDialogListener(HubMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent i = new Intent(HubMainActivity.this, HubProgrammingActivity.class);
                activity.startActivity(i);
                // Set after starting the programming screen, so the resume on return keeps this
                // screen's state instead of reconnecting.
                initialized = true;
            } else {
                hubController.disconnect(true);
                HubUtils.showInfoDialog(
                        app.getStrings().getStringForCulture("warn", hubController.getLocalizations().getCulture()),
                        hubController.getLocalizations().getString("msg_upd_hub_cancel"),
                        app.getStrings().getStringForCulture("close", hubController.getLocalizations().getCulture()),
                        HubMainActivity.this);
            }
        }
    }
}
