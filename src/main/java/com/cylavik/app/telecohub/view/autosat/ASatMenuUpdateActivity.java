/*
 * Runs the update screen for a connected satellite antenna. It shows the firmware and criteria
 * versions the device reports next to the first entries of the server lists, downloads the listed
 * files, and runs either a criteria write or a firmware flash. FirmwareCheckTask loads the server
 * lists into updateInfo, and then refreshUpdateViews compares versions and starts one
 * FileDownloadTask per listed file; a successful download may enable an update button or hide a
 * force option. The criteria write runs SatUploadTask under a 40 second timeout and then
 * VerifyTask. The flash repeats start requests on a 7.5 second timer until the bootloader answers,
 * and every flow shows its progress in the one progressDialog field, replacing it with its own
 * instance.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import antenna.AntennaController2;
import antenna.ConnectedDevice;
import app.AppContext;
import app.bootloader2.AsatController;
import app.bootloader2.BootloaderController;
import app.bootloader2.ErrorCallback;
import app.bootloader2.FlashFileController;
import app.bootloader2.LorlaTraCallback;
import app.bootloader2.SatUploadTask;
import app.bootloader2.StatusListener;
import app.bootloader2.VerifyTask;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import messaging.ChannelException;
import satellitedata.SatelliteInfo;
import app.lannevex.PopupMessage;
import app.update.TaggedWebVersion;
import app.update.WebVersion;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ASatMenuUpdateActivity extends BaseActivity implements LorlaTraCallback, ErrorCallback, StatusListener {
    /**
     * The two local values show the strings the device reports, and the two server values show the
     * first entry of each server list; refreshUpdateViews writes all four.
     */
    private TextView criteriaLocalValue;
    private TextView criteriaServerValue;
    private TextView firmwareLocalValue;
    private TextView firmwareServerValue;
    /**
     * Enabled only by ticking a force checkbox or by a successful download that found a different
     * version; each refresh disables it again.
     */
    private Button firmwareButton;
    private Button criteriaButton;
    /**
     * Close handler shared by the criteria success dialog, the flash end dialog and the flash end
     * after a retry; it redraws the versions from the data already loaded.
     */
    private CancelClickListener cancelListener;
    private AppContext environment;
    private AsatController controller;
    /**
     * One dialog shared by the criteria write, the flash and the start-up spinner; each flow puts
     * a new instance here, and every callback acts on whichever instance the field holds at that
     * moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept in step with the controller's paused flag: onCreate reads it from isPaused, and the
     * satellite callbacks set both together. It decides whether the admin page opens and whether
     * device versions are read.
     */
    private boolean connected;

    /**
     * File controller for selectedModel, taken from getSessionBuilder. FirmwareCheckTask fills its
     * lists, FileDownloadTask stores files through it, and SatUploadTask receives it. While it is
     * null, refreshUpdateViews does nothing.
     */
    private FlashFileController updateInfo;
    /**
     * Unit of the connected peripheral, or null when onCreate finds no connection; without it no
     * update check is started.
     */
    private SatelliteInfo selectedModel;
    /**
     * False for the first start from onUpdateFlash, and true for timed retries and for a retry
     * chosen after a failure; each bootloader release call is passed its current value.
     */
    private boolean flashing;
    /**
     * One-shot timeout for a criteria write; a module callback, onError or a failure to build the
     * upload task cancels it if it has not fired yet.
     */
    private Timer criteriaTimer;
    /**
     * True from the start of a criteria write until the write ends, times out or fails;
     * continueUpdate uses it to choose between verifying the write and checking the server again.
     */
    private boolean criteriaWriting;
    /**
     * Upload task that VerifyTask checks; the timeout and onReady set it to null, and
     * continueUpdate reports an error if a write is flagged while this is null.
     */
    private SatUploadTask criteriaTask;
    /**
     * Set when the device firmware string is exactly P1-U01. From then on the criteria force
     * option stays hidden and no download enables the criteria button; only onCreate clears it.
     */
    private boolean isP1U01;
    /**
     * Holds the pending flash retry step; onBootloaderReady cancels it to stop the retries.
     */
    private Timer flashTimer;

    /**
     * The drawer is locked closed in onCreate, so it opens only through this call and not by a
     * swipe. The titles are set from the localizer each time the drawer opens, so they follow the
     * current culture, and the debug item stays hidden.
     */
    public void onMenuClick(View view) {
        ((DrawerLayout) findViewById(R.id.menu_update_drawer_layout)).openDrawer(Gravity.START);

        NavigationView navigationView = findViewById(R.id.menu_update_nav_view);
        Menu menu = navigationView.getMenu();

        LocalizedStringParser strings = controller.getLocalizerInstance();

        menu.findItem(R.id.nav_asat_close).setTitle(strings.getString("menu_main"));
        menu.findItem(R.id.nav_asat_sat_list).setTitle(strings.getString("menu_sat_list"));
        menu.findItem(R.id.nav_asat_smart).setTitle(strings.getString("menu_smart"));
        menu.findItem(R.id.nav_asat_list).setTitle(strings.getString("menu_asat_list"));
        menu.findItem(R.id.nav_asat_lang).setTitle(strings.getString("menu_lang"));
        menu.findItem(R.id.nav_asat_update).setTitle(strings.getString("menu_update"));
        menu.findItem(R.id.nav_asat_info).setTitle(strings.getString("menu_info"));

        MenuItem easymodeItem = menu.findItem(R.id.nav_asat_debug);

        easymodeItem.setTitle(strings.getString("menu_debug"));
        easymodeItem.setVisible(false);
    }

    /**
     * Request code 220 lets onActivityResult recognise the admin page's answer; without a
     * connection only a warning is shown.
     */
    public void onOpenAdminMenu(View view) {
        if (connected) {
            startActivityForResult(new Intent(this, ASatAdminPageActivity.class), 220);
        } else {
            HubUtils.showInfoDialog(
                    environment.getStrings().getStringForCulture("warn", controller.getLocalizerInstance().getCulture()),
                    controller.getLocalizerInstance().getString("err_no_model_selected"),
                    environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                    this);
        }
    }

    /**
     * On each resume the controller is pointed at this activity again: the UI and location
     * listeners are cleared, and modulePoster becomes the view listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        controller.attachActivity(this);
        controller.clearUiListener();
        controller.setViewListener(modulePoster);
        controller.clearLocationListener();
    }

    /**
     * Starts a criteria write behind a non-cancellable, indeterminate dialog. The write flag and
     * the 40 second timeout are set before SatUploadTask starts, and this activity is handed to
     * the task to receive its callbacks.
     */
    public void onUpdateCriteria(View view) {
        if (HubUtils.isPlatformSupported(this)) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(controller.getLocalizerInstance().getString("progress_upd_criteria"));
            progressDialog.setMessage(controller.getLocalizerInstance().getString("progress_upd_criteria_write"));
            progressDialog.show();

            try {
                // Set before the task starts, so that a module callback arriving during the write
                // takes the verify branch of continueUpdate.
                criteriaWriting = true;
                scheduleCriteriaTimeout();
                // The listed satellite count sizes the read-back part of the progress.
                int slot = controller.getSatService().getTelemetry().getCount();
                criteriaTask = new SatUploadTask(this, controller, slot, progressDialog, this, updateInfo);
                criteriaTask.execute(new Void[0]);
            } catch (IOException ex) {
                // An IOException while building the task ends the write before it starts. The flag
                // and the timer are reset so that neither the timeout nor continueUpdate reacts
                // later, the dialog closes, and the file-not-found message is shown.
                Log.e(ASatMenuUpdateActivity.class.getSimpleName(), ex.getMessage(), ex);
                criteriaWriting = false;
                criteriaTimer.cancel();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                HubUtils.showInfoDialog(environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                        controller.getLocalizerInstance().getString("upd_crit_file_not_found"),
                        environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                        this);
            }
        } else {
            // Without platform support nothing is written, and a write-denied error is shown in
            // the default culture.
            HubUtils.showInfoDialog(environment.getStrings().getString("error"),
                    environment.getStrings().getString("err_write_denied"),
                    environment.getStrings().getString("close"),
                    this);
        }
    }

    /**
     * Starts a firmware flash. This activity becomes the bootloader listener, release is called
     * with flashing false, and after 200 ms the retry timer is armed and the first start is sent.
     * onBootloaderReady ends the retries, and onHide reports a failure.
     */
    public void onUpdateFlash(View view) {
        if (HubUtils.isPlatformSupported(this)) {
            controller.setReady(true);
            controller.getSatHandler().setListener(this);

            // This entry starts with flashing false and only the timed retries set it to true. The
            // retry path in onHide starts with it already true.
            this.flashing = false;
            controller.getSatHandler().release(this.flashing);
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(controller.getLocalizerInstance().getString("progress_upd_asat_prog_check_bootversion"));
            progressDialog.show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry timer is armed before the first start so that
                    // onBootloaderReady, which cancels flashTimer, finds a timer even if
                    // programming starts at once.
                    scheduleFlashStep(0);
                    startFlash();
                }
            }, 200);
        } else {
            HubUtils.showInfoDialog(environment.getStrings().getString("error"),
                    environment.getStrings().getString("err_write_denied"),
                    environment.getStrings().getString("close"),
                    this);
        }
    }

    /**
     * Shared reaction to onModuleRestored and onModuleError. During a criteria write it stops the
     * timeout and verifies the upload with VerifyTask in the same dialog. Otherwise it closes the
     * dialog, resets the buttons and force options and, given a model and a network, reloads the
     * server lists with FirmwareCheckTask.
     */
    private void continueUpdate() {
        if (this.criteriaWriting) {
            if (this.criteriaTimer != null) {
                this.criteriaTimer.cancel();
            }

            try {
                // Cleared before verifying, so a second module callback during verification goes
                // to the re-check branch instead of starting another VerifyTask.
                this.criteriaWriting = false;

                if (criteriaTask != null) {
                    progressDialog.setMessage(controller.getLocalizerInstance().getString("progress_upd_criteria_check"));
                    VerifyTask task = new VerifyTask(controller, criteriaTask, progressDialog, this);
                    task.execute(new Void[0]);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    HubUtils.showInfoDialog(environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                            controller.getLocalizerInstance().getString("upd_crit_file_error"),
                            environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                            this);
                }
            } catch (Exception ex) {
                // A failure while starting the verification is logged and reported with the same
                // criteria file error.
                Log.e(ASatMenuUpdateActivity.class.getSimpleName(), ex.getMessage(), ex);
                HubUtils.showInfoDialog(environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                        controller.getLocalizerInstance().getString("upd_crit_file_error"),
                        environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                        this);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Disable the updating buttons
            HubUtils.disableButton(this, this.firmwareButton);
            HubUtils.disableButton(this, this.criteriaButton);
            // Hide the force checkboxes
            hideFirmwareForceLayout();
            hideCriteriaForceLayout();
            if (this.selectedModel != null) {
                // Gets the update file controller associated with the current satellite model
                this.updateInfo = controller.getSessionBuilder(this.selectedModel);
                // If there is a working connection begin the update check
                if (HubUtils.isNetworkConnected(this)) {
                    // A force flag of false means that matching versions show the force option
                    // instead of downloading files.
                    FirmwareCheckTask task = new FirmwareCheckTask(this, controller, this.selectedModel, false);
                    task.execute(new Void[0]);
                } else {
                    HubUtils.showInfoDialog(
                            environment.getStrings().getStringForCulture("warn", controller.getLocalizerInstance().getCulture()),
                            environment.getStrings().getStringForCulture("err_no_connection_available", controller.getLocalizerInstance().getCulture()),
                            environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                            this);
                }
            } else {
                HubUtils.showInfoDialog(
                        environment.getStrings().getStringForCulture("warn", controller.getLocalizerInstance().getCulture()),
                        controller.getLocalizerInstance().getString("err_no_model_selected"),
                        environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                        this);
            }
        }
    }

    private void hideCriteriaForceLayout() {
        RelativeLayout criteriaLayout = findViewById(R.id.lay_upd_crit_force);

        criteriaLayout.setVisibility(View.GONE);
    }

    private void hideFirmwareForceLayout() {
        RelativeLayout firmwareLayout = findViewById(R.id.lay_upd_fw_force);

        firmwareLayout.setVisibility(View.GONE);
    }

    /**
     * Sends one start request to the bootloader. A ChannelException is logged and any other
     * exception is ignored, so a failed attempt leaves the next timed step to try again.
     */
    private void startFlash() {
        try {
            controller.getSatHandler().sendStart();
        } catch (ChannelException ex) {
            Log.e(ASatMenuUpdateActivity.class.getSimpleName(), ex.getMessage(), ex);
        } catch (Exception ex) {
            /* Do nothing */
        }
    }

    private void showCriteriaForceLayout() {
        RelativeLayout criteriaLayout = findViewById(R.id.lay_upd_crit_force);

        criteriaLayout.setVisibility(View.VISIBLE);
    }

    private void showFirmwareForceLayout() {
        RelativeLayout criteriaLayout = findViewById(R.id.lay_upd_fw_force);

        criteriaLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Arms a one-shot timeout of 40000 ms, which is 40 s, on the Timer's own thread. On expiry it
     * clears the write flag and the task, so a late module callback checks the server again
     * instead of verifying. It then closes the dialog and shows the criteria file error.
     */
    private void scheduleCriteriaTimeout() {
        criteriaTimer = new Timer();
        criteriaTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                criteriaWriting = false;

                criteriaTask = null;
                // Posted to the UI thread because a TimerTask runs on the timer's background
                // thread, and dialogs must be touched from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        HubUtils.showInfoDialog(environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                                controller.getLocalizerInstance().getString("upd_crit_file_error"),
                                environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                                ASatMenuUpdateActivity.this);
                    }
                });
            }
        }, 40000);
    }

    /**
     * Each step waits 7500 ms, then calls release with flashing true; steps 0 to 2 also arm the
     * next step and send another start. Counting the first start from onUpdateFlash, up to four
     * starts go out at about 0.2, 7.7, 15.2 and 22.7 seconds, and step 3, at about 30.2 seconds,
     * only calls release.
     */
    private void scheduleFlashStep(final int step) {
        // Each step cancels and replaces flashTimer with a fresh Timer, so flashTimer always holds
        // the pending step and cancelling it stops the remaining retries.
        if (flashTimer != null) {
            flashTimer.cancel();
        }
        flashTimer = new Timer();
        flashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Every timed step marks the flash as a retry before calling release.
                flashing = true;
                controller.getSatHandler().release(flashing);
                if (step < 3) {
                    scheduleFlashStep(step + 1);
                    startFlash();
                }
            }
        }, 7500);
    }

    /**
     * Called when a success dialog closes. Because force is false, versions that now match show
     * the force option instead of downloading again.
     */
    private void refreshUpdateInfo() {
        // Don't force the versions
        refreshUpdateViews(false);
    }

    /**
     * Compares the first entry of each server list with the strings the device reports. If they
     * match and force is false, only the force option is shown. Otherwise every listed file is
     * downloaded, and each download's flag is true only when the versions differ, so a forced run
     * with equal versions downloads files without enabling the button. Example: device firmware A2
     * against server key a3, upper-cased to A3, starts downloads that enable the firmware button
     * on success.
     */
    private void refreshUpdateViews(boolean force) {
        // Nothing changes until updateInfo exists, which needs a selected model.
        if (this.updateInfo != null) {
            List<WebVersion> sortedFirmwares = this.updateInfo.getFlashFilesList();
            List<WebVersion> sortedCriterias = this.updateInfo.getFlashFilesForSats();
            String bestFirmware = null;
            String bestCriteria = null;
            // First, set the firmware available remotely
            if (sortedFirmwares.size() > 0) {
                // The key is upper-cased before it is shown and compared, and the comparison with
                // the device string is case-sensitive.
                bestFirmware = sortedFirmwares.get(0).getKey().toUpperCase();
                // The date is shown in day/month/year order, using the default locale and time
                // zone.
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                this.firmwareServerValue.setText(bestFirmware + " (" + df.format(sortedFirmwares.get(0).getDate()) + ")");
            } else {
                // An empty list blanks the server value and leaves bestFirmware null, so neither a
                // firmware download nor the force option follows.
                this.firmwareServerValue.setText("");
            }
            // Then, set the choosen criteria version available remotely
            if (sortedCriterias.size() > 0) {
                bestCriteria = sortedCriterias.get(0).getKey().toUpperCase();
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                this.criteriaServerValue.setText(bestCriteria + " (" + df.format(sortedCriterias.get(0).getDate()) + ")");
            } else {
                this.criteriaServerValue.setText("");
            }
            // Uncheck the force checkboxes
            CheckBox chkFw = findViewById(R.id.chk_upd_firmware_force);
            // Unticking and disabling here clears the choices from an earlier refresh; the
            // downloads below may enable the buttons again.
            chkFw.setChecked(false);
            CheckBox chkCrit = findViewById(R.id.chk_upd_criteria_force);
            chkCrit.setChecked(false);
            // Disable the updating buttons
            HubUtils.disableButton(this, this.firmwareButton);
            HubUtils.disableButton(this, this.criteriaButton);
            // Check if the device is available for updates
            if (this.connected) {
                // If there's connection, set the versions currently on the device
                AntennaController2 handler = this.controller.getSatService();
                // The config record string is compared as the device firmware version and the
                // settings string as its criteria version; an empty string shows the not-available
                // text and never matches a server key.
                String currentFw = handler.getConfigRecord().toString();
                if (currentFw.length() > 0) {
                    this.firmwareLocalValue.setText(currentFw);
                } else {
                    this.firmwareLocalValue.setText(controller.getLocalizerInstance().getString("txt_upd_device_not_available"));
                }
                String currentCrit = handler.getSettings().toString();
                if (currentCrit.length() > 0) {
                    this.criteriaLocalValue.setText(currentCrit);
                } else {
                    this.criteriaLocalValue.setText(controller.getLocalizerInstance().getString("txt_upd_device_not_available"));
                }
                // Check for update conditions on the Satellite Antenna:
                if (bestFirmware != null) {
                    if (currentFw.equals(bestFirmware) && !force) {
                        showFirmwareForceLayout();
                    } else {
                        // Download the firmware files
                        for (WebVersion v : sortedFirmwares) {
                            // One task starts for every listed file, not only the first; the flag
                            // tells each task whether this refresh found a different version.
                            FileDownloadTask task = new FileDownloadTask(this, controller, this.selectedModel, v, !currentFw.equals(bestFirmware));
                            task.execute(new Void[0]);
                        }
                    }
                }

                if (bestCriteria != null) {
                    if (currentCrit.equals(bestCriteria) && !force) {
                        showCriteriaForceLayout();
                    } else {
                        // Download the criteria files
                        for (WebVersion v : sortedCriterias) {
                            FileDownloadTask task = new FileDownloadTask(this, controller, this.selectedModel, v, !currentCrit.equals(bestCriteria));
                            task.execute(new Void[0]);
                        }
                    }
                }

                // For a P1-U01 firmware the criteria force option stays hidden, and the flag also
                // keeps later downloads from enabling the criteria button.
                if (currentFw.equals("P1-U01")) {
                    this.isP1U01 = true;
                    hideCriteriaForceLayout();
                }
            } else {
                // Without a connection no files are downloaded, though the server values above are
                // still shown.
                this.firmwareLocalValue.setText(controller.getLocalizerInstance().getString("txt_upd_device_not_connected"));
                this.criteriaLocalValue.setText(controller.getLocalizerInstance().getString("txt_upd_device_not_connected"));
            }
        }
    }

    /**
     * Handles the admin page's answer to request 220. Result 222 stops the session and then closes
     * the drawer, and 224 only closes the drawer. Result 223 switches to a custom flash file and
     * returns without closing the drawer, and any other result just returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 220) {
            if (resultCode == 222) {
                this.controller.stopSession(false);
            } else if (resultCode != 224) {
                if (resultCode == 223) {
                    // The custom_flash extra is stored as line2 of the selected model. When the
                    // connected unit carries a line2, FirmwareCheckTask uses it as the file key
                    // under group FFC.
                    String id = data.getStringExtra("custom_flash");
                    this.selectedModel.setLine2(id);
                    boolean reset = this.controller.getDataStore().checkSatellite(this.selectedModel);
                    // Disable the updating buttons
                    HubUtils.disableButton(this, this.firmwareButton);
                    HubUtils.disableButton(this, this.criteriaButton);
                    // Hide the force checkboxes
                    hideFirmwareForceLayout();
                    hideCriteriaForceLayout();
                    String caption;
                    String message;
                    // A true result from checkSatellite leads to a forced update check; a false
                    // one shows the reset-failed error.
                    if (reset) {
                        if (this.selectedModel == null) {
                            caption = environment.getStrings().getStringForCulture("warn", controller.getLocalizerInstance().getCulture());
                            message = this.controller.getLocalizerInstance().getString("err_no_model_selected");
                        } else {
                            // Gets the update file controller associated with the current satellite model
                            this.updateInfo = this.controller.getSessionBuilder(this.selectedModel);
                            // If there is a working connection begin the update check
                            if (HubUtils.isNetworkConnected(this)) {
                                // The check is forced, so refreshUpdateViews downloads files even
                                // when the device already matches the server; the return skips the
                                // shared dialog below.
                                FirmwareCheckTask task = new FirmwareCheckTask(this, controller, this.selectedModel, true);
                                task.execute(new Void[0]);
                                return;
                            } else {
                                caption = environment.getStrings().getStringForCulture("warn", controller.getLocalizerInstance().getCulture());
                                message = environment.getStrings().getStringForCulture("err_no_connection_available", controller.getLocalizerInstance().getCulture());
                            }
                        }
                    } else {
                        caption = environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture());
                        message = environment.getStrings().getStringForCulture("msg_dbver_reset_failed", controller.getLocalizerInstance().getCulture());
                    }

                    // Every path that did not start a check ends here, in one dialog with the
                    // caption and message chosen above.
                    HubUtils.showInfoDialog(caption, message,
                            environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                            this);
                }
                return;
            }
            this.controller.closeDrawerMenu();
        }
    }

    /**
     * Ticking a force checkbox enables its button and unticking disables it, whatever the
     * downloads have done.
     */
    public void onCheckForceCriteriaProgramming(View view) {
        CheckBox chkForce = findViewById(R.id.chk_upd_criteria_force);
        if (chkForce.isChecked()) {
            HubUtils.enableButton(this, this.criteriaButton);
        } else {
            HubUtils.disableButton(this, this.criteriaButton);
        }
    }

    public void onCheckForceFirmwareProgramming(View view) {
        CheckBox chkForce = findViewById(R.id.chk_upd_firmware_force);

        if (chkForce.isChecked()) {
            HubUtils.enableButton(this, this.firmwareButton);
        } else {
            HubUtils.disableButton(this, this.firmwareButton);
        }
    }

    /**
     * Builds the screen and starts the first update check. The connection state comes from
     * controller.isPaused, and a model is taken only from a connected peripheral.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_menu_update);
        // The screen is kept on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.environment = (AppContext) AppContext.getControllerProvider().getController();
        this.controller = this.environment.getAutoSatController();
        this.connected = this.controller.isPaused();
        this.criteriaWriting = false;
        this.cancelListener = new CancelClickListener(this);
        this.criteriaTask = null;
        this.isP1U01 = false;

        DrawerLayout drawer = findViewById(R.id.menu_update_drawer_layout);

        // Locked closed so that the drawer opens only through onMenuClick.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigationView = findViewById(R.id.menu_update_nav_view);

        // Item selection goes to a listener the controller builds for this drawer.
        navigationView.setNavigationItemSelectedListener(this.controller.createDrawer(this, drawer));
        // Gets the model of the connected peripheral
        this.selectedModel = this.connected ? this.controller.getConnectedPeripheral().getUnit() : null;
        // Find all the graphic entities on the screen
        TextView txtUpd = findViewById(R.id.menu_update_title_txt);
        TextView txtFirm = findViewById(R.id.txt_upd_firmware_title);
        TextView txtFirmLoc = findViewById(R.id.txt_upd_firmware_local_title);
        TextView txtFirmSrv = findViewById(R.id.txt_upd_firmware_server_title);
        this.firmwareLocalValue = findViewById(R.id.txt_upd_firmware_local_value);
        this.firmwareServerValue = findViewById(R.id.txt_upd_firmware_server_value);
        TextView txtFirmForced = findViewById(R.id.txt_upd_firmware_updated);
        TextView txtFirmForce = findViewById(R.id.txt_upd_firmware_force);
        this.firmwareButton = findViewById(R.id.btn_upd_firmware);
        TextView txtCrit = findViewById(R.id.txt_upd_criteria_title);
        TextView txtCritLoc = findViewById(R.id.txt_upd_criteria_local_title);
        TextView txtCritSrv = findViewById(R.id.txt_upd_criteria_server_title);
        this.criteriaLocalValue = findViewById(R.id.txt_upd_criteria_local_value);
        this.criteriaServerValue = findViewById(R.id.txt_upd_criteria_server_value);
        TextView txtCritForced = findViewById(R.id.txt_upd_criteria_updated);
        TextView txtCritForce = findViewById(R.id.txt_upd_criteria_force);
        this.criteriaButton = findViewById(R.id.btn_upd_criteria);
        // Sets the captions on the screen
        txtUpd.setText(controller.getLocalizerInstance().getString("txt_menu_update_title"));
        txtFirm.setText(controller.getLocalizerInstance().getString("txt_update_firmware_title"));
        txtFirmLoc.setText(controller.getLocalizerInstance().getString("txt_update_firmware_local_title"));
        txtFirmSrv.setText(controller.getLocalizerInstance().getString("txt_update_firmware_server_title"));
        txtFirmForced.setText(controller.getLocalizerInstance().getString("txt_upd_fw_updated"));
        txtFirmForce.setText(controller.getLocalizerInstance().getString("txt_upd_force"));
        this.firmwareButton.setText(controller.getLocalizerInstance().getString("btn_update_firmware"));
        txtCrit.setText(controller.getLocalizerInstance().getString("txt_update_criteria_title"));
        txtCritLoc.setText(controller.getLocalizerInstance().getString("txt_update_criteria_local_title"));
        txtCritSrv.setText(controller.getLocalizerInstance().getString("txt_update_criteria_server_title"));
        txtCritForced.setText(controller.getLocalizerInstance().getString("txt_upd_crit_updated"));
        txtCritForce.setText(controller.getLocalizerInstance().getString("txt_upd_force"));
        this.criteriaButton.setText(controller.getLocalizerInstance().getString("btn_update_criteria"));

        // Disable the buttons and hide the force layouts, for now
        HubUtils.disableButton(this, this.firmwareButton);
        HubUtils.disableButton(this, this.criteriaButton);

        hideFirmwareForceLayout();
        hideCriteriaForceLayout();

        // If the satellite service already reports ready, only a non-cancellable spinner is shown
        // and no update check starts here.
        if (controller.getSatService().isReady()) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage(controller.getLocalizerInstance().getString("msg_upd_async_running"));
            this.progressDialog.show();
        } else {
            // Load the update data from the server
            if (selectedModel != null) {
                this.updateInfo = this.controller.getSessionBuilder(this.selectedModel);

                if (HubUtils.isNetworkConnected(this)) {
                    // A force flag of false means that matching versions show the force option
                    // instead of downloading files.
                    FirmwareCheckTask task = new FirmwareCheckTask(this, controller, this.selectedModel, false);
                    task.execute(new Void[0]);
                } else {
                    HubUtils.showInfoDialog(
                            environment.getStrings().getStringForCulture("warn", controller.getLocalizerInstance().getCulture()),
                            environment.getStrings().getStringForCulture("err_no_connection_available", controller.getLocalizerInstance().getCulture()),
                            environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                            this);
                }
            } else {
                HubUtils.showInfoDialog(
                        environment.getStrings().getStringForCulture("warn", controller.getLocalizerInstance().getCulture()),
                        controller.getLocalizerInstance().getString("err_no_model_selected"),
                        environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                        this);
            }
        }
    }

    /**
     * Each module state change advances whichever dialog progressDialog holds by one step, on the
     * UI thread.
     */
    @Override
    protected void onModuleStateChanged(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASatMenuUpdateActivity.this.progressDialog.incrementProgressBy(1);
            }
        });
    }

    /**
     * A module restore and a module error lead to the same step, continueUpdate, which uses
     * criteriaWriting to decide what follows.
     */
    @Override
    protected void onModuleRestored() {
        continueUpdate();
    }

    @Override
    protected void onModuleError() {
        continueUpdate();
    }

    /**
     * Joins the entries with a newline after each one and shows them under an error caption. Every
     * entry must be a String, because each one is cast.
     */
    @Override
    protected void onSatelliteList(List list) {
        String msg = "";

        for (Object string : list) {
            msg += (String) string + "\n";
        }

        HubUtils.showInfoDialog(environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                msg,
                environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                this);
    }

    /**
     * Resets the satellite service and marks it active, then records the device as disconnected in
     * both connected and the paused flag.
     */
    @Override
    protected void onSatelliteUpdating() {
        this.controller.resetSatService();
        this.controller.setServiceActive(true);
        this.connected = false;
        this.controller.setPaused(false);
        this.controller.closeDrawerMenu();
    }

    @Override
    protected void onSatelliteReady() {
        this.controller.closeDrawerMenu();
    }

    /**
     * Records the device as connected, with connected true and the controller paused, and shows a
     * toast of its name followed by the connected text.
     */
    @Override
    protected void onSatelliteRemoved() {
        this.connected = true;
        this.controller.setPaused(true);
        String msg = controller.getConnectedPeripheral().getName() + environment.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizerInstance().getCulture());
        HubUtils.showToast(msg, this, 1);
    }

    @Override
    protected void onSatelliteSaved() {
        // Clears connected and the paused flag together, keeping them in step.
        this.connected = false;
        this.controller.setPaused(false);
        String msg = environment.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizerInstance().getCulture());
        // The message is built to follow a device name, as in onSatelliteRemoved; with no name
        // here, a leading ": " is dropped. Any later ": " stays in the text.
        msg = msg.startsWith(": ") ? msg.substring(2) : msg;
        HubUtils.showToast(msg, this, 1);
    }

    /**
     * Ends a criteria write on failure: it clears the flag, stops the timeout if one is armed, and
     * closes the dialog before showing the criteria file error.
     */
    @Override
    public void onError(Exception ex) {
        criteriaWriting = false;
        if (criteriaTimer != null) {
            criteriaTimer.cancel();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        HubUtils.showInfoDialog(
                environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                controller.getLocalizerInstance().getString("upd_crit_file_error"),
                environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                this);
    }

    /**
     * Shows the message text as a timed alert, lasting as long as the message's own duration.
     */
    @Override
    protected void onInfoReceived(PopupMessage msg) {
        HubUtils.showTimedAlert(environment.getStrings().getStringForCulture("msg_generic_popup_title", controller.getLocalizerInstance().getCulture()),
                msg.getMessage(), msg.getDuration(), this);
    }

    /**
     * Reports a failed criteria verification; the write flags and the task are left as they are.
     */
    @Override
    public void onCancel() {
        HubUtils.showInfoDialog(environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                controller.getLocalizerInstance().getString("err_criteria_verification_fail"),
                environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                this);
    }

    /**
     * Once the bootloader answers, the retries stop, the dialog switches to the programming text
     * on the UI thread, the handler's state is set to Ready, and start3 is called with false.
     */
    @Override
    public void onBootloaderReady() {
        // Stop the retry timer
        flashTimer.cancel();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(controller.getLocalizerInstance().getString("progress_upd_asat_programming"));
            }
        });
        controller.getSatHandler().setState(BootloaderController.BootState.Ready);

        controller.getSatHandler().start3(false);
    }

    /**
     * Chooses the dialog text from the bootloader state and the stage. In Transfer or Erase, stage
     * 2 gives the criteria text and any other stage gives the firmware text, and in other states
     * the text stays unchanged. Example: Erase with stage 1 shows the firmware erasing message.
     */
    @Override
    public void onProgress(int stage) {
        ProgressDialog dlg;
        LocalizedStringParser strings = controller.getLocalizerInstance();
        String msg;

        switch (controller.getSatHandler().getState()) {
            case Transfer:
                dlg = progressDialog;
                if (stage != 2) {
                    msg = strings.getString("progress_upd_asat_prog_step_downloading_fw");
                } else {
                    msg = strings.getString("progress_upd_asat_prog_step_downloading_crit");
                }
                break;
            case Erase:
                dlg = progressDialog;
                if (stage != 2) {
                    msg = strings.getString("progress_upd_asat_prog_step_erasing_fw");
                } else {
                    msg = strings.getString("progress_upd_asat_prog_step_erasing_crit");
                }
                break;
            default:
                return;
        }

        dlg.setMessage(msg);
    }

    @Override
    public void onFinish() {
        if (progressDialog.isShowing()) {
            if (progressDialog.isIndeterminate()) {
                // On the first finish, the indeterminate bar becomes determinate with the block
                // count as maximum, so each onShow afterwards advances one block. Later calls
                // change nothing once the bar is determinate.
                final int max = controller.getSatHandler().countBlocks(false);

                // The block count is read on the calling thread, and only the dialog changes are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMax(max);
                        progressDialog.setIndeterminate(false);
                    }
                });
            }
        }
    }

    /**
     * Shows the read-back text, and 500 ms later the satellite service is powered on, starts
     * tracking and calibrates; a failure in any of these steps is only logged.
     */
    @Override
    public void onComplete() {
        progressDialog.setMessage(controller.getLocalizerInstance().getString("progress_upd_criteria_read"));

        // new Handler() binds to the calling thread's Looper, so this callback must arrive on a
        // thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    controller.getSatService().sendPowerOn();
                    controller.getSatService().startTracking();
                    controller.getSatService().calibrate();
                } catch (Exception ex) {
                    Log.e(ASatMenuUpdateActivity.class.getSimpleName(), ex.getMessage(), ex);
                }
            }
        }, 500);
    }

    /**
     * Drops the finished upload task and shows the criteria-ok dialog; closing it goes through
     * cancelListener, which clears the bootloader listener and redraws the versions.
     */
    @Override
    public void onReady() {
        this.criteriaTask = null;
        HubUtils.showNeutralDialog(controller.getAppModel().getStrings().getStringForCulture("info", controller.getLocalizerInstance().getCulture()),
                controller.getLocalizerInstance().getString("upd_crit_file_ok"),
                controller.getAppModel().getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                this,
                this.cancelListener);
    }

    @Override
    public void onSelect(String message) {
        // The bootloader sends no messages.
    }

    /**
     * Closes the progress dialog and shows the flash end message; closing that dialog redraws the
     * versions through cancelListener.
     */
    @Override
    public void onRefresh() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        LocalizedStringParser strings = environment.getStrings();
        HubUtils.showNeutralDialog(strings.getStringForCulture("info", controller.getLocalizerInstance().getCulture()),
                controller.getLocalizerInstance().getString("msg_upd_asat_prog_step_end"),
                strings.getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                this,
                this.cancelListener);
    }

    /**
     * Advances the bar by one block toward the maximum that onFinish set.
     */
    @Override
    public void onShow() {
        progressDialog.incrementProgressBy(1);
    }

    /**
     * After a failed flash the user gets three choices. Retry rebuilds the dialog and repeats the
     * start sequence of onUpdateFlash, disconnect stops the session, and cancel closes the
     * activity.
     */
    @Override
    public void onHide() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        LocalizedStringParser strings = environment.getStrings();

        HubUtils.showDialog(strings.getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                controller.getLocalizerInstance().getString("msg_upd_asat_failed"),
                strings.getStringForCulture("retry", controller.getLocalizerInstance().getCulture()),
                strings.getStringForCulture("disconnect", controller.getLocalizerInstance().getCulture()),
                strings.getStringForCulture("cancel", controller.getLocalizerInstance().getCulture()),
                this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            controller.getSatHandler().setListener(ASatMenuUpdateActivity.this);

                            progressDialog = new ProgressDialog(ASatMenuUpdateActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(controller.getLocalizerInstance().getString("progress_upd_asat_prog_check_bootversion"));
                            progressDialog.show();

                            // Unlike onUpdateFlash, a retry starts with flashing true, so every
                            // release call in this attempt is flagged as a retry.
                            flashing = true;
                            controller.getSatHandler().release(flashing);

                            Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleFlashStep(0);
                                    startFlash();
                                }
                            }, 200);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Disconnect drops the bootloader listener before stopping the
                            // session.
                            controller.getSatHandler().clearListener();
                            controller.stopSession(true);
                        } else {
                            // Cancel, or any other button, closes this activity.
                            finish();
                        }
                    }
                });
    }

    /**
     * Close handler for the success dialogs. It clears the bootloader listener first, then redraws
     * the versions on the UI thread from updateInfo as already loaded; no new server check runs.
     */
    private class CancelClickListener implements DialogInterface.OnClickListener {
        private Activity activity;

        CancelClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            controller.getSatHandler().clearListener();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUpdateInfo();
                }
            });
        }
    }

    /**
     * Downloads one listed file in the background and, on success, may unlock the matching update.
     * A file counts as firmware when its name equals the model's first tag, and as criteria when
     * it equals the first group. The button is enabled only when force is set, while the force
     * option is hidden either way.
     */
    private class FileDownloadTask extends AsyncTask {
        private AsatController controller;
        private WebVersion item;
        private Activity activity;
        private SatelliteInfo model;
        private boolean force;

        FileDownloadTask(Activity act, AsatController ctrl, SatelliteInfo model, WebVersion item, boolean flagForce) {
            this.activity = act;
            this.controller = ctrl;
            this.item = item;
            this.model = model;
            this.force = flagForce;
        }

        /**
         * Tagged versions go through applyUpdate and all others through processFlashFile, both
         * into the activity's updateInfo. The caught exception is returned as the result, and null
         * means success.
         */
        protected Object downloadItem(Void... params) {
            Throwable caughtException = null;
            try {
                if (this.item instanceof TaggedWebVersion) {
                    ASatMenuUpdateActivity.this.updateInfo.applyUpdate((TaggedWebVersion) this.item);
                } else {
                    ASatMenuUpdateActivity.this.updateInfo.processFlashFile(this.item);
                }
            } catch (Exception ex) {
                Log.e(ASatMenuUpdateActivity.class.getSimpleName(), ex.getMessage(), ex);
                caughtException = ex;
            }
            return caughtException;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Posted to the main looper, so the UI work runs in a later main-thread message, after
            // onPostExecute has returned.
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        // A failure only shows a toast; the buttons and force options stay as the
                        // refresh left them.
                        HubUtils.showToast(environment.getStrings().getStringForCulture("err_download", controller.getLocalizerInstance().getCulture()), activity, 1);
                    } else {
                        // Both the tag array and the group array need at least one entry. A name
                        // equal to both the first tag and the first group counts as firmware.
                        if (FileDownloadTask.this.item.getName().equals(FileDownloadTask.this.model.getTags()[0])) {
                            if (force) {
                                HubUtils.enableButton(activity, ASatMenuUpdateActivity.this.firmwareButton);
                            }
                            hideFirmwareForceLayout();
                        } else if (FileDownloadTask.this.item.getName().equals(FileDownloadTask.this.model.getGroups()[0])) {
                            // For a P1-U01 device a criteria download changes nothing on screen.
                            if (!ASatMenuUpdateActivity.this.isP1U01) {
                                if (force) {
                                    HubUtils.enableButton(activity, ASatMenuUpdateActivity.this.criteriaButton);
                                }
                                hideCriteriaForceLayout();
                            }
                        }
                    }
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadItem((Void[]) params);
        }
    }

    /**
     * Loads the server lists into the activity's updateInfo in the background, under its own
     * spinner rather than the shared progressDialog. It then redraws the versions with the given
     * force flag, or shows an update error.
     */
    private class FirmwareCheckTask extends AsyncTask {
        private AsatController controller;
        private Activity activity;
        private ProgressDialog progressDialog;
        private boolean forceFlag;

        FirmwareCheckTask(Activity act, AsatController ctrl, SatelliteInfo model, boolean flagForce) {
            this.activity = act;
            this.controller = ctrl;
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The title is the app name text with %mSat replaced by the model's name.
            this.progressDialog.setTitle(controller.getLocalizerInstance()
                    .getString("lbl_appname")
                    .replace("%mSat", model.getName()));
            this.progressDialog.setMessage(controller.getLocalizerInstance().getString("progress_update_check"));
            this.forceFlag = flagForce;
        }

        protected Object checkUpdate(Void... params) {
            Throwable caughtException = null;
            // The unit is read from the controller when the task runs and is cast to
            // ConnectedDevice; the model passed to the constructor only supplies the title.
            try {
                // Gets the connected device
                ConnectedDevice device = (ConnectedDevice) controller.getConnectedPeripheral().getUnit();
                // Load the update files for the connected antenna
                String key;
                String group;
                // Without a line2, the peripheral key names the group and also chooses the default
                // flash file; with a line2, that value is the key and the group is FFC.
                if (device.getLine2() == null) {
                    key = device.getDefaultFlashFile(controller.getPeripheralKey());
                    group = controller.getPeripheralKey();
                } else {
                    key = device.getLine2();
                    group = "FFC";
                }
                // Any exception in this block, including a failed cast, becomes the task result
                // and leads to the update error dialog.
                updateInfo.loadRevisionFiles(key, group);
            } catch (Exception ex) {
                caughtException = ex;
            }
            return caughtException;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The spinner closes before the result is handled, so a following dialog or the
            // downloads start without it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        HubUtils.showInfoDialog(environment.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                                controller.getLocalizerInstance().getString("warn_update_error"),
                                environment.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                                activity);
                    } else {
                        refreshUpdateViews(forceFlag);
                    }
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkUpdate((Void[]) params);
        }
    }
}
