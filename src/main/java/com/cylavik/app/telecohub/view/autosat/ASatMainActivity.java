/*
 * Runs the antenna screen and moves a connection through a fixed series of stages, each started by
 * a controller callback: connect (onSatelliteInfo), discovery (onSatelliteStopped), version read
 * (onSatelliteCleared) and firmware or criteria check (onModuleIdle). Every stage that waits for
 * the device arms a java.util.Timer watchdog, and the next callback must cancel it; otherwise the
 * watchdog dismisses the progress dialog and shows an error. A criteria upload goes from
 * CriteriaDialogListener through SatUploadTask and then VerifyTask, and reports back through
 * onComplete, onError, onCancel and onReady, with updateTask marking that an upload is under way.
 * The connected, busy and updateTask fields and the single reused progressDialog are shared by all
 * these paths. onResume registers the controller listeners and onDestroy clears them, so callbacks
 * only reach the activity between the two.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.Manifest;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuItem;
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

import antenna.ConnectedDevice;
import app.AppContext;
import app.LocationListener;
import app.bootloader2.AsatController;
import app.bootloader2.BootloaderController;
import app.bootloader2.ErrorCallback;
import app.bootloader2.LorlaTraController;
import app.bootloader2.SatUploadTask;
import app.bootloader2.StatusListener;
import app.bootloader2.VerifyTask;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import messaging.ChannelException;
import messaging.MessageSenderImpl;
import satellitedata.IndexedSatellite;
import satellitedata.SatelliteInfo;
import app.lannevex.LocalizedLabel;
import app.lannevex.ModeSelector;
import app.lannevex.PopupMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The list, drawer, location, error and status interfaces let the controller, the upload and
 * verify tasks, and the list view call back into this one object. Satellite and module events
 * arrive through satellitePoster and modulePoster, which onResume registers.
 */
public class ASatMainActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, DrawerLayout.DrawerListener, AntennaActionListener, LocationListener, ErrorCallback, StatusListener {
    private ExpandableListView tileList;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created once in onCreate as a non-cancelable spinner and reused for the scanning,
     * connecting, discovery and version stages. Most handlers check isShowing before they show or
     * dismiss it, so a stage can take over a dialog that is already visible.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned only in CriteriaDialogListener when the user accepts a criteria upload; before that
     * it stays null. startCriteriaCheck, onError and onComplete reuse the same object.
     */
    private ProgressDialog updateProgressDialog;
    private TextView alertCountText;
    private TextView alertCountLabel;

    /**
     * The 7.5 s watchdog from scheduleReadTimeout. It is cancelled when a criteria upload starts,
     * in onModulePaused and in onDestroy.
     */
    private Timer readTimeoutTimer;
    /**
     * The 10 s reconnect watchdog. onSatelliteStopped cancels it through cancelConnectTimeout;
     * onCreate seeds it with an empty Timer.
     */
    private Timer connectTimeoutTimer;
    private Timer analysisTimer;
    /**
     * The 7.5 s version-read watchdog. onModuleIdle cancels it when the version data arrives.
     */
    private Timer versionTimer;
    /**
     * The 40 s upload watchdog. startCriteriaCheck cancels it once the upload reports back.
     */
    private Timer updateTimeoutTimer;

    /**
     * Raw list of ModeSelector entries. Index 0 is the header and index 1 is the AntennaASat tile,
     * and many handlers read tiles.get(1) directly, so initTiles must keep that order.
     */
    private List tiles;
    private AutoSatTreeAdapter tileAdapter;

    private AsatController antennaController;
    private AppContext mainApp;
    /**
     * Non-null only while a criteria upload is in progress. startCriteriaCheck does nothing when
     * it is null, and the timeout, decline, idle and onReady paths reset it to null.
     */
    private SatUploadTask updateTask;

    /**
     * Mirrors the controller's paused flag: every write here is paired with setPaused of the same
     * value, and onCreate and onResume read it back from isPaused.
     */
    private boolean connected;
    /**
     * Cleared when the user cancels the Bluetooth enable request (result code 10), so later
     * onResume calls stop asking again.
     */
    private boolean bluetoothPromptAllowed;
    /**
     * Set by onExpired while a progress dialog is visible. onModulePaused then shows the
     * calibration help and clears the flag.
     */
    private boolean calibrationPending;
    /**
     * True while a swipe refresh or scan is running; onMenuClick ignores taps while it is set.
     * onResume, onSatelliteCleared and onSatelliteRefreshed reset it.
     */
    private boolean busy;
    /**
     * Tracked through the DrawerListener callbacks; while it is true, onGroupClick lets list
     * clicks pass through unhandled.
     */
    private boolean drawerOpen;

    /**
     * Handles the firmware update prompt. It is two-button when onModuleIdle offers a newer file
     * (forceQuit false) and three-button when the version read timed out (forceQuit true). The
     * positive button opens the programming screen, the negative button warns and carries on, and
     * any other button retries through refreshAntenna.
     */
    private class UpdateDialogListener implements DialogInterface.OnClickListener {
        private ASatMainActivity owner;
        private boolean forceQuit;

