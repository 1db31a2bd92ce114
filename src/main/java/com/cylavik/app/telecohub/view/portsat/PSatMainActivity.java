/*
 * Drives the portable-satellite main screen: it finds and connects a BLE peripheral, checks its
 * firmware and criteria versions against the bundled files, and offers updates. onResume attaches
 * the activity to the shared PSatController and usually starts startBleScan. The controller then
 * calls back through onSatelliteStopped, onSatelliteCleared and onSensorCalibrated, and these
 * steps start java.util.Timer timeouts that later steps cancel. Criteria updates run
 * FirmwareUploadTask and then FirmwareVerifyTask, linked by the uploadTask field, while firmware
 * updates hand off to PSatProgrammingActivity. handleCommand turns PSatCommandRequest values,
 * including the satellite picker's result, into calls on the controller's sat manager.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.LocationListener;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.psat.FirmwareUpdater;
import app.psat.FirmwareUploadTask;
import app.psat.FirmwareVerifyTask;
import app.psat.PSatController;
import app.psat.UploadListener;
import app.psat.VerifyListener;
import app.lorlatra.AbsLorlaTraController;
import app.lannevex.LocalizedLabel;
import app.lannevex.ModeSelector;
import app.lannevex.PopupMessage;
import messaging.ChannelException;
import messaging.MessageSenderImpl;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import satellitedata.IndexedSatellite;
import satellitedata.SatelliteInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the list, drawer, command, location and firmware task listener interfaces itself, so
 * this one instance is passed wherever such a listener is needed, and all device traffic goes
 * through the controller taken in onCreate.
 */