        UpdateDialogListener(ASatMainActivity caller, boolean isForcedQuit) {
            owner = caller;
            forceQuit = isForcedQuit;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == Dialog.BUTTON_POSITIVE) {
                // The platform check comes before any device command, so on an unsupported
                // platform nothing is resumed or launched.
                if (!HubUtils.isPlatformSupported(owner)) {
                    HubUtils.showInfoDialog(mainApp.getStrings().getString("error"), mainApp.getStrings().getString("err_write_denied"), mainApp.getStrings().getString("close"), owner);
                    return;
                }

                // When forced, the version read never finished, so the paused service is not
                // resumed. A failure of resume is only logged, and the programming screen still
                // opens.
                if (!forceQuit) {
                    try {
                        antennaController.getSatService().resume();
                    } catch (Exception e) {
                        Log.e("ASatMainActivity", e.getMessage(), e);
                    }
                }

                Intent asatProgramIntent = new Intent(ASatMainActivity.this, ASatProgrammingActivity.class);
                asatProgramIntent.putExtra("INTENT_ASAT_FORCE_APP_QUIT", forceQuit);
                owner.startActivity(asatProgramIntent);

                // setReady(true) makes the next onResume take the ready branch, which checks the
                // bootloader state instead of reconnecting.
                antennaController.setReady(true);
            } else if (i == Dialog.BUTTON_NEGATIVE) {
                // Declined: the warning is shown first, and the session commands are sent only
                // when its close button is pressed.
                HubUtils.showNeutralDialog(mainApp.getStrings().getStringForCulture("warn", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("msg_upd_asat_cancel"), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), ASatMainActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Not forced: the read watchdog is armed before the commands, so it also
                        // covers a device that does not answer stopTracking, calibrate or
                        // requestStatus and goHome. In this path calibrate is sent before
                        // requestStatus; onUpdateSkipped sends them the other way round.
                        if (!forceQuit) {
                            scheduleReadTimeout();
                            disconnectAntenna();
                            stopAntennaSession();
                            openAntenna();
                        } else {
                            Log.w("ASatMainActivity", "Connection timeout: user select cancel update!");
                        }

                        // Runs in both cases, so the tiles refresh even after a forced cancel that
                        // sends no commands.
                        tileAdapter.scheduleRefresh();
                    }
                });
            } else {
                // Reached by the neutral button, which scheduleVersionTimeout labels "retry".
                refreshAntenna();
            }
        }
    }

    /**
     * Confirmation for the criteria upload that onModuleIdle offers when the device's criteria
     * version differs from the known file. Accepting starts SatUploadTask; declining sends
     * calibrate and drops the upload.
     */
    private class CriteriaDialogListener implements DialogInterface.OnClickListener {
        private ASatMainActivity owner;

        CriteriaDialogListener(ASatMainActivity caller) {
            owner = caller;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == Dialog.BUTTON_POSITIVE) {
                String alertTitle;
                String alertMessage;
                String alertButton;

                if (HubUtils.isPlatformSupported(owner)) {
                    // The read watchdog armed by onModuleIdle would otherwise fire during the
                    // upload and call stopAndDisconnect.
                    if (readTimeoutTimer != null) {
                        readTimeoutTimer.cancel();
                    }

                    // A new dialog is made on every acceptance. It is indeterminate until the
                    // upload reports progress, and the user cannot cancel it.
                    updateProgressDialog = new ProgressDialog(owner);
                    updateProgressDialog.setCancelable(false);
                    updateProgressDialog.setCanceledOnTouchOutside(false);
                    updateProgressDialog.setIndeterminate(true);
                    updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    updateProgressDialog.setTitle(antennaController.getLocalizerInstance().getString("progress_upd_criteria"));
                    updateProgressDialog.setMessage(antennaController.getLocalizerInstance().getString("progress_upd_criteria_write"));
                    updateProgressDialog.show();

                    try {
                        // The watchdog is armed before the task is built, so the IOException
                        // handler below finds updateTimeoutTimer set and can cancel it.
                        scheduleUpdateTimeout();
                        updateTask = new SatUploadTask(owner, antennaController, 0, updateProgressDialog, owner);
                        updateTask.execute(new Void[0]);
                        // Returning here skips the info dialog at the end; the result of the
                        // upload comes back later through the activity's callbacks.
                        return;
                    } catch (IOException e) {
                        Log.e("ASatMainActivity", e.getMessage(), e);
                        updateTimeoutTimer.cancel();
                        updateProgressDialog.dismiss();
                        alertTitle = mainApp.getStrings().getStringForCulture("warn", antennaController.getLocalizerInstance().getCulture());
                        alertMessage = antennaController.getLocalizerInstance().getString("upd_crit_file_not_found");
                        alertButton = mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture());
                    }
                } else {
                    alertTitle = mainApp.getStrings().getString("error");
                    alertMessage = mainApp.getStrings().getString("err_write_denied");
                    alertButton = mainApp.getStrings().getString("close");
                }

                // One dialog call serves both failure paths, each of which has filled in the three
                // strings.
                HubUtils.showInfoDialog(alertTitle, alertMessage, alertButton, owner);
            } else {
                // Clearing updateTask makes a later onModuleRestored or onModuleError ignore this
                // upload.
                updateTask = null;
                stopAntennaSession();
            }
        }
    }

    /**
     * Fires 40 s after the upload starts unless startCriteriaCheck cancels it. updateTask is
     * cleared on the timer thread, and only the dialog work is posted to the UI thread.
     */
    private void scheduleUpdateTimeout() {
        updateTimeoutTimer = new Timer();
        updateTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTask = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (updateProgressDialog.isShowing()) {
                            updateProgressDialog.dismiss();
                        }

                        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("upd_crit_file_error"), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), ASatMainActivity.this);
                    }
                });
            }
        }, 40000);
    }

    /**
     * Armed 500 ms after the discovery step starts. onSatelliteCleared cancels it if discovery
     * finishes within 5 s.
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

                        String alertMessage = antennaController.getLocalizerInstance().getString("bt_analysis_timeout");
                        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("warn", antennaController.getLocalizerInstance().getCulture()), alertMessage, mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), ASatMainActivity.this);
                    }
                });
            }
        }, 5000);
    }

    /**
     * Fires 7.5 s after it is armed. stopAndDisconnect runs on the timer thread; only the error
     * dialog is posted to the UI thread. Each call stores a new Timer in the field, so a later
     * cancel reaches only the most recent one.
     */
    private void scheduleReadTimeout() {
        readTimeoutTimer = new Timer();
        readTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                antennaController.stopAndDisconnect();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("bt_init_read_timeout", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), ASatMainActivity.this);
                    }
                });
            }
        }, 7500);
    }

    /**
     * Armed just before readAntennaStatus and cancelled by onModuleIdle. On expiry, a selected
     * target gets the forced three-button update offer; otherwise a plain error says no upgrade is
     * possible.
     */
    private void scheduleVersionTimeout() {
        versionTimer = new Timer();
        versionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (antennaController.isTargetSelected()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String alertTitle = mainApp.getStrings().getStringForCulture("warn", antennaController.getLocalizerInstance().getCulture());
                            String alertMessage = antennaController.getLocalizerInstance().getString("err_version_timeout");
                            String alertButtonYes = mainApp.getStrings().getStringForCulture("ok", antennaController.getLocalizerInstance().getCulture());
                            String alertButtonNo = mainApp.getStrings().getStringForCulture("cancel", antennaController.getLocalizerInstance().getCulture());
                            String alertButtonNeutral = mainApp.getStrings().getStringForCulture("retry", antennaController.getLocalizerInstance().getCulture());

                            // forceQuit true tells UpdateDialogListener not to resume the service
                            // and marks the programming screen as a forced launch.
                            HubUtils.showDialog(alertTitle, alertMessage, alertButtonYes, alertButtonNo, alertButtonNeutral, ASatMainActivity.this, new UpdateDialogListener(ASatMainActivity.this, true));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("err_version_timeout_noupgrade"), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), ASatMainActivity.this);
                        }
                    });
                }
            }
        }, 7500);
    }

    /**
     * Armed by refreshAntenna when it restarts the connection. If onSatelliteStopped does not
     * cancel it within 10 s, the screen falls back to the disconnected state with a zeroed alert
     * count.
     */
    private void scheduleConnectTimeout() {
        connectTimeoutTimer = new Timer();
        connectTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        connected = false;
                        // connected has just been set to false, so this clears the controller's
                        // paused flag as well.
                        antennaController.setPaused(connected);
                        antennaController.setServiceActive(false);
                        tileAdapter.scheduleRefresh();
                        alertCountText.setText("0");
                        // The duration 1 equals Toast.LENGTH_LONG.
                        HubUtils.showToast(mainApp.getStrings().getStringForCulture("bt_connect_timeout", antennaController.getLocalizerInstance().getCulture()), ASatMainActivity.this, 1);
                    }
                });
            }
        }, 10000);
    }

    /**
     * Timer.cancel has no effect on a timer that is already cancelled, so repeated calls are
     * harmless, provided the field has been assigned.
     */
    private void cancelConnectTimeout() {
        connectTimeoutTimer.cancel();
    }

    /**
     * Used by pull-to-refresh and by the retry button. When paused with the service not ready, it
     * resets the service and reconnects under the 10 s watchdog. When paused with the service
     * ready, it only stops the spinner. When not paused, it starts a new scan.
     */
    private void refreshAntenna() {
        if (antennaController.isPaused()) {
            if (!antennaController.getSatService().isReady()) {
                busy = true;
                antennaController.resetSatService();
                tileAdapter.scheduleRefresh();
                connected = false;
                antennaController.setPaused(false);
                antennaController.restartConnection();
                scheduleConnectTimeout();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            busy = true;
            swipeRefresh.setRefreshing(false);
            startScan();
        }
    }

    /**
     * clearSessionListener is reached only when location is enabled and fine-location permission
     * is granted. Otherwise the permission request (code 10) or the settings screen (code 11)
     * leads to onRequestPermissionsResult or onActivityResult, which repeat the same checks.
     */
    private void startScan() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(antennaController.getLocalizerInstance().getString("progress_bt_scanning"));
            progressDialog.show();
        }

        if (HubUtils.isLocationEnabled(this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Code 10 is also the Bluetooth enable request code, but that result comes through
                // onActivityResult, so the two do not clash.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10);
            } else {
                antennaController.clearSessionListener();
            }
        } else {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 11);
        }
    }

    /**
     * Position matters: the header must be at index 0 and the active AntennaASat tile at index 1.
     */
    private void initTiles() {
        tiles = new ArrayList();
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.Header));
        tiles.add(new ModeSelector(ModeSelector.DeviceMode.AntennaASat));
        ((ModeSelector)tiles.get(1)).activate();
    }

    /**
     * Called from onModuleRestored and onModuleError. It acts only while an upload is pending: it
     * closes the upload dialog, cancels the 40 s watchdog, then runs VerifyTask with the same
     * dialog object and a new message. Any failure to start the task shows the criteria file
     * error.
     */
    private void startCriteriaCheck() {
        if (updateTask != null) {
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }

            if (updateTimeoutTimer != null) {
                updateTimeoutTimer.cancel();
            }

            try {
                updateProgressDialog.setMessage(antennaController.getLocalizerInstance().getString("progress_upd_criteria_check"));
                new VerifyTask(antennaController, updateTask, updateProgressDialog, this).execute(new Void[0]);
            } catch (Exception e) {
                Log.e("ASatMainActivity", e.getMessage(), e);
                HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("upd_crit_file_error"), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);
            }
        }
    }

    /**
     * Sends startTracking and then sendPowerOn. As in the other device helpers below, a
     * ChannelException is logged and any other exception is dropped, so a caller never sees a
     * failure.
     */
    private void readAntennaStatus() {
        try {
            antennaController.getSatService().startTracking();
            antennaController.getSatService().sendPowerOn();
        } catch (ChannelException e) {
            Log.e("ASatMainActivity", e.getMessage(), e);
        } catch (Exception e) {}
    }

    /**
     * Sends startTracking only; onComplete uses it before calibrate.
     */
    private void closeAntenna() {
        try {
            antennaController.getSatService().startTracking();
        } catch (ChannelException e) {
            Log.e("ASatMainActivity", e.getMessage(), e);
        } catch (Exception e) {}
    }

    /**
     * Sends requestStatus and then goHome, the same pair as the Antenna_Status action.
     */
    private void openAntenna() {
        try {
            antennaController.getSatService().requestStatus();
            antennaController.getSatService().goHome();
        } catch (ChannelException e) {
            Log.e("ASatMainActivity", e.getMessage(), e);
        } catch (Exception e) {}
    }

    /**
     * Sends calibrate.
     */
    private void stopAntennaSession() {
        try {
            antennaController.getSatService().calibrate();
        } catch (ChannelException e) {
            Log.e("ASatMainActivity", e.getMessage(), e);
        } catch (Exception e) {}
    }

    /**
     * Sends stopTracking.
     */
    private void disconnectAntenna() {
        try {
            antennaController.getSatService().stopTracking();
        } catch (ChannelException e) {
            Log.e("ASatMainActivity", e.getMessage(), e);
        } catch (Exception e) {}
    }

    /**
     * Close handler of the "must upgrade app" dialog; its arguments are unused. It arms the read
     * watchdog, then sends stopTracking, requestStatus and goHome, and calibrate, the same
     * sequence onModuleIdle uses when no update is needed.
     */
    private void onUpdateSkipped(DialogInterface dialogInterface, int i) {
        scheduleReadTimeout();
        disconnectAntenna();
        openAntenna();
        stopAntennaSession();
        tileAdapter.scheduleRefresh();
    }

    /**
     * Shown 2 s after the user returns from location settings with location still off.
     */
    private void showLocationDenied() {
        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("err_location_denied", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void postLocationDenied() {
        runOnUiThread(() -> showLocationDenied());
    }

    /**
     * The path that leaves this screen: the controller's AutoSat mode is stopped before the result
     * is set and the activity finishes.
     */
    private void exitWithResult() {
        mainApp.stopAutoSat();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Posted by onBackPressed 250 ms after the "disconnecting" dialog appears.
     */
    private void postExit() {
        runOnUiThread(() -> exitWithResult());
    }

    /**
     * Shown 2 s after the fine-location permission is refused.
     */
    private void showLocationDeniedAgain() {
        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("err_location_denied", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void postLocationDeniedAgain() {
        runOnUiThread(() -> showLocationDeniedAgain());
    }

    /**
     * Same step as the delayed part of onSatelliteCleared; onResume runs it after returning from
     * programming when the bootloader has reached its End state.
     */
    private void resumeAntennaUpdate() {
        scheduleVersionTimeout();
        readAntennaStatus();
    }

    /**
     * Stops the read watchdog, closes the progress dialog, refreshes the antenna tile if it is
     * active, and shows calibration help that onExpired had to defer.
     */
    @Override
    protected void onModulePaused() {
        if (readTimeoutTimer != null) {
            readTimeoutTimer.cancel();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshAntenna();
        }

        if (calibrationPending) {
            calibrationPending = false;
            HubUtils.showCustomImageDialog(mainApp.getStrings().getString("txt_calib_howto_title"), mainApp.getStrings().getString("txt_calib_howto_info"), mainApp.getStrings().getString("close"), this, R.layout.alert_calibration, R.drawable.calib_howto);
        }
    }

    /**
     * Only the degree display of the active antenna tile is refreshed.
     */
    @Override
    protected void onModuleDetached() {
        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshDegree();
        }
    }

    @Override
    protected void onModuleCancelled() {
        ((ModeSelector)tiles.get(1)).isActive();
    }

    /**
     * Both module restored and module error lead to the same verification step; startCriteriaCheck
     * ignores them unless an upload is pending.
     */
    @Override
    protected void onModuleRestored() {
        startCriteriaCheck();
    }

    @Override
    protected void onModuleError() {
        startCriteriaCheck();
    }

    /**
     * Version data has arrived, so the version watchdog is cancelled. The firmware file is checked
     * first, and the criteria file is checked only when no firmware update is pending.
     */
    @Override
    protected void onModuleIdle() {
        updateTask = null;
        versionTimer.cancel();

        LorlaTraController dataStore = (LorlaTraController)antennaController.getDataStore();
        SatelliteInfo satInfo = antennaController.getConnectedPeripheral().getUnit();
        // A non-null getLine2 selects the fixed key "FFC" in place of the peripheral key for both
        // file lookups.
        boolean isFFC = ((ConnectedDevice) satInfo).getLine2() != null;
        // Upper-cased so it can be compared with the upper-cased file name below.
        String firmwareVersion = antennaController.getSatService().getConfigRecord().toString().toUpperCase();
        String peripheralTypeKey = "FFC";

        // The file name is reduced to a bare version before comparing: "fw_2_3.bin" becomes
        // "FW_2_3" after upper-casing and removing ".BIN". A null name becomes empty, so the
        // length check skips the firmware update. Both lookups use
        // element 0 of the tag or group array, so that array must not be empty.
        String fwUpdFile = dataStore.getFlashFilename(satInfo.getPriority(), isFFC ? peripheralTypeKey : antennaController.getPeripheralKey(), satInfo.getTags()[0]);
        if (fwUpdFile == null) {
            fwUpdFile = "";
        }

        fwUpdFile = fwUpdFile.toUpperCase().replace(".BIN", "");

        // A different firmware file is available: offer the firmware update
        if (fwUpdFile.length() > 0 && !fwUpdFile.equals(firmwareVersion)) {
            // Only a selected target can be offered the update; otherwise the user is told the app
            // must be upgraded, and the session carries on.
            if (antennaController.isTargetSelected()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The %mSat placeholder in the localized text is replaced by the peripheral name.
                String alertMessage = antennaController.getLocalizerInstance().getString("msg_upd_fw").replace("%mSat", antennaController.getConnectedPeripheral().getName());

                HubUtils.showConfirmDialog(mainApp.getStrings().getStringForCulture("warn", antennaController.getLocalizerInstance().getCulture()), alertMessage, mainApp.getStrings().getStringForCulture("ok", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("cancel", antennaController.getLocalizerInstance().getCulture()), this, new UpdateDialogListener(this, false));
            } else {
                Log.i("ASatMainActivity", "Peripheral cannot be updated!");
                HubUtils.showNeutralDialog(mainApp.getStrings().getStringForCulture("warn", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("msg_upd_asat_must_upgrade_app"), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this, (dialog, which) -> onUpdateSkipped(dialog, which));
            }
        } else {
            // Firmware is current: compare the criteria file version with the device
            String deviceVersion = antennaController.getSatService().getSettings().toString().toUpperCase();

            String knownVersion = dataStore.getFlashFilename(satInfo.getPriority(),
                    isFFC ? peripheralTypeKey : antennaController.getPeripheralKey(),
                    satInfo.getGroups()[0]);

            if (knownVersion == null) {
                knownVersion = "";
            }

            knownVersion = knownVersion.toUpperCase().replace(".BIN", "");
            // After ".BIN" is removed, the last two characters are also dropped: "CRIT_0412.bin"
            // becomes "CRIT_0412" and then "CRIT_04". A name must have at least two characters
            // here, or substring throws.
            if (knownVersion.length() > 0) {
                knownVersion = knownVersion.substring(0, knownVersion.length() - 2);
            }

            // The criteria offer is skipped when the firmware string equals P1-U01, when there is
            // no known file, or when the versions already match.
            if (!firmwareVersion.equals("P1-U01") && knownVersion.length() > 0 && !knownVersion.equals(deviceVersion)) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The read watchdog and session commands start before the dialog, but calibrate is
                // not sent yet; the decline path of CriteriaDialogListener sends it.
                scheduleReadTimeout();
                disconnectAntenna();
                openAntenna();
                tileAdapter.scheduleRefresh();

                String alertMessage = antennaController.getLocalizerInstance().getString("msg_upd_crit").replace("%mSat", antennaController.getConnectedPeripheral().getName());

                HubUtils.showConfirmDialog(mainApp.getStrings().getStringForCulture("warn", antennaController.getLocalizerInstance().getCulture()), alertMessage, mainApp.getStrings().getStringForCulture("ok", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("cancel", antennaController.getLocalizerInstance().getCulture()), this, new CriteriaDialogListener(this));
            } else {
                // Nothing to update: the normal session start, the same sequence as
                // onUpdateSkipped.
                scheduleReadTimeout();
                disconnectAntenna();
                openAntenna();
                stopAntennaSession();
                tileAdapter.scheduleRefresh();
            }
        }
    }

    /**
     * The connect stage is done, so the 10 s connect watchdog is cancelled. After 500 ms the
     * discovery scan restarts under the 5 s analysis watchdog.
     */
    @Override
    protected void onSatelliteStopped() {
        swipeRefresh.setRefreshing(false);
        antennaController.resetBle();
        cancelConnectTimeout();

        LocalizedLabel peripheral = antennaController.getConnectedPeripheral();
        // A missing peripheral gives an empty name, so the message starts with ": ".
        String autoSatName = peripheral == null ? "" : peripheral.getName();
        String message = autoSatName + ": " + mainApp.getStrings().getStringForCulture("progress_bt_discovering", antennaController.getLocalizerInstance().getCulture());
        progressDialog.setMessage(message);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleAnalysisTimeout();
                antennaController.restartBleScan();
            }
        }, 500);
    }

    /**
     * Discovery is done. After 250 ms the version read starts under its 7.5 s watchdog, which
     * onModuleIdle cancels when the answer arrives.
     */
    @Override
    protected void onSatelliteCleared() {
        busy = false;
        // analysisTimer is created in onSatelliteStopped, which must have run first.
        analysisTimer.cancel();

        SatelliteInfo peripheral = antennaController.getConnectedPeripheral().getUnit();
        // #ASAT# in the localized text is replaced by the unit's name.
        String message = antennaController.getLocalizerInstance().getString("progress_bt_init").replace("#ASAT#", peripheral.getName());

        progressDialog.setMessage(message);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleVersionTimeout();
                readAntennaStatus();
            }
        }, 250);
    }

    /**
     * Each element must be a String, or the cast throws. ["A", "B"] produces "A\nB\n", which is
     * shown as an error dialog.
     */
    @Override
    protected void onSatelliteList(List matching) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        swipeRefresh.setRefreshing(false);
        String message = "";
        for (Object unit : matching) {
            message += ((String)unit) + "\n";
        }

        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), message, mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);

        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshButtons();
        }
    }

    /**
     * Bluetooth has gone off: pull-to-refresh is disabled until onSatelliteReady or
     * onSatelliteRemoved enables it again, and the connection state is reset.
     */
    @Override
    protected void onSatelliteUpdating() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        HubUtils.showToast(mainApp.getStrings().getStringForCulture("msg_ble_off", antennaController.getLocalizerInstance().getCulture()), this, Toast.LENGTH_LONG);

        swipeRefresh.setEnabled(false);
        antennaController.resetSatService();
        antennaController.setServiceActive(false);
        tileAdapter.scheduleRefresh();
        connected = false;
        antennaController.setPaused(false);
        swipeRefresh.setRefreshing(false);
        alertCountText.setText("0");

        if (((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshButtons();
        }
    }

    /**
     * A new scan starts only when no progress dialog is already covering another stage.
     */
    @Override
    public void onSatelliteReady() {
        swipeRefresh.setEnabled(true);
        antennaController.resetSatService();
        tileAdapter.scheduleRefresh();
        alertCountText.setText("0");

        if (!progressDialog.isShowing()) {
            startScan();
        }
    }

    /**
     * Connection established: connected and paused become true. When the peripheral is null the
     * toast text is empty, because the ternary covers the whole concatenation and the suffix is
     * left out too.
     */
    @Override
    protected void onSatelliteRemoved() {
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
        connected = true;
        antennaController.setPaused(true);

        LocalizedLabel peripheral = antennaController.getConnectedPeripheral();
        HubUtils.showToast(peripheral == null ? "" : peripheral.getLocalizedName() + mainApp.getStrings().getStringForCulture("msg_device_connected", antennaController.getLocalizerInstance().getCulture()), this, Toast.LENGTH_LONG);

        antennaController.resetSatService();
        tileAdapter.scheduleRefresh();
    }

    /**
     * Only the dialog text changes here; the dialog itself is shown by whoever started the
     * connect.
     */
    @Override
    protected void onSatelliteInfo(LocalizedLabel peripheral) {
        String autoSatName = peripheral.getLocalizedName();
        String message = autoSatName + ": " + mainApp.getStrings().getStringForCulture("progress_bt_connecting", antennaController.getLocalizerInstance().getCulture());

        progressDialog.setMessage(message);
    }

    /**
     * Disconnection: the state is reset and, while the controller is active, a new scan starts
     * unless a dialog is up.
     */
    @Override
    protected void onSatelliteSaved() {
        String message = mainApp.getStrings().getStringForCulture("msg_device_disconnected", antennaController.getLocalizerInstance().getCulture());
        // Only the leading ": " is dropped; any later one stays in the message.
        HubUtils.showToast(message.startsWith(": ") ? message.substring(2) : message, this, Toast.LENGTH_LONG);

        connected = false;
        antennaController.setPaused(false);
        antennaController.resetSatService();

        tileAdapter.scheduleRefresh();

        alertCountText.setText("0");
        swipeRefresh.setRefreshing(false);

        if (antennaController.isActive() && !progressDialog.isShowing()) {
            startScan();
        }

        if (antennaController.isActive() && ((ModeSelector)tiles.get(1)).isActive()) {
            tileAdapter.refreshButtons();
        }
    }

    /**
     * Ends a refresh: the spinner and dialog are closed and busy is cleared, so the drawer menu
     * can open again.
     */
    @Override
    protected void onSatelliteRefreshed() {
        swipeRefresh.setRefreshing(false);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (busy) {
            busy = false;
        }
    }

    /**
     * Upload failure reported by the task. The 40 s watchdog is not cancelled here.
     */
    @Override
    public void onError(Exception e) {
        if (updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }

        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("upd_crit_file_error"), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);
    }

    @Override
    protected void onInfoReceived(PopupMessage msg) {
        HubUtils.showTimedAlert(mainApp.getStrings().getStringForCulture("msg_generic_popup_title", antennaController.getLocalizerInstance().getCulture()), msg.getMessage(), msg.getDuration(), this);
    }

    /**
     * Verification by VerifyTask failed.
     */
    @Override
    public void onCancel() {
        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("err_criteria_verification_fail"), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);
    }

    /**
     * Upload finished writing: the dialog is switched to an indeterminate "reading" state with no
     * numbers, and after 500 ms startTracking and calibrate are sent.
     */
    @Override
    public void onComplete() {
        updateProgressDialog.setIndeterminate(true);
        updateProgressDialog.setProgressNumberFormat(null);
        updateProgressDialog.setProgressPercentFormat(null);
        updateProgressDialog.setMessage(antennaController.getLocalizerInstance().getString("progress_upd_criteria_read"));

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    closeAntenna();
                    stopAntennaSession();
                } catch (Exception e) {
                    Log.e("ASatMainActivity", e.getMessage(), e);
                }
            }
        }, 500);
    }

    /**
     * Verification succeeded. Clearing updateTask ends the upload; this path reads its strings
     * through getAppModel instead of mainApp.
     */
    @Override
    public void onReady() {
        updateTask = null;
        HubUtils.showInfoDialog(antennaController.getAppModel().getStrings().getStringForCulture("info", antennaController.getLocalizerInstance().getCulture()), antennaController.getLocalizerInstance().getString("upd_crit_file_ok"), antennaController.getAppModel().getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);
    }

    /**
     * May be called from a non-UI thread, so the azimuth is posted to the UI thread and passed on
     * only while the antenna tile is active.
     */
    @Override
    public void onThreshold(float azimuth) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(((ModeSelector)tiles.get(1)).isActive()) {
                    tileAdapter.setAzimuth(azimuth);
                }
            }
        });
    }

    /**
     * Same UI-thread posting and tile check as onThreshold.
     */
    @Override
    public void onLocation(Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(((ModeSelector)tiles.get(1)).isActive()) {
                    tileAdapter.setLocation(location);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 11, back from location settings: the checks of startScan are repeated. If location
        // is still off, the denial dialog appears 2 s later.
        if (requestCode == 11) {
            if (HubUtils.isLocationEnabled(this)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                } else {
                    antennaController.clearSessionListener();
                }
            } else {
                new Handler().postDelayed(() -> postLocationDenied(), 2000);
            }
        } else if (requestCode == 10) {
            // Code 10, the Bluetooth enable request: a cancel stops onResume from asking again.
            if (resultCode == RESULT_CANCELED) {
                bluetoothPromptAllowed = false;
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                String selectedSatelliteId = data.getStringExtra("INTENT_SAT_INDEX");
                onAntennaAction(new SatelliteItem(AntennaActionListener.AntennaAction.Antenna_ChangeSat, MessageSenderImpl.Channel.BLE, selectedSatelliteId));
            }
        }
    }

    /**
     * super is not called, so nothing finishes right away: the "disconnecting" dialog is shown and
     * exitWithResult runs 250 ms later.
     */
    @Override
    public void onBackPressed() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(mainApp.getStrings().getStringForCulture("progress_bt_disconnecting", antennaController.getLocalizerInstance().getCulture()));
            progressDialog.show();
        }

        new Handler().postDelayed(() -> postExit(), 250);
    }

    public void onClickOpenNotify(View view) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_main);

        // The controller must be fetched first, because connected and every later step read from
        // it.
        mainApp = (AppContext) AppContext.getControllerProvider().getController();
        antennaController = mainApp.getAutoSatController();
        // Seeded from the controller so a screen recreated while connected starts in the right
        // state.
        connected = antennaController.isPaused();

        alertCountText = findViewById(R.id.main_alert_count_txt);
        alertCountLabel = findViewById(R.id.main_alert_count_lbl);

        swipeRefresh = findViewById(R.id.main_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAntenna();
            }
        });

        // A placeholder timer, so cancelConnectTimeout has something to cancel when
        // onSatelliteStopped runs before any connect timeout was scheduled.
        connectTimeoutTimer = new Timer();
        bluetoothPromptAllowed = true;
        calibrationPending = false;
        updateTask = null;

        // Built before initTiles and the adapter, because later lifecycle and controller callbacks
        // expect it to exist.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        initTiles();
        tileList = findViewById(R.id.main_tile_list);
        tileList.setOnGroupClickListener(this);
        tileList.setOnGroupExpandListener(this);
        tileList.setOnGroupCollapseListener(this);

        // The adapter gets this activity as its action listener, so tile buttons come back through
        // onAntennaAction.
        tileAdapter = new AutoSatTreeAdapter(this, tiles, this);
        tileList.setAdapter(tileAdapter);
        tileList.smoothScrollToPosition(0);
    }

    /**
     * Cancels the watchdog timers that are set, then removes this activity from the controller,
     * undoing what onResume registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (readTimeoutTimer != null) {
            readTimeoutTimer.cancel();
        }

        if (versionTimer != null) {
            versionTimer.cancel();
        }

        if (updateTimeoutTimer != null) {
            updateTimeoutTimer.cancel();
        }

        cancelConnectTimeout();

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        antennaController.resetBle();
        antennaController.clearLocationListener();
        antennaController.clearViewListener();
        antennaController.clearUiListener();
        antennaController.attachActivity(null);
    }

    @Override
    public void onDrawerClosed(View view) {
        drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View view) {
        drawerOpen = true;
    }

    /**
     * Returning false lets the list expand the group; returning true consumes the click. With the
     * drawer closed, an enabled AntennaASat tile expands, the header is consumed silently, and any
     * other inactive tile is consumed with a toast.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int group, long id) {
        if (!drawerOpen) {
            ModeSelector selector = (ModeSelector) tiles.get(group);
            Boolean isActive = false;

            switch(selector.getMode()) {
                case AntennaASat:
                    isActive = antennaController.getSatService().getEnabled();
                    break;
                default:
                    break;
            }

            if (isActive) {
                return false;
            }

            if (selector.getMode() != ModeSelector.DeviceMode.Header) {
                HubUtils.showToast(antennaController.getLocalizerInstance().getString("warn_tile_unavailable"), this, Toast.LENGTH_LONG);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onGroupCollapse(int group) {}

    @Override
    public void onGroupExpand(int group) {}

    public void onHomeClick(View view) {
        onBackPressed();
    }

    /**
     * Ignored while busy. The menu titles are set from the current localizer each time the menu
     * opens, so a language change takes effect, and the debug entry is hidden.
     */
    public void onMenuClick(View view) {
        if (!busy) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.main_drawer_layout);
            drawer.openDrawer(GravityCompat.START);

            Menu menu = ((NavigationView) findViewById(R.id.main_nav_view)).getMenu();
            LocalizedStringParser localizer = antennaController.getLocalizerInstance();

            menu.findItem(R.id.nav_asat_close).setTitle(localizer.getString("menu_main"));
            menu.findItem(R.id.nav_asat_sat_list).setTitle(localizer.getString("menu_sat_list"));
            menu.findItem(R.id.nav_asat_smart).setTitle(localizer.getString("menu_smart"));
            menu.findItem(R.id.nav_asat_list).setTitle(localizer.getString("menu_asat_list"));
            menu.findItem(R.id.nav_asat_lang).setTitle(localizer.getString("menu_lang"));
            menu.findItem(R.id.nav_asat_update).setTitle(localizer.getString("menu_update"));
            menu.findItem(R.id.nav_asat_info).setTitle(localizer.getString("menu_info"));
            MenuItem debug = menu.findItem(R.id.nav_asat_debug);
            debug.setTitle(localizer.getString("menu_debug"));
            debug.setVisible(false);
        }
    }

    @Override
    protected void onPause() {
        // The intent data is cleared before the superclass pause runs.
        getIntent().setData(null);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 10 here is the fine-location request made by startScan or onActivityResult; on
        // grant the same clearSessionListener call proceeds.
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                antennaController.clearSessionListener();
            } else {
                new Handler().postDelayed(() -> postLocationDeniedAgain(), 2000);
            }
        }
    }

    /**
     * Registers the listeners, then picks a path. Normally (not ready) it reconnects, scans or
     * asks for Bluetooth. When UpdateDialogListener has set ready, the activity is back from
     * programming and follows the bootloader state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        drawerOpen = false;
        busy = false;
        antennaController.attachActivity(this);
        antennaController.setUiListener(satellitePoster);
        antennaController.setViewListener(modulePoster);

        antennaController.setLocationListener(this);
        DrawerLayout drawer = findViewById(R.id.main_drawer_layout);
        // Locked closed against swipes; onMenuClick still opens it in code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Removing before adding keeps repeated resumes from registering the listener twice.
        drawer.removeDrawerListener(this);
        drawer.addDrawerListener(this);
        NavigationView navigationView = (NavigationView) findViewById(R.id.main_nav_view);
        navigationView.setNavigationItemSelectedListener(antennaController.createDrawer(this, drawer));

        if (!antennaController.isBleConnected()) {
            swipeRefresh.setEnabled(false);
        }

        if (!antennaController.isReady()) {
            connected = antennaController.isPaused();

            if (!connected) {
                if (!progressDialog.isShowing()) {
                    if (antennaController.hasBleController()) {
                        if (antennaController.hasNoTarget()) {
                            // With no target, an active Bluetooth link goes straight to scanning.
                            // Otherwise Bluetooth enabling is requested once; without the
                            // permission the screen exits through onBackPressed.
                            if (antennaController.isBleConnected()) {
                                startScan();
                            } else if (bluetoothPromptAllowed) {
                                if (HubUtils.hasBluetoothPermission(this)) {
                                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 10);
                                } else {
                                    onBackPressed();
                                }
                            }
                        } else {
                            progressDialog.show();
                            antennaController.connectTargetPeripheral();
                        }
                    } else {
                        progressDialog.dismiss();
                        HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("err_ble_not_supported", antennaController.getLocalizerInstance().getCulture()), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);
                    }
                }

                antennaController.resetSatService();
                tileAdapter.scheduleRefresh();
            } else {
                // Connected with no target: for each active tile, the AntennaASat mode re-requests
                // status through onAntennaAction.
                if (antennaController.hasNoTarget()) {
                    swipeRefresh.setEnabled(true);
                    tileAdapter.scheduleRefresh();

                    for (ModeSelector selector : (List<ModeSelector>)tiles) {
                        if (selector.isActive()) {
                            switch(selector.getMode()) {
                                case AntennaASat:
                                    onAntennaAction(new SatelliteItem(AntennaActionListener.AntennaAction.Antenna_Status, MessageSenderImpl.Channel.BLE));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // Connected with a target: the session is stopped and the target reconnected
                    // under a progress dialog.
                    antennaController.setPaused(false);
                    antennaController.stopSession(false);

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    antennaController.connectTargetPeripheral();
                    antennaController.resetSatService();
                }
            }
        } else {
            // Cleared so the next resume takes the normal path again.
            antennaController.setReady(false);

            // At the bootloader's End state, the version check restarts after 1 s; any other state
            // drops the connection state.
            if (antennaController.getSatHandler().getState().getCode() == BootloaderController.BootState.End.getCode()) {
                progressDialog.show();
                new Handler().postDelayed(() -> resumeAntennaUpdate(), 1000);
            } else {
                connected = false;
                antennaController.setPaused(false);
                tileAdapter.refreshButtons();
            }
        }

        alertCountLabel.setText(antennaController.getLocalizerInstance().getString("main_notify_lable"));
        alertCountText.setText("0");
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public void onDrawerStateChanged(int newState) {}

    /**
     * When a progress dialog is visible, the calibration help is deferred to onModulePaused.
     */
    @Override
    public void onExpired() {
        if (!progressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HubUtils.showCustomImageDialog(mainApp.getStrings().getString("txt_calib_howto_title"), mainApp.getStrings().getString("txt_calib_howto_info"), mainApp.getStrings().getString("close"), ASatMainActivity.this, R.layout.alert_calibration, R.drawable.calib_howto);
                }
            });
            calibrationPending = false;
        } else {
            calibrationPending = true;
        }
    }

    /**
     * Runs one device command per action. A ChannelException is shown to the user and logged; any
     * other exception is only logged. Actions that succeed return before the log line.
     */
    @Override
    public void onAntennaAction(SatelliteItem selected) {
        Throwable error;

        try {
            switch(selected.getSatellite()) {
                case Antenna_Close:
                    antennaController.getSatService().close();
                    return;
                case Antenna_Status:
                    antennaController.getSatService().requestStatus();
                    antennaController.getSatService().goHome();
                    return;
                case Antenna_Open:
                    antennaController.getSatService().openConnection();
                    return;
                case Antenna_OpenSatList:
                    startActivityForResult(new Intent(this, ASatSatelliteListActivity.class), 200);
                    return;
                case Antenna_ChangeSat:
                    // A numeric label equal to IndexedSatellite.ACCESS_LEVEL_READ parks the
                    // antenna, and any other number goes to setSpeed. A missing or non-numeric
                    // label does nothing; for example "abc" is caught as NumberFormatException and
                    // ignored.
                    if (selected.getLabel() != null) {
                        try {
                            int clear = Integer.parseInt(selected.getLabel());
                            if (clear != IndexedSatellite.ACCESS_LEVEL_READ) {
                                antennaController.getSatService().setSpeed(clear);
                                return;
                            }
                            antennaController.getSatService().parkAntenna();
                            return;
                        } catch (NumberFormatException e) {
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
        } catch (ChannelException e) {
            error = e;
            HubUtils.showInfoDialog(mainApp.getStrings().getStringForCulture("error", antennaController.getLocalizerInstance().getCulture()), error.getMessage(), mainApp.getStrings().getStringForCulture("close", antennaController.getLocalizerInstance().getCulture()), this);
        } catch (Exception e) {
            error = e;
        }

        Log.e("ASatMainActivity", error.getMessage(), error);
    }
}