public class PSatMainActivity extends BaseActivity   
    implements 
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener,
        DrawerLayout.DrawerListener,
        PSatCommandListener,
        LocationListener,
        UploadListener,
        VerifyListener
{
    /**
     * Application-wide context that supplies localized strings; finishWithResult also uses it to
     * stop the PortSat service.
     */
    private AppContext              app;
    private TextView                alertCountLabel;
    private TextView                alertCountText;
    /**
     * Shared controller taken from app in onCreate; it outlives this activity, so onResume
     * attaches it and onDestroy clears its listeners and detaches it.
     */
    private PSatController          controller;
    private PSatExpTreeListAdapter  tileAdapter;
    private ExpandableListView      tileList;
    /**
     * Raw list of ModeSelector rows built by initTiles, with the header at index 0 and the
     * AntennaPSat tile at index 1, which is why many callbacks test tiles.get(1).isActive().
     */
    private List                    tiles;
    /**
     * Single spinner reused for scanning, connecting, discovering and disconnecting; callers
     * change its message and check isShowing before show or dismiss.
     */
    private ProgressDialog          progressDialog;
    /**
     * Horizontal progress dialog created anew for each criteria upload in CriteriaConfirmListener;
     * it stays null until the first upload and is later reused for verification.
     */
    private ProgressDialog          criteriaDialog;
    /**
     * Each timeout gets a new Timer because a cancelled java.util.Timer cannot schedule again;
     * these fields keep the latest one so it can be cancelled.
     */
    private Timer                   readTimer;
    private Timer                   connectTimer;
    private Timer                   analysisTimer;
    private Timer                   versionTimer;
    private Timer                   updateTimer;
    /**
     * Cleared when the user cancels the Bluetooth enable prompt (request code 10), so later
     * onResume calls stop prompting.
     */
    private boolean                 btPromptAllowed;
    /**
     * Kept up to date by the drawer callbacks; while it is true, onGroupClick lets every click
     * through.
     */
    private boolean                 drawerOpen;
    /**
     * Local copy of the controller's manual mode; assignments are paired with
     * controller.setManualMode, and onCreate and onResume read it back from the controller.
     */
    private boolean                 manualMode;
    private SwipeRefreshLayout      refreshLayout;
    /**
     * Set by onExpired when the calibration help cannot show because progressDialog is up;
     * onSensorDisabled shows the help after it dismisses the spinner.
     */
    private boolean                 calibrationPending;
    /**
     * True from the start of a refresh until onResume, onSatelliteCleared or onSatelliteRefreshed
     * clears it; while it is set, onMenuClick does nothing.
     */
    private boolean                 busy;
    /**
     * Non-null only while a criteria upload is running or waiting for verification;
     * startCriteriaCheck acts only when it is set, and the update timeout, onVerified,
     * onSensorCalibrated and a declined criteria prompt clear it.
     */
    private FirmwareUploadTask      uploadTask;

    /**
     * Answers the criteria update prompt shown by onSensorCalibrated. Accepting starts the upload
     * under a 40 s limit; any other button drops the upload state and stops the sat manager's
     * scan.
     */
    private class CriteriaConfirmListener implements DialogInterface.OnClickListener {
        private PSatMainActivity activity;

        CriteriaConfirmListener(PSatMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (HubUtils.isPlatformSupported(activity)) {
                    // The read timeout armed in onSensorCalibrated would otherwise fire during the
                    // upload and disconnect the controller.
                    if (readTimer != null) readTimer.cancel();

                    // A new dialog for each upload; onSuccess later changes its message, and
                    // startCriteriaCheck hands it to the verify task.
                    criteriaDialog = new ProgressDialog(activity);
                    criteriaDialog.setCancelable(false);
                    criteriaDialog.setCanceledOnTouchOutside(false);
                    criteriaDialog.setIndeterminate(true);
                    criteriaDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    criteriaDialog.setTitle(controller.getLocalizer().getString("progress_upd_criteria"));
                    criteriaDialog.setMessage(controller.getLocalizer().getString("progress_upd_criteria_write"));
                    criteriaDialog.show();

                    try {
                        // The timeout starts before the task is built, so a stalled upload is
                        // reported after 40 s; if building or running the task throws, the catch
                        // below cancels the timeout again.
                        scheduleUpdateTimeout();

                        // The activity is passed both as context and as the listener that receives
                        // the task's outcome.
                        uploadTask = new FirmwareUploadTask(activity, controller, 0, criteriaDialog, activity);
                        uploadTask.execute(new Void[0]);
                    } catch (IOException e) {
                        // An IOException is reported as a missing criteria file: the timeout is
                        // cancelled and the progress dialog closed before the warning shows.
                        Log.e("PSatMainActivity", e.getMessage(), e);

                        updateTimer.cancel();
                        criteriaDialog.dismiss();

                        String caption = app.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                        String message = controller.getLocalizer().getString("upd_crit_file_not_found");
                        String confirm = app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());

                        HubUtils.showInfoDialog(caption, message, confirm, activity);
                    }
                } else {
                    // When writing is not supported on this platform, nothing starts and an error
                    // dialog shows instead.
                    String caption = app.getStrings().getString("error");
                    String message = app.getStrings().getString("err_write_denied");
                    String confirm = app.getStrings().getString("close");

                    HubUtils.showInfoDialog(caption, message, confirm, activity);
                }
            } else {
                // Declining clears uploadTask, so a later sensor error or loss does not start a
                // verification.
                uploadTask = null;
                releaseSatManager();
            }
        }
    }

    /**
     * Answers the firmware update prompts. forceQuit is false when onSensorCalibrated offers an
     * update to a device that answered, and true when the version timeout fires; it decides
     * whether the device is sent home first and is passed on to PSatProgrammingActivity.
     */
    private class ProgrammingConfirmListener implements DialogInterface.OnClickListener {
        private PSatMainActivity activity;
        private boolean forceQuit;

        ProgrammingConfirmListener(PSatMainActivity activity, boolean forceQuit) {
            this.activity = activity;
            this.forceQuit = forceQuit;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (HubUtils.isPlatformSupported(activity)) {
                    if (!forceQuit) {
                        try {
                            // Only a device that answered its version query is sent home; a
                            // failure is logged and the programming screen still opens.
                            controller.getSatManager().sendHome();
                        } catch (Exception e) {
                            Log.e("PSatMainActivity", e.getMessage(), e);
                        }
                    }

                    Intent programACustomActivity = new Intent(PSatMainActivity.this, PSatProgrammingActivity.class);
                    programACustomActivity.putExtra("INTENT_ASAT_FORCE_APP_QUIT", forceQuit);
                    activity.startActivity(programACustomActivity);

                    // Marks the controller enabled, so that onResume, when the user comes back,
                    // takes its post-programming branch instead of starting a new scan.
                    controller.setEnabled(true);
                } else {
                    HubUtils.showInfoDialog(
                            app.getStrings().getString("error"),
                            app.getStrings().getString("err_write_denied"),
                            app.getStrings().getString("close"),
                            activity);
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Declining shows a notice. Closing it resumes normal reading when the device had
                // answered, or only logs when the version query had timed out, and it refreshes
                // the tiles in both cases.
                HubUtils.showNeutralDialog(app.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture()),
                        controller.getLocalizer().getString("msg_upd_psat_cancel"),
                        app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                        PSatMainActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                if (!forceQuit) {
                                    // This is the read sequence that also ends onSensorCalibrated:
                                    // the read timeout is armed, the device is put in read mode,
                                    // the scan is stopped, and a pause, retune and status request
                                    // follow.
                                    scheduleReadTimeout();

                                    fetchSat();
                                    releaseSatManager();
                                    initSatStatus();
                                } else {
                                    Log.w("PSatMainActivity", "Connection timeout: user select cancel update!");
                                }

                                tileAdapter.refreshAll();
                            }
                        });
            } else {
                // Any button other than positive or negative, such as a third option passed to
                // showDialog by the version timeout, retries through handleRefresh.
                handleRefresh();
            }
        }
    }

    /**
     * Arms a 7.5 s limit once reading starts; onSensorDisabled and an accepted criteria update
     * cancel it. On expiry the controller disconnects and an error dialog is posted to the UI
     * thread.
     */
    private void scheduleReadTimeout() {
        readTimer = new Timer();
        readTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This run method executes on the Timer's own thread, and only the dialog below is
                // built inside runOnUiThread.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                controller.disconnect();

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        String caption = app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture());
                        String message = app.getStrings().getStringForCulture("bt_init_read_timeout", controller.getLocalizer().getCulture());
                        String confirm = app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());

                        HubUtils.showInfoDialog(caption, message, confirm, PSatMainActivity.this);
                    }
                });
            }
        }, 7500);
    }

    /**
     * Arms a 5 s limit for the analysis that onSatelliteStopped starts with scanDevices;
     * onSatelliteCleared cancels it. Unlike the read timeout, expiry does not disconnect: it only
     * closes the spinner and warns.
     */
    private void scheduleAnalysisTimeout() {
        analysisTimer = new Timer();
        analysisTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        String message = controller.getLocalizer().getString("bt_analysis_timeout");

                        HubUtils.showInfoDialog(
                                        app.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture()),
                                        message,
                                        app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                                        PSatMainActivity.this);
                    }
                });
            }
        }, 5000);
    }

    /**
     * Arms a 7.5 s limit for the version answers that resetSatState requests; onSensorCalibrated
     * cancels it. On expiry, a device reported ready gets an ok, cancel and retry dialog whose
     * listener has forceQuit true, so it can still be reprogrammed; any other device gets only an
     * error.
     */
    private void scheduleVersionTimeout() {
        versionTimer = new Timer();
        versionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) progressDialog.dismiss();

                if (controller.isSelectedPeripheralReady()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String caption = app.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                            String message = controller.getLocalizer().getString("err_version_timeout");
                            String ok = app.getStrings().getStringForCulture("ok", controller.getLocalizer().getCulture());
                            String cancel = app.getStrings().getStringForCulture("cancel", controller.getLocalizer().getCulture());
                            String retry = app.getStrings().getStringForCulture("retry", controller.getLocalizer().getCulture());
                            HubUtils.showDialog(caption, message, ok, cancel, retry,
                                    PSatMainActivity.this,
                                    new ProgrammingConfirmListener(PSatMainActivity.this, true));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String caption = app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture());
                            String message = controller.getLocalizer().getString("err_version_timeout_noupgrade");
                            String confirm = app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());

                            HubUtils.showInfoDialog(caption, message, confirm, PSatMainActivity.this);
                        }
                    });
                }
            }
        }, 7500);
    }

    /**
     * 10 s limit for a connection. onSatelliteStopped cancels it. On expiry, manual mode and the
     * service are switched off and the alert count is reset.
     */
    private void scheduleConnectTimeout() {
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Expiry puts the screen back in the non-manual, inactive state and stops
                        // the pull-to-refresh spinner.
                        refreshLayout.setRefreshing(false);
                        manualMode = false;
                        controller.setManualMode(false);
                        controller.setServiceActive(false);
                        tileAdapter.refreshAll();

                        alertCountText.setText("0");

                        HubUtils.showToast(
                                app.getStrings().getStringForCulture("bt_connect_timeout", controller.getLocalizer().getCulture()),
                                PSatMainActivity.this, Toast.LENGTH_LONG);
                    }
                });
            }
        }, 10000);
    }

    /**
     * Starts BLE discovery, which needs location services on and fine location granted. A missing
     * permission is requested with code 10 and answered in onRequestPermissionsResult, and
     * location that is off opens settings with code 11, answered in onActivityResult; both answers
     * retry through controller.startScanning.
     */
    private void startBleScan() {
        // The spinner may already be up, for example from a previous step, and in that case its
        // current message is kept.
        if (!progressDialog.isShowing()) {
            String message = controller.getLocalizer().getString("progress_bt_scanning");

            progressDialog.setMessage(message);
            progressDialog.show();
        }

        if (HubUtils.isLocationEnabled(this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10);
            } else {
                controller.startScanning();
            }
        } else {
            // Open up the Location Settings screen for the user to enable GPS.
            startActivityForResult(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                11);
        }
    }

    /**
     * Depends on connectTimer never being null, which onCreate ensures by creating an unscheduled
     * Timer.
     */
    private void cancelConnectTimeout() {
        connectTimer.cancel();
    }

    /**
     * Starts verification of an uploaded criteria file and is called by onSensorError and
     * onSensorLost. Without a pending uploadTask it does nothing, so these events are ignored
     * outside an update.
     */
    private void startCriteriaCheck() {
        if (uploadTask != null) {
            // The upload's dialog is closed and its 40 s timeout cancelled before the verify task
            // takes over the same dialog.
            if ((criteriaDialog != null) && criteriaDialog.isShowing()) {
                criteriaDialog.dismiss();
            }
            if (updateTimer != null) updateTimer.cancel();

            try {
                criteriaDialog.setMessage(controller.getLocalizer().getString("progress_upd_criteria_check"));

                FirmwareVerifyTask verificationTask = new FirmwareVerifyTask(controller, uploadTask,
                        criteriaDialog, this);
                verificationTask.execute(new Void[0]);
            } catch (Exception e) {
                Log.e("PSatMainActivity", e.getMessage(), e);

                HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                        controller.getLocalizer().getString("upd_crit_file_error"),
                        app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                        this);
            }
        }
    }

    /**
     * Stops the sat manager's scan. A ChannelException is logged and any other exception is
     * swallowed, so no Exception reaches the caller.
     */
    private void releaseSatManager() {
        try {
            controller.getSatManager().stopScan();
        } catch (ChannelException e) {
            Log.e("PSatMainActivity", e.getMessage(), e);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDrawerStateChanged(int status) {
    }

    /**
     * Builds the two rows, the header at index 0 and AntennaPSat at index 1, and activates the
     * second so the tile-gated callbacks act from the start.
     */
    private void initTiles() {
        tiles = new ArrayList();
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Header));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.AntennaPSat));
        ((ModeSelector)tiles.get(1)).activate();
    }

    /**
     * Last step of onBackPressed: stops the PortSat service in the app context, then returns
     * RESULT_OK to the caller.
     */
    private void finishWithResult() {
        app.stopPortSat();

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Shown when location services are still off after the user returns from settings (code 11);
     * it also closes the scan spinner so the screen is usable.
     */
    private void showLocationDenied() {
        HubUtils.showInfoDialog(
                    app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                    app.getStrings().getStringForCulture("err_location_denied", controller.getLocalizer().getCulture()),
                    app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                    this);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shown when the location permission is denied (code 10), with the same dialog and spinner
     * handling as showLocationDenied.
     */
    private void showLocationDeniedAgain() {
        HubUtils.showInfoDialog(
                app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                app.getStrings().getStringForCulture("err_location_denied", controller.getLocalizer().getCulture()),
                app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                this);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs 1 s after the user returns from programming with the command queue finished, and
     * re-reads the versions under the version timeout, as onSatelliteCleared does.
     */
    private void restartSatSession() {
        scheduleVersionTimeout();

        resetSatState();
    }

    /**
     * Pull-to-refresh handler, also reached through the retry button. In manual mode it restarts
     * the session under the 10 s connect timeout unless the sat manager is searching; outside
     * manual mode it starts a new BLE scan.
     */
    private void handleRefresh() {
        if (controller.isManualMode()) {
            if (!controller.getSatManager().isSearching()) {
                busy = true;

                controller.resetSession();
                tileAdapter.refreshAll();

                manualMode = false;
                controller.setManualMode(false);

                controller.scheduleRestart();

                scheduleConnectTimeout();
            } else {
                // A search is already running, so only the spinner is stopped.
                refreshLayout.setRefreshing(false);
            }
        } else {
            busy = true;

            refreshLayout.setRefreshing(false);

            startBleScan();
        }
    }

    /**
     * Used by onSuccess to request satellite info again after a criteria upload; exceptions are
     * handled as in releaseSatManager.
     */
    private void requestSatelliteInfo() {
        try {
            controller.getSatManager().requestSatelliteInfo();
        } catch (ChannelException e) {
            Log.e("PSatMainActivity", e.getMessage(), e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pause, retune and status request, in that order; a ChannelException at any step skips the
     * rest and is only logged.
     */
    private void initSatStatus() {
        try {
            controller.getSatManager().sendPause();
            controller.getSatManager().sendRetune();
            controller.getSatManager().requestStatus();
        } catch (ChannelException e) {
            Log.e("PSatMainActivity", e.getMessage(), e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the version read. Callers arm the version timeout just before calling, so a device
     * that stays silent is reported.
     */
    private void resetSatState() {
        try {
            // The criteria version is asked first, so it is known when the firmware version's
            // answer runs the version check in onSensorCalibrated.
            controller.getSatManager().requestSatelliteInfo();
            controller.getSatManager().sendSearchStart();
            controller.getSatManager().reset();
        } catch (ChannelException e) {
            Log.e("PSatMainActivity", e.getMessage(), e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts the sat manager in read mode; callers arm the read timeout just before calling.
     */
    private void fetchSat() {
        try {
            controller.getSatManager().sendReadMode();
        } catch (ChannelException e) {
            Log.e("PSatMainActivity", e.getMessage(), e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Arms a 40 s limit on the criteria upload. On expiry uploadTask is cleared on the Timer
     * thread, so a late sensor error no longer starts verification, and the error dialog is posted
     * to the UI thread; startCriteriaCheck and the upload's IOException path cancel it.
     */
    private void scheduleUpdateTimeout() {
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uploadTask = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (criteriaDialog.isShowing()) {
                            criteriaDialog.dismiss();
                        }

                        String caption = app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture());
                        String message = controller.getLocalizer().getString("upd_crit_file_error");
                        String confirm = app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());

                        HubUtils.showInfoDialog(caption, message, confirm, PSatMainActivity.this);
                    }
                });
            }
        }, 40000);
    }

    public void onClickOpenNotify(View view) {
    }

    /**
     * Only wires views and listeners; connection work is left to onResume, which runs next.
     * manualMode is read from the controller because the controller outlives this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_psat_main);

        // Get application-level internal data model objects.
        app = (AppContext)AppContext.getControllerProvider().getController();
        controller = app.getPortSatController();
        manualMode = controller.isManualMode();

        alertCountText = findViewById(R.id.main_alert_count_txt);
        alertCountLabel = findViewById(R.id.main_alert_count_lbl);
        refreshLayout = findViewById(R.id.main_swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handleRefresh();
            }
        });

        // An unscheduled Timer, so cancelConnectTimeout and onDestroy can cancel it before any
        // connect timeout has been armed.
        connectTimer = new Timer();
        btPromptAllowed = true;
        calibrationPending = false;
        uploadTask = null;

        // Cannot be cancelled by back or by a touch, so it closes only through code.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        initTiles();

        tileList = findViewById(R.id.main_tile_list);
        tileList.setOnGroupClickListener(this);
        tileList.setOnGroupExpandListener(this);
        tileList.setOnGroupCollapseListener(this);

        tileAdapter = new PSatExpTreeListAdapter(this, tiles, this);
        tileList.setAdapter(tileAdapter);
        tileList.smoothScrollToPosition(0);
    }

    /**
     * Cancels the pending timeouts so their tasks do not act on a destroyed activity, then removes
     * every listener this activity gave the controller and detaches from it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (readTimer != null) readTimer.cancel();
        if (versionTimer != null) versionTimer.cancel();
        if (analysisTimer != null) analysisTimer.cancel();
        connectTimer.cancel();
        controller.cancelScan();
        controller.clearLocationListener();
        controller.clearCallback();
        controller.clearListener();

        controller.attachActivity(null);
    }

    @Override
    public void onDrawerClosed(View view) {
        drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerOpen = true;
    }

    /**
     * Returning true consumes the click, so the group does not expand. With the drawer closed, the
     * header is always blocked silently and the AntennaPSat tile is blocked with a toast while the
     * sat manager is disabled; with the drawer open the click passes through.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (!drawerOpen) {
            ModeSelector tile = (ModeSelector)tiles.get(groupPosition);

            Boolean active = false;
            switch (tile.getMode()) {
                case AntennaPSat:
                    active = controller.getSatManager().getEnabled();
                    break;

                default:
                    break;
            }

            if (!active) {
                if (tile.getMode() != ModeSelector.DeviceMode.Header) {
                    HubUtils.showToast(
                            controller.getLocalizer().getString("warn_tile_unavailable"),
                            this, Toast.LENGTH_LONG);
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }

    /**
     * The home button behaves like back, including the delayed disconnect and finish.
     */
    public void onHomeClick(View view) {
        onBackPressed();
    }

    /**
     * Ignored while a refresh is busy. Titles are set each time the drawer opens, so they follow
     * the localizer's current language, and the debug entry stays hidden.
     */
    public void onMenuClick(View view) {
        if (!busy) {
            DrawerLayout drawer = findViewById(R.id.main_drawer_layout);
            drawer.openDrawer(Gravity.START);

            Menu menu = ((NavigationView)findViewById(R.id.main_nav_view)).getMenu();

            LocalizedStringParser lang = controller.getLocalizer();
            (menu.findItem(R.id.nav_psat_close)).setTitle(lang.getString("menu_main"));
            (menu.findItem(R.id.nav_psat_sat_list)).setTitle(lang.getString("menu_sat_list"));
            (menu.findItem(R.id.nav_psat_smart)).setTitle(lang.getString("menu_smart"));
            (menu.findItem(R.id.nav_psat_list)).setTitle(lang.getString("menu_psat_list"));
            (menu.findItem(R.id.nav_psat_lang)).setTitle(lang.getString("menu_lang"));
            (menu.findItem(R.id.nav_psat_update)).setTitle(lang.getString("menu_update"));
            (menu.findItem(R.id.nav_psat_info)).setTitle(lang.getString("menu_info"));

            MenuItem item = menu.findItem(R.id.nav_psat_debug);
            item.setTitle(lang.getString("menu_debug"));
            item.setVisible(false);

        }

    }

    /**
     * Shows the disconnecting spinner and finishes 250 ms later through postFinish;
     * super.onBackPressed is not called, so finishWithResult does the closing.
     */
    @Override
    public void onBackPressed() {
        if (!progressDialog.isShowing()) {
            String message = app.getStrings().getStringForCulture("progress_bt_disconnecting", controller.getLocalizer().getCulture());

            progressDialog.setMessage(message);
            progressDialog.show();
        }
        new Handler().postDelayed(this::postFinish, 250);
    }

    @Override
    protected void onPause() {
        getIntent().setData(null);

        super.onPause();
    }

    /**
     * Answers the code 10 permission request from startBleScan or onActivityResult. A grant starts
     * scanning; a denial, or an empty result array, shows the error after 2 s through
     * postLocationDeniedAgain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                controller.startScanning();
            } else {
                new Handler().postDelayed(this::postLocationDeniedAgain, 2000);
            }
        }
    }

    /**
     * Code 11 comes back from the location settings and repeats startBleScan's checks, and code
     * 200 comes back from the satellite list with INTENT_SAT_INDEX, which is forwarded as
     * Antenna_ChangeSat.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (HubUtils.isLocationEnabled(this)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10);
                } else {
                    controller.startScanning();
                }
            } else {
                new Handler().postDelayed(this::postLocationDenied, 2000);
            }
        } else if (requestCode == 10) {
            // Here code 10 is the Bluetooth enable activity started in onResume; the permission
            // request that shares the code is answered in onRequestPermissionsResult.
            if (resultCode == Activity.RESULT_CANCELED) {
                btPromptAllowed = false;
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                String satIndex = data.getStringExtra("INTENT_SAT_INDEX");

                handleCommand(new PSatCommandRequest(AntennaCommand.Antenna_ChangeSat, MessageSenderImpl.Channel.BLE, satIndex));
            }
        }
    }

    /**
     * Targets for the delayed Handler posts; each forwards its work to runOnUiThread.
     */
    private void postFinish() {
        runOnUiThread(this::finishWithResult);
    }

    private void postLocationDenied() {
        runOnUiThread(this::showLocationDenied);
    }

    private void postLocationDeniedAgain() {
        runOnUiThread(this::showLocationDeniedAgain);
    }

    /**
     * Reattaches the controller and chooses how to connect. Not enabled and not manual: scan, ask
     * to enable Bluetooth, or restore a fallback connection. Manual with a fallback: drop the
     * session and restore it; manual without one: request the AntennaPSat status again. Enabled
     * means the user is back from PSatProgrammingActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        drawerOpen = false;

        busy = false;

        controller.attachActivity(this);

        controller.setListener(satellitePoster);
        controller.setCallback(sensorPoster);
        controller.setLocationListener(this);

        DrawerLayout drawer = findViewById(R.id.main_drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Removing first keeps exactly one registration across repeated resumes.
        drawer.removeDrawerListener(this);
        drawer.addDrawerListener(this);
        NavigationView navView = findViewById(R.id.main_nav_view);
        navView.setNavigationItemSelectedListener(controller.attachDrawer(this, drawer));

        // Pull-to-refresh stays off without a Bluetooth connection; onSatelliteReady,
        // onSatelliteRemoved and the manual branch below turn it on again.
        if (!controller.isBleConnected()) {
            refreshLayout.setEnabled(false);
        }

        if (!controller.isEnabled()) {
            manualMode = controller.isManualMode();

            if (!manualMode) {
                if (!progressDialog.isShowing()) {
                    if (controller.hasBleController()) {
                        // When hasNoFallback is false, the controller restores the connection
                        // itself behind the spinner instead of scanning.
                        if (controller.hasNoFallback()) {
                            if (controller.isBleConnected()) {
                                startBleScan();
                            } else {
                                // Prompts on each resume until the user cancels, which clears
                                // btPromptAllowed in onActivityResult.
                                if (btPromptAllowed) {
                                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBTIntent, 10);
                                }
                            }
                        } else {
                            progressDialog.show();

                            controller.restoreConnection();
                        }
                    } else {
                        // Without a BLE controller no connection is possible, so the error dialog
                        // replaces the spinner.
                        progressDialog.dismiss();

                        HubUtils.showInfoDialog(
                            app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                            app.getStrings().getStringForCulture("err_ble_not_supported", controller.getLocalizer().getCulture()),
                            app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                            this);
                    }
                }

                // Runs on every non-manual resume, even when the spinner was already showing.
                controller.resetSession();
                tileAdapter.refreshAll();
            } else {
                if (!controller.hasNoFallback()) {
                    controller.setManualMode(false);

                    controller.stopSession(false);

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    controller.restoreConnection();
                    controller.resetSession();
                } else {
                    refreshLayout.setEnabled(true);

                    tileAdapter.refreshAll();

                    // Only the active tile issues a command; with the tiles from initTiles, that
                    // is the AntennaPSat status request.
                    for (Object elem : tiles) {
                        ModeSelector mselect = (ModeSelector) elem;

                        if (mselect.isActive()) {
                            switch (mselect.getMode()) {
                                case AntennaPSat:
                                    handleCommand(new PSatCommandRequest(AntennaCommand.Antenna_Status, MessageSenderImpl.Channel.BLE));
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            // Clears the flag set by ProgrammingConfirmListener, so the next resume goes back to
            // the normal branches.
            controller.setEnabled(false);

            // When the queue state equals End, programming has finished and the versions are read
            // again 1 s later through restartSatSession; otherwise manual mode is left and the
            // tile row is reset.
            if (controller.getCommandQueue().getState().getValue() == FirmwareUpdater.State.End.getValue()) {
                progressDialog.show();

                new Handler().postDelayed(this::restartSatSession, 1000);
            } else {
                manualMode = false;
                controller.setManualMode(manualMode);

                tileAdapter.resetRow();
            }
        }

        // Labels are set on every resume from the current localizer, and the alert count starts at
        // 0.
        alertCountLabel.setText(controller.getLocalizer().getString("main_notify_lable"));
        alertCountText.setText("0");

    }

    /**
     * Calibration help must not cover the spinner: if the spinner is hidden, the dialog shows now
     * on the UI thread; otherwise calibrationPending defers it to onSensorDisabled.
     */
    @Override
    public void onExpired() {
        if (!progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HubUtils.showCustomImageDialog(
                        app.getStrings().getString("txt_calib_howto_title"),
                        app.getStrings().getString("txt_calib_howto_info"),
                        app.getStrings().getString("close"),
                        PSatMainActivity.this,
                        R.layout.alert_calibration,
                        R.drawable.calib_howto
                    );
                }
            });

            calibrationPending = false;
        } else {
            calibrationPending = true;
        }
    }

    @Override
    protected void onSensorUpdated() {
        // Like the other tile-gated callbacks, this updates the adapter only while the AntennaPSat
        // tile at index 1 is active.
        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshAlarm();
        }
    }

    @Override
    protected void onSensorIdle() {
        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshQuickSearch();
        }
    }

    @Override
    protected void onSensorError() {
        // onSensorError and onSensorLost both lead to verification of a pending criteria upload,
        // and without one they do nothing.
        startCriteriaCheck();
    }

    @Override
    protected void onSensorCleared() {
        if (((ModeSelector)tiles.get(1)).isActive()) {
            // North-up display is chosen only when the sat manager's catalog name is exactly BO.
            tileAdapter.setNorthUp(
                controller
                    .getSatManager()
                    .getCatalogName()
                    .equals("BO")
            );
        }
    }

    /**
     * Runs when the device's versions have arrived. It stops the version timeout, then compares
     * the bundled firmware and criteria file names for this peripheral with what the device
     * reports. A firmware mismatch on a ready device asks for programming; otherwise a criteria
     * mismatch starts reading and asks for a criteria upload; otherwise normal reading starts.
     */
    @Override
    protected void onSensorCalibrated() {
        // A completed version read ends any earlier upload, so later sensor errors no longer start
        // a verification.
        uploadTask = null;

        versionTimer.cancel();

        AbsLorlaTraController manager = controller.getPreferences();

        SatelliteInfo entry = controller.readCurrentPeripheral().getUnit();
        String satID = controller.getSatManager().getTrackingSettings().toString().toUpperCase();
        // The first tag selects the firmware image and, further down, the first group selects the
        // criteria file, so getTags and getGroups each need at least one entry.
        String osTag = manager.getFlashFileName(entry.getPriority(), entry.getTags()[0]);

        // A null image name becomes empty, so the length check below skips the update. The
        // criteria name below is handled the same way.
        if (osTag == null) {
            osTag = "";
        } else {
            osTag = osTag.toUpperCase();
        }
        // Example: FW12.bin becomes FW12.BIN and then FW12, which is compared with satID, also
        // upper-cased.
        osTag = osTag.replace(".BIN", "");

        // Offer a firmware update when the bundled image name differs from the device version.
        if ((osTag.length() > 0) && !osTag.equals(satID)) {
            // A mismatch on a device that is not ready is only logged, and execution falls through
            // to the normal read sequence at the end.
            if (controller.isSelectedPeripheralReady()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String message = controller.getLocalizer().getString("msg_upd_fw");
                message = message.replace("%mSat", controller.readCurrentPeripheral().getName());

                String caption = app.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                String ok = app.getStrings().getStringForCulture("ok", controller.getLocalizer().getCulture());
                String cancel = app.getStrings().getStringForCulture("cancel", controller.getLocalizer().getCulture());
                DialogInterface.OnClickListener listener = new ProgrammingConfirmListener(this, false);

                HubUtils.showConfirmDialog(caption, message, ok, cancel, this, listener);
                return;
            }
            Log.i("PSatMainActivity", "Peripheral cannot be updated!");
        } else { // Versions match up or no software update file was specified!
            String criteriaID = controller.getSatManager().getHeader().toString().toUpperCase();
            String configID = manager.getFlashFileName(entry.getPriority(), entry.getGroups()[0]);

            if (configID == null) {
                configID = "";
            } else {
                configID = configID.toUpperCase();
            }
            configID = configID.replace(".BIN", "");
            // Drops the last two characters after .BIN is removed: CR0301.BIN gives CR0301 and
            // then CR03, which is compared with the upper-cased header. An empty name stays empty
            // and skips the check.
            configID = (configID.length() > 0) ? configID.substring(0, configID.length() - 2) : configID;

            // The criteria check is skipped when the device reports P1-U01.
            if (!satID.equals("P1-U01") && (configID.length() > 0) && !configID.equals(criteriaID)) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Reading starts before the prompt, so the read timeout is armed; accepting the
                // prompt cancels it.
                scheduleReadTimeout();

                fetchSat();
                initSatStatus();

                tileAdapter.refreshAll();

                String message = controller.getLocalizer().getString("msg_upd_crit");
                message = message.replace("%mSat", controller.readCurrentPeripheral().getName());

                String caption = app.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                String ok = app.getStrings().getStringForCulture("ok", controller.getLocalizer().getCulture());
                String cancel = app.getStrings().getStringForCulture("cancel", controller.getLocalizer().getCulture());
                DialogInterface.OnClickListener listener = new CriteriaConfirmListener(this);

                HubUtils.showConfirmDialog(caption, message, ok, cancel, this, listener);
                return;
            }
        }

        // Normal path: the read timeout is armed, then read mode is set, then the pause, retune
        // and status request are sent, then the scan stops.
        scheduleReadTimeout();

        fetchSat();
        initSatStatus();
        releaseSatManager();

        tileAdapter.refreshAll();
    }

    /**
     * The spinner text starts with the found peripheral's name; when none is recorded it starts
     * with an empty name, so the text is ": " followed by the discovering message.
     */
    @Override
    protected void onSatelliteStopped() {
        refreshLayout.setRefreshing(false);

        // The device is found: scanning and the 10 s connect timeout stop. The analysis timeout
        // starts 500 ms later, together with scanDevices.
        controller.cancelScan();
        cancelConnectTimeout();

        LocalizedLabel entry = controller.readCurrentPeripheral();

        String caption = ((entry == null) ? "" : entry.getName());
        String message = app.getStrings().getStringForCulture("progress_bt_discovering", controller.getLocalizer().getCulture());
        message = caption + ": " + message;

        progressDialog.setMessage(message);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleAnalysisTimeout();

                controller.scanDevices();
            }
        }, 500);
    }

    /**
     * Analysis has finished: the analysis timeout is cancelled, the spinner shows the peripheral's
     * name in place of #PSAT#, and 250 ms later the version read starts under its 7.5 s timeout.
     */
    @Override
    protected void onSatelliteCleared() {
        busy = false;

        analysisTimer.cancel();

        // Inform the user what the application is busy doing...
        SatelliteInfo entry = controller.readCurrentPeripheral().getUnit();
        String message = controller.getLocalizer().getString("progress_bt_init");
        message = message.replace("#PSAT#", entry.getName());

        progressDialog.setMessage(message);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleVersionTimeout();
                resetSatState();
            }
        }, 250);
    }

    /**
     * Resets the screen to the disconnected state announced by the msg_ble_off toast: refresh
     * disabled, session and service off, manual mode cleared, counter at 0, and the AntennaPSat
     * row reset if active.
     */
    @Override
    protected void onSatelliteUpdating() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        HubUtils.showToast(
                app.getStrings().getStringForCulture("msg_ble_off", controller.getLocalizer().getCulture()),
                PSatMainActivity.this, Toast.LENGTH_LONG);
        refreshLayout.setEnabled(false);

        controller.resetSession();
        controller.setServiceActive(false);
        tileAdapter.refreshAll();

        manualMode = false;
        controller.setManualMode(manualMode);

        refreshLayout.setRefreshing(false);
        alertCountText.setText("0");

        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.resetRow();
        }
    }

    /**
     * Turns refresh on, resets the session and starts a scan unless the spinner is already up.
     */
    @Override
    public void onSatelliteReady() {
        refreshLayout.setEnabled(true);

        controller.resetSession();
        tileAdapter.refreshAll();

        alertCountText.setText("0");

        if (!progressDialog.isShowing()) {
            startBleScan();
        }
    }

    /**
     * Enters manual mode and turns refresh on. The toast names the connected peripheral, or is
     * empty when none is recorded.
     */
    @Override
    protected void onSatelliteRemoved() {
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);

        manualMode = true;
        controller.setManualMode(manualMode);

        LocalizedLabel entry = controller.readCurrentPeripheral();
        String message = (entry == null) ? "" : entry.getLocalizedName()
                + app.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizer().getCulture());

        HubUtils.showToast(message, this, Toast.LENGTH_LONG);

        controller.resetSession();
        tileAdapter.refreshAll();
    }

    /**
     * Only changes the spinner text to the peripheral's localized name followed by the connecting
     * message.
     */
    @Override
    protected void onSatelliteInfo(LocalizedLabel data) {
        String caption = data.getLocalizedName();
        String message = app.getStrings().getStringForCulture("progress_bt_connecting", controller.getLocalizer().getCulture());
        message = caption + ": " + message;

        progressDialog.setMessage(message);
    }

    /**
     * A leading ": " is removed from the localized text, so ": Disconnected" shows as
     * "Disconnected". Manual mode is then left, and if the controller is ready, a scan starts
     * unless the spinner is up and the AntennaPSat row is reset if active.
     */
    @Override
    protected void onSatelliteSaved() {
        String message = app.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizer().getCulture());
        HubUtils.showToast(
                message.startsWith(": ") ? message.substring(2) : message,
                PSatMainActivity.this, Toast.LENGTH_LONG);

        manualMode = false;
        controller.setManualMode(manualMode);

        controller.resetSession();
        tileAdapter.refreshAll();

        alertCountText.setText("0");

        refreshLayout.setRefreshing(false);

        if (controller.isReady() && !progressDialog.isShowing()) {
            startBleScan();
        }
        if (controller.isReady() && ((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.resetRow();
        }
    }

    /**
     * End of a refresh: stops both spinners and clears busy, so the menu works again.
     */
    @Override
    protected void onSatelliteRefreshed() {
        refreshLayout.setRefreshing(false);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (busy) {
            busy = false;
        }
    }

    /**
     * Shows the reported list in an error dialog, one entry per line: entries A and B give A,
     * newline, B, newline, and an empty list gives an empty message.
     */
    @Override
    protected void onSatelliteList(List signals) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        refreshLayout.setRefreshing(false);

        String message = "";
        Iterator it = signals.iterator();

        while (it.hasNext()) {
            message += it.next() + "\n";
        }

        HubUtils.showInfoDialog(
                app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                message,
                app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                this);

        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.resetRow();
        }
    }

    /**
     * Timed alert whose text and duration come from the device's message.
     */
    @Override
    protected void onInfoReceived(PopupMessage data) {
        HubUtils.showTimedAlert(
            app.getStrings().getStringForCulture("msg_generic_popup_title", controller.getLocalizer().getCulture()),
            data.getMessage(),
            data.getDuration(),
            this);
    }

    /**
     * Verification passed: clears uploadTask to end the update and confirms it with strings from
     * the controller's app config.
     */
    @Override
    public void onVerified() {
        uploadTask = null;

        HubUtils.showInfoDialog(
            controller
                .getAppConfig()
                .getStrings()
                .getStringForCulture("info", controller.getLocalizer().getCulture()),
            controller.getLocalizer().getString("upd_crit_file_ok"),
            controller
                .getAppConfig()
                .getStrings()
                .getStringForCulture("close", controller.getLocalizer().getCulture()),
            this);
    }

    /**
     * Sets criteriaDialog back to indeterminate without number or percent text, and 500 ms later
     * asks for satellite info and stops the scan. The dialog stays up for startCriteriaCheck to
     * reuse, and the 40 s update timeout keeps running until then.
     */
    @Override
    public void onSuccess() {
        criteriaDialog.setIndeterminate(true);
        criteriaDialog.setProgressNumberFormat(null);
        criteriaDialog.setProgressPercentFormat(null);
        criteriaDialog.setMessage(controller.getLocalizer().getString("progress_upd_criteria_read"));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    requestSatelliteInfo();
                    releaseSatManager();
                } catch (Exception e) {
                    Log.e("PSatMainActivity", e.getMessage(), e);
                }
            }
        }, 500);
    }

    /**
     * Reports the failure in a dialog; uploadTask and criteriaDialog are left unchanged.
     */
    @Override
    public void onFailure() {
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                controller.getLocalizer().getString("err_criteria_verification_fail"),
                app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                this);
    }

    /**
     * Any task exception closes the criteria dialog and is reported as a file error; the
     * exception's own text is not shown.
     */
    @Override
    public void onError(Exception e) {
        if (criteriaDialog.isShowing()) {
            criteriaDialog.dismiss();
        }

        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                controller.getLocalizer().getString("upd_crit_file_error"),
                app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                this);
    }

    @Override
    public void onDrawerSlide(View view, float offset) {
    }

    @Override
    protected void onSensorLost() {
        startCriteriaCheck();
    }

    /**
     * Ends the read phase: cancels the read timeout and the spinner, refreshes the status tile,
     * and shows calibration help that onExpired had deferred.
     */
    @Override
    protected void onSensorDisabled() {
        if (readTimer != null) {
            readTimer.cancel();
        }

        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshStatus();
        }

        if (calibrationPending) {
            calibrationPending = false;

            HubUtils.showCustomImageDialog(
                app.getStrings().getString("txt_calib_howto_title"),
                app.getStrings().getString("txt_calib_howto_info"),
                app.getStrings().getString("close"),
                this,
                R.layout.alert_calibration,
                R.drawable.calib_howto
            );
        }
    }

    /**
     * Maps each PSatCommandRequest to one sat manager call, except Antenna_OpenSatList, which
     * opens the picker whose result comes back here as Antenna_ChangeSat. A ChannelException is
     * shown to the user with its message; other exceptions are only logged, and commands not
     * listed do nothing.
     */
    @Override
    public void handleCommand(PSatCommandRequest request) {
        try {
            switch (request.getCommand()) {
                case Antenna_Open:
                    controller.getSatManager().startTracking();
                    break;

                case Antenna_Close:
                    controller.getSatManager().close();
                    break;

                case Antenna_Status:
                    controller.getSatManager().requestStatus();
                    break;

                case Alarm_On:
                    controller.getSatManager().setDeploy(true);
                    break;

                case Alarm_Off:
                    controller.getSatManager().setDeploy(false);
                    break;

                case Alarm_Request:
                    controller.getSatManager().sendPause();
                    break;

                case QuickSearch_On:
                    controller.getSatManager().setLocked(true);
                    break;

                case QuickSearch_Off:
                    controller.getSatManager().setLocked(false);
                    break;

                case QuickSearch_Request:
                    controller.getSatManager().sendRetune();
                    break;

                case Antenna_OpenSatList:
                    Intent satPicker = new Intent(this, PSatSatelliteListActivity.class);
                    startActivityForResult(satPicker, 200);
                    break;

                case Antenna_ChangeSat:
                    // The message carries the picker's index as text, and a null or non-numeric
                    // value is ignored. An index equal to IndexedSatellite.ACCESS_LEVEL_READ sends
                    // a reset instead of selecting a tracking mode.
                    if (request.getMessage() != null) {
                        try {
                            int satIndex = Integer.parseInt(request.getMessage());

                            if (satIndex != IndexedSatellite.ACCESS_LEVEL_READ) {
                                controller.getSatManager().setTrackingMode(satIndex);
                            } else {
                                controller.getSatManager().sendReset();
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    break;
            }
        } catch (ChannelException e) {
            Log.e("PSatMainActivity", e.getMessage(), e);

            HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                    e.getMessage(),
                    app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                    this);
        } catch (Exception ex) {
            Log.e("PSatMainActivity", ex.getMessage(), ex);
        }
    }

    /**
     * The heading and location callbacks are posted with runOnUiThread, so the adapter is touched
     * only on the UI thread whichever thread calls them.
     */
    @Override
    public void onThreshold(final float heading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (((ModeSelector)tiles.get(1)).isActive()) {
                    tileAdapter.setHeading(heading);
                }
            }
        });
    }

    @Override
    public void onLocation(final Location loc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (((ModeSelector)tiles.get(1)).isActive()) {
                    tileAdapter.setLocation(loc);
                }
            }
        });
    }
}
