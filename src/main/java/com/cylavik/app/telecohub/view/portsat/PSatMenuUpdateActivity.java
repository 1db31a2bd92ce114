/*
 * Shows the connected device's firmware and criteria versions next to the newest server versions,
 * downloads the server files, and runs the two write flows. Loading goes ModelLoadTask →
 * updateVersionViews → one FileDownloadTask per server entry, and each finished download may
 * enable the firmware or criteria button. Firmware programming is driven through the controller's
 * command queue, with a 7.5-second retry watchdog in flashTimer guarded by flashLock. A criteria
 * upload goes through FirmwareUploadTask with a 40-second timeout, and a sensor error or loss
 * event then starts FirmwareVerifyTask. Both flows share the single progressDialog field and the
 * criteriaPending, criteriaTask and criteriaTimer state, and the listener callbacks below update
 * them.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.antenna.AntennaDevice;
import app.antenna.CustomSatellite;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.psat.FirmwareUpdater;
import app.psat.FirmwareUploadTask;
import app.psat.FirmwareVerifyTask;
import app.psat.PSatController;
import app.psat.ProgressListener;
import app.psat.UploadListener;
import app.psat.VerifyListener;
import app.lorlatra.FlashFileController;
import app.lannevex.PopupMessage;
import app.update.WebVersion;
import messaging.ChannelException;
import satellitedata.SatelliteInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity passes itself as the listener to the command queue and to the upload and verify
 * tasks, so their progress, failure and completion callbacks all arrive in the methods below.
 */
public class PSatMenuUpdateActivity extends BaseActivity
    implements ProgressListener, UploadListener, VerifyListener
{
    private AppContext appContext;
    private PSatController controller;
    /**
     * Starts as controller.isManualMode() and is kept equal to the manual mode flag by
     * onSatelliteSaved, onSatelliteRemoved and onSatelliteUpdating; it gates the admin page and
     * whether local versions are read from the device.
     */
    private boolean deviceConnected;
    /**
     * True from the start of a criteria upload until the timeout, an upload error or
     * runPendingUpdate clears it; it decides whether a sensor error or loss event verifies the
     * upload or reloads the versions.
     */
    private boolean criteriaPending;

    /**
     * One shared dialog: every flow that needs progress creates a new one and stores it here, so
     * callbacks always act on the most recently created dialog. It is null until one of those
     * flows runs, and runPendingUpdate checks for that.
     */
    private ProgressDialog progressDialog;

    /**
     * The current peripheral's unit when a device was connected in onCreate, otherwise null; a
     * null model blocks version loading and shows the no-model warning.
     */
    private SatelliteInfo selectedModel;
    /**
     * Obtained from controller.getBridge(selectedModel); it supplies the server lists shown by
     * updateVersionViews, does the list and file downloads, and is handed to the criteria upload
     * task.
     */
    private FlashFileController firmwareInfo;

    private TextView localFirmwareValue;
    private TextView serverFirmwareValue;
    private TextView localCriteriaValue;
    private TextView serverCriteriaValue;
    private Button firmwareButton;
    private Button criteriaButton;

    /**
     * The watchdog for the current firmware attempt. It is read and replaced only under flashLock,
     * because the timer thread and the programming-start callback both touch it.
     */
    private Timer flashTimer;
    /**
     * Armed by startCriteriaTimeout for each criteria upload and cancelled by onError, the
     * IOException path and runPendingUpdate.
     */
    private Timer criteriaTimer;
    /**
     * Passed to commandQueue.finish: false for the first attempt from onUpdateFlash, true for
     * every watchdog retry and for a retry chosen in onHide.
     */
    private boolean forceFlash;
    private final Object flashLock = new Object();
    /**
     * Close-button listener for the success dialogs; it detaches the command queue and refreshes
     * the version views.
     */
    private PSatMenuUpdateActivity.CancelClickListener cancelListener;

    /**
     * The upload in progress, kept so runPendingUpdate can hand it to FirmwareVerifyTask; it is
     * cleared once verification succeeds or the timeout fires.
     */
    private FirmwareUploadTask criteriaTask;
    /**
     * Set when the local firmware reads "P1-U01"; once set it stays true here, and
     * FileDownloadTask then leaves the criteria button and layout alone.
     */
    private boolean legacyDevice;

    /**
     * Handles the page opened by onOpenAdminMenu. Each result code is tested on its own, and any
     * other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 220 is the request code that onOpenAdminMenu uses when it starts the admin page.
        if (requestCode == 220)
        {
            // 222 ends the session and stops the BLE timer, 224 only stops the timer, and 223
            // brings back a "custom_flash" string and reloads the versions.
            if (resultCode == 222)
            {
                controller.stopSession(false);
                controller.stopBleTimer();
            }
            else
            if (resultCode == 224)
                controller.stopBleTimer();
            else
            if (resultCode == 223)
            {
                String flashUrl = data.getStringExtra("custom_flash");
                // Without a model nothing is stored, and the branch below reports the missing model.
                boolean result  =  true;
                if (selectedModel != null)
                {
                    selectedModel.setLine2(flashUrl);
                    // The result of checkSatellite alone picks between a reload and the
                    // reset-failed dialog. deleteFlashVersion runs either way, keyed by the
                    // model's priority.
                    result  =  controller.getPreferences().checkSatellite(selectedModel);
                    controller.getPreferences().deleteFlashVersion(selectedModel.getPriority());
                }

                // Both buttons are disabled and the force layouts hidden before the reload, so
                // nothing from the previous lists stays actionable; updateVersionViews and the
                // downloads decide again.
                HubUtils.disableButton(this, firmwareButton);
                HubUtils.disableButton(this, criteriaButton);
                hideFirmwareForceLayout();
                hideCriteriaForceLayout();

                if (result)
                {
                    if (selectedModel == null)
                        HubUtils.showInfoDialog(
                            appContext.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture()),
                            controller.getLocalizer().getString("err_no_model_selected"),
                            appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                            this);
                    else
                    {
                        firmwareInfo = controller.getBridge(selectedModel);

                        if (HubUtils.isNetworkConnected(this))
                            new ModelLoadTask(this, controller, selectedModel, true).execute(new Void[0]);
                        else
                            HubUtils.showInfoDialog(
                                    appContext.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture()),
                                    appContext.getStrings().getStringForCulture("err_no_connection_available", controller.getLocalizer().getCulture()),
                                    appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                                    this);
                    }
                }
                else
                    HubUtils.showInfoDialog(
                            appContext.getStrings().getStringForCulture("err", controller.getLocalizer().getCulture()),
                            appContext.getStrings().getStringForCulture("msg_dbver_reset_failed", controller.getLocalizer().getCulture()),
                            appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                            this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_psat_menu_update);
        // Keeps the screen on, so the display does not go off while a firmware or criteria write
        // is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appContext = (AppContext) AppContext.getControllerProvider().getController();
        controller = appContext.getPortSatController();

        deviceConnected = controller.isManualMode();
        criteriaPending = false;
        cancelListener = new PSatMenuUpdateActivity.CancelClickListener(this);
        criteriaTask = null;
        legacyDevice = false;

        DrawerLayout drawerLayout = findViewById(R.id.menu_update_drawer_layout);
        // The drawer is locked closed and is opened only from onMenuClick.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final NavigationView navigationView = findViewById(R.id.menu_update_nav_view);
        navigationView.setNavigationItemSelectedListener(controller.attachDrawer(this, drawerLayout));
        // Only a connected device has a model; without one, selectedModel stays null and the
        // version load below is replaced by a warning.
        selectedModel = (deviceConnected)?
            controller.readCurrentPeripheral().getUnit() : null;

        TextView title = findViewById(R.id.menu_update_title_txt);

        TextView firmUpdateTitle       = findViewById(R.id.txt_upd_firmware_title);
        TextView firmLocalTitle        = findViewById(R.id.txt_upd_firmware_local_title);
        TextView firmServerTitle       = findViewById(R.id.txt_upd_firmware_server_title);
        localFirmwareValue             = findViewById(R.id.txt_upd_firmware_local_value);
        serverFirmwareValue            = findViewById(R.id.txt_upd_firmware_server_value);
        TextView firmwareUpdated       = findViewById(R.id.txt_upd_firmware_updated);
        TextView firmForceUpdate       = findViewById(R.id.txt_upd_firmware_force);
        firmwareButton                 = findViewById(R.id.btn_upd_firmware);

        TextView criteriaUpdateTitle   = findViewById(R.id.txt_upd_criteria_title);
        TextView criteriaLocalTitle    = findViewById(R.id.txt_upd_criteria_local_title);
        TextView criteriaServerTitle   = findViewById(R.id.txt_upd_criteria_server_title);
        localCriteriaValue             = findViewById(R.id.txt_upd_criteria_local_value);
        serverCriteriaValue            = findViewById(R.id.txt_upd_criteria_server_value);
        TextView criteriaUpdated       = findViewById(R.id.txt_upd_criteria_updated);
        TextView criteriaForceUpdate   = findViewById(R.id.txt_upd_criteria_force);
        criteriaButton                 = findViewById(R.id.btn_upd_criteria);

        title.setText(controller.getLocalizer().getString("txt_menu_update_title"));

        firmUpdateTitle     .setText(controller.getLocalizer().getString("txt_update_firmware_title"));
        firmLocalTitle      .setText(controller.getLocalizer().getString("txt_update_firmware_local_title"));
        firmServerTitle     .setText(controller.getLocalizer().getString("txt_update_firmware_server_title"));
        firmwareUpdated     .setText(controller.getLocalizer().getString("txt_upd_fw_updated"));
        firmForceUpdate     .setText(controller.getLocalizer().getString("txt_upd_force"));
        firmwareButton      .setText(controller.getLocalizer().getString("btn_update_firmware"));

        criteriaUpdateTitle .setText(controller.getLocalizer().getString("txt_update_criteria_title"));
        criteriaLocalTitle  .setText(controller.getLocalizer().getString("txt_update_criteria_local_title"));
        criteriaServerTitle .setText(controller.getLocalizer().getString("txt_update_criteria_server_title"));
        criteriaUpdated     .setText(controller.getLocalizer().getString("txt_upd_crit_updated"));
        criteriaForceUpdate .setText(controller.getLocalizer().getString("txt_upd_force"));
        criteriaButton      .setText(controller.getLocalizer().getString("btn_update_criteria"));

        // Buttons start disabled and force layouts hidden. Only updateVersionViews, the force
        // checkboxes and FileDownloadTask change them later.
        HubUtils.disableButton(this, firmwareButton);
        HubUtils.disableButton(this, criteriaButton);
        hideFirmwareForceLayout();
        hideCriteriaForceLayout();

        // While the satellite manager is searching, no versions are loaded. The spinner below
        // stays until onSensorError or onSensorLost calls runPendingUpdate, whose non-pending
        // branch dismisses it and loads the versions.
        if (!controller.getSatManager().isSearching())
        {
            String title1;
            String msg;
            String btn;

            if (selectedModel != null)
            {
                firmwareInfo = controller.getBridge(selectedModel);

                if (HubUtils.isNetworkConnected(this))
                {
                    // The return skips the shared dialog at the end; title1, msg and btn are
                    // assigned only on the paths that reach it.
                    new ModelLoadTask(this, controller, selectedModel, false).execute(new Void[0]);
                    return;
                }
                else
                {
                    title1 = appContext.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                    msg    = appContext.getStrings().getStringForCulture("err_no_connection_available", controller.getLocalizer().getCulture());
                    btn    = appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());
                }
            }
            else
            {
                title1 = appContext.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                msg    = controller.getLocalizer().getString("err_no_model_selected");
                btn    = appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());
            }

            HubUtils.showInfoDialog(title1, msg, btn, this);
        }
        else
        {
            // Not cancelable, so the user cannot dismiss it while the search is still running.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(controller.getLocalizer().getString("msg_upd_async_running"));
            progressDialog.show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every return to the foreground, so the controller's activity, callback and
        // cleared listeners always refer to this screen, even after the admin page or another
        // screen was shown.
        controller.attachActivity(this);
        controller.clearListener();
        controller.setCallback(sensorPoster);
        controller.clearLocationListener();
    }

    public void onMenuClick(View view)
    {
        // Titles are set each time the drawer opens, so they follow the localizer's current
        // language; the debug entry is always hidden here.
        DrawerLayout drawerLayout = findViewById(R.id.menu_update_drawer_layout);
        drawerLayout.openDrawer(Gravity.START);
        final NavigationView navigationView = findViewById(R.id.menu_update_nav_view);
        Menu menu = navigationView.getMenu();

        LocalizedStringParser strings = controller.getLocalizer();

        menu.findItem(R.id.nav_psat_close)
                .setTitle(strings.getString("menu_main"));
        menu.findItem(R.id.nav_psat_sat_list)
                .setTitle(strings.getString("menu_sat_list"));
        menu.findItem(R.id.nav_psat_smart)
                .setTitle(strings.getString("menu_smart"));
        menu.findItem(R.id.nav_psat_list)
                .setTitle(strings.getString("menu_psat_list"));
        menu.findItem(R.id.nav_psat_lang)
                .setTitle(strings.getString("menu_lang"));
        menu.findItem(R.id.nav_psat_update)
                .setTitle(strings.getString("menu_update"));
        menu.findItem(R.id.nav_psat_info)
                .setTitle(strings.getString("menu_info"));
        MenuItem item = menu.findItem(R.id.nav_psat_debug);
        item.setTitle(strings.getString("menu_debug"));
        item.setVisible(false);
    }

    /**
     * The admin page is opened only with a connected device, and its result comes back to
     * onActivityResult under request code 220.
     */
    public void onOpenAdminMenu(View view)
    {
        Intent intent;

        if (deviceConnected)
        {
            intent = new Intent(this, PSatAdminPageActivity.class);
            startActivityForResult(intent, 220);
        }
        else
            HubUtils.showInfoDialog(
                    appContext.getStrings().getStringForCulture("warn",  controller.getLocalizer().getCulture()),
                    controller.getLocalizer().getString("err_no_model_selected"),
                    appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                    this);
    }

    /**
     * Starts a criteria upload. The upload's error, a 40-second timeout, or a later sensor error
     * or loss event handled by runPendingUpdate ends it.
     */
    public void onUpdateCriteria(View view)
    {
        String title;
        String message;
        String button;

        // When isPlatformSupported is false, only the write-denied dialog is shown and no state
        // changes.
        if (HubUtils.isPlatformSupported(this))
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(controller.getLocalizer().getString("progress_upd_criteria"));
            progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_criteria_write"));
            progressDialog.show();

            try
            {
                // The pending flag and the timeout are set before the task is built, so the
                // IOException path below has to undo both.
                criteriaPending = true;
                startCriteriaTimeout();
                // The count of the satellite manager's satellite table is passed as the task's
                // numeric argument.
                int satId = controller.getSatManager().getSatelliteTable().getCount();

                // The activity is passed both as the context (first argument) and as the listener
                // (fifth argument), so the task's onError, onSuccess and related calls come back
                // here.
                criteriaTask = new FirmwareUploadTask(
                        this, controller, satId, progressDialog, this, firmwareInfo
                        );
                criteriaTask.execute(new Void[0]);
            }
            catch (IOException ex)
            {
                // Undoes the state armed above, so a later sensor event does not try to verify an
                // upload that never started.
                criteriaPending = false;
                criteriaTimer.cancel();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Log.e("PSatMenuUpdateActivity", ex.getMessage(), ex);
                title   = appContext.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture());
                message = controller.getLocalizer().getString("upd_crit_file_not_found");
                button  = appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());

                HubUtils.showInfoDialog(title, message, button, this);
            }
        }
        else
        {
            title   = appContext.getStrings().getString("error");
            message = appContext.getStrings().getString("err_write_denied");
            button  = appContext.getStrings().getString("close");

            HubUtils.showInfoDialog(title, message, button, this);
        }
    }

    /**
     * Starts firmware programming. The queue is set to an unforced finish first, and after 200 ms
     * the watchdog is armed and the start command is sent.
     */
    public void onUpdateFlash(View view)
    {
        String title;
        String message;
        String button;

        if (HubUtils.isPlatformSupported(this))
        {
            controller.setEnabled(true);
            // Registers this activity with the command queue, so the queue's callbacks (such as
            // onProgrammingStart, onProgress and onHide) reach this screen.
            controller.getCommandQueue().setCallback(this);
            forceFlash = false;
            controller.getCommandQueue().finish(forceFlash);

            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_psat_prog_check_bootversion"));
            progressDialog.show();

            // The watchdog is armed before the start command is sent, so if onProgrammingStart
            // follows the send it finds the timer and cancels it.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scheduleFlashRetry(0);
                    runProgramming();
                }
            }, 200);
        }
        else
        {
            title   = appContext.getStrings().getString("error");
            message = appContext.getStrings().getString("err_write_denied");
            button  = appContext.getStrings().getString("close");

            HubUtils.showInfoDialog(title, message, button, this);
        }
    }

    @Override
    protected void onSensorError()
    {
        // Sensor error and sensor loss are handled the same way: each either verifies a pending
        // criteria upload or reloads the versions.
        runPendingUpdate();
    }

    @Override
    protected void onSensorLost()
    {
        runPendingUpdate();
    }

    @Override
    protected void onSensorCodeChanged(int code)
    {
        // The increment is posted to the UI thread; each code change advances the bar by one step.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressDialog.incrementProgressBy(1);
            }
        });
    }

    @Override
    protected void onSatelliteSaved()
    {
        String message;

        // The flag and the controller's manual mode are set together, as in onCreate, where the
        // flag is read from the manual mode.
        deviceConnected = false;
        controller.setManualMode(false);
        message = appContext.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizer().getCulture());

        // Only the leading ": " is dropped; any later one stays in the message. The connected
        // message in onSatelliteRemoved keeps it because it follows the device name.
        if (message.startsWith(": "))
            message = message.substring(2);

        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteRemoved()
    {
        // The device name is put directly in front of the localized connected message in the toast
        // below.
        deviceConnected = true;
        controller.setManualMode(true);

        HubUtils.showToast(controller.readCurrentPeripheral().getName() +
                appContext.getStrings()
                .getStringForCulture("msg_device_connected", controller.getLocalizer().getCulture()),
                this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteReady()
    {
        controller.stopBleTimer();
    }

    @Override
    protected void onSatelliteUpdating()
    {
        // Resets the session, marks the service active, marks the device as not connected and
        // stops the BLE timer, in that order.
        controller.resetSession();
        controller.setServiceActive(true);
        deviceConnected = false;
        controller.setManualMode(false);
        controller.stopBleTimer();
    }

    @Override
    protected void onSatelliteList(List list)
    {
        // Each element is cast to String and followed by a newline, so ["A","B"] gives "A\nB\n";
        // an empty list shows the error dialog with an empty message.
        Iterator iterator = list.iterator();
        String str;
        String msg = "";

        while (iterator.hasNext())
        {
            str = (String) iterator.next();
            msg += str + "\n";
        }

        String title = appContext.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture());
        String btn   = appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture());

        HubUtils.showInfoDialog(title, msg, btn, this);
    }

    /**
     * Shows an info message popup on screen.
     */
    @Override
    protected void onInfoReceived(PopupMessage message)
    {
        String title;
        int duration;

        title  = appContext.getStrings().getStringForCulture("msg_generic_popup_title", controller.getLocalizer().getCulture());
        // The popup's own duration is passed unchanged to showTimedAlert.
        duration = message.getDuration();

        HubUtils.showTimedAlert(title, message.getMessage(), duration, this);
    }

    @Override
    public void onError(Exception ex)
    {
        String msg;
        String button;
        String title;

        // Clears the pending upload first, so a later sensor event reloads the versions instead of
        // starting verification.
        criteriaPending = false;
        // criteriaTimer is null if no criteria upload has been started yet.
        if (criteriaTimer != null)
            criteriaTimer.cancel();

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        title   = appContext.getStrings().
                getStringForCulture("error", controller.getLocalizer().getCulture());
        msg     = controller.getLocalizer().
                getString("upd_crit_file_error");
        button  = appContext.getStrings()
                .getStringForCulture("close", controller.getLocalizer().getCulture());

        HubUtils.showInfoDialog(title, msg, button, this);
    }

    @Override
    public void onFailure()
    {
        String msg;
        String button;
        String title;

        // Only reports that verification failed; this method does not change the pending flags,
        // the timer or the progress dialog.
        title   = appContext.getStrings().
                getStringForCulture("error", controller.getLocalizer().getCulture());
        msg     = controller.getLocalizer().
                getString("err_criteria_verification_fail");
        button  = appContext.getStrings()
                .getStringForCulture("close", controller.getLocalizer().getCulture());

        HubUtils.showInfoDialog(title, msg, button, this);
    }

    @Override
    public void onProgrammingStart()
    {
        // Stops the retry watchdog so no forced restart is sent once programming has begun. Only
        // the most recently armed timer is held in flashTimer, and arming a new one cancels the
        // previous one.
        synchronized (flashLock)
        {
            if (flashTimer != null)
                flashTimer.cancel();
            flashTimer = null;
        }

        // The message change is posted to the UI thread with runOnUiThread.
        runOnUiThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_psat_programming"));
                }
            }
        );

        // The queue is set to Ready before start4(false) is called, so programming begins from
        // that state.
        controller.getCommandQueue().setState(FirmwareUpdater.State.Ready);
        controller.getCommandQueue().start4(false);
    }

    @Override
    public void onProgress(final int progress)
    {
        // The message depends on the queue state and on whether progress is 0: in Erase and
        // Transfer, 0 selects the firmware step text and any other value selects the criteria step
        // text. Other states leave the message unchanged.
        FirmwareUpdater.State state = controller.getCommandQueue().getState();

        switch (state)
        {
            case Erase:
                if (progress == 0)
                    progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_psat_prog_step_erasing_fw"));
                else
                    progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_psat_prog_step_erasing_crit"));
                break;
            case Transfer:
                if (progress == 0)
                    progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_psat_prog_step_downloading_fw"));
                else
                    progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_psat_prog_step_downloading_crit"));
                break;
        }
    }

    @Override
    public void onFinish()
    {
        // Runs only while the dialog is still indeterminate. It switches the dialog to a
        // determinate bar whose maximum is the queue's block count, for example 120; after that,
        // 120 single-step increments from onShow or onSensorCodeChanged fill it.
        if (progressDialog.isShowing())
        {
            if (progressDialog.isIndeterminate())
            {
                final int total = controller.getCommandQueue().calculateTotalBlocks(false);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog.setMax(total);
                        progressDialog.setIndeterminate(false);
                    }
                });
            }
        }
    }

    @Override
    public void onSuccess()
    {
        // After the upload succeeds, the dialog shows the read step. 500 ms later, status, search
        // start and satellite info are requested and the scan is stopped, in that order; any
        // exception is only logged.
        progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_criteria_read"));

        // Pause a little bit
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    controller.getSatManager().requestStatus();
                    controller.getSatManager().sendSearchStart();
                    controller.getSatManager().requestSatelliteInfo();
                    controller.getSatManager().stopScan();
                }
                catch (Exception ex)
                {
                    Log.e("PSatMenuUpdateActivity", ex.getMessage(), ex);
                }
            }
        }, 500);
    }

    @Override
    public void onVerified()
    {
        // Clearing the task means a later sensor event with nothing pending reloads the versions;
        // closing the dialog detaches the queue and refreshes through cancelListener.
        criteriaTask = null;
        HubUtils.showNeutralDialog(
            controller.getAppConfig().getStrings().getStringForCulture("info", controller.getLocalizer().getCulture()),
            controller.getLocalizer().getString("upd_crit_file_ok"),
            controller.getAppConfig().getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
            this,
            cancelListener
        );
    }

    @Override
    public void onRefresh()
    {
        // Ends a successful firmware run: the progress dialog is closed, and closing the info
        // dialog detaches the queue and refreshes the version views.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        HubUtils.showNeutralDialog(
            appContext.getStrings().getStringForCulture("info", controller.getLocalizer().getCulture()),
            controller.getLocalizer().getString("msg_upd_psat_prog_step_end"),
            appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
            this,
            cancelListener
        );
    }

    @Override
    public void onHide()
    {
        // Programming failed, and the user gets three choices. Retry starts a forced attempt at
        // once. Disconnect detaches the queue and stops the session. Cancel or any other button
        // closes the activity.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        final LocalizedStringParser strings = appContext.getStrings();
        final LocalizedStringParser localizer = controller.getLocalizer();
        HubUtils.showDialog(strings.getStringForCulture("error", localizer.getCulture()),
                localizer.getString("msg_upd_psat_failed"),
                strings.getStringForCulture("retry", localizer.getCulture()),
                strings.getStringForCulture("disconnect", localizer.getCulture()),
                strings.getStringForCulture("cancel", localizer.getCulture()),
                this,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == AlertDialog.BUTTON_POSITIVE)
                        {
                            // Registers this activity with the command queue again before the
                            // retry starts.
                            controller.getCommandQueue().setCallback(PSatMenuUpdateActivity.this);

                            // A new dialog is needed because the previous one was dismissed at the
                            // top of this method.
                            progressDialog = new ProgressDialog(PSatMenuUpdateActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_psat_prog_check_bootversion"));
                            progressDialog.show();

                            // The retry skips the unforced attempt that onUpdateFlash makes and
                            // goes straight to a forced finish, then arms the same watchdog chain.
                            forceFlash = true;
                            controller.getCommandQueue().finish(forceFlash);

                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scheduleFlashRetry(0);
                                    runProgramming();
                                }
                            }, 200);
                        }
                        else
                        if (which == AlertDialog.BUTTON_NEGATIVE)
                        {
                            controller.getCommandQueue().detach();
                            controller.stopSession(true);
                        }
                        else
                            finish();
                    }
                }
        );
    }

    @Override
    public void onShow()
    {
        // Advances the determinate bar set up in onFinish by one step.
        progressDialog.incrementProgressBy(1);
    }

    @Override
    public void onSelect(String message)
    {
        // The firmware updater sends no messages.
    }

    /**
     * The checkbox is shown only inside the firmware force layout, which appears when the local
     * and server versions match; checking it is the only way to enable the button in that case.
     */
    public void onCheckForceFirmwareProgramming(View view)
    {
        CheckBox checkBox = findViewById(R.id.chk_upd_firmware_force);
        boolean checked = checkBox.isChecked();

        if (checked)
            HubUtils.enableButton(this, firmwareButton);
        else
            HubUtils.disableButton(this, firmwareButton);
    }

    public void onCheckForceCriteriaProgramming(View view)
    {
        CheckBox checkBox = findViewById(R.id.chk_upd_criteria_force);
        boolean checked = checkBox.isChecked();

        if (checked)
            HubUtils.enableButton(this, criteriaButton);
        else
            HubUtils.disableButton(this, criteriaButton);
    }

    /**
     * Arms the retry watchdog for one attempt. If onProgrammingStart has not cancelled it, each
     * 7.5-second firing forces a finish, re-arms and resends. Starting at attempt 0 (t = 0): sends
     * at 7.5, 15 and 22.5 s; at 30 s attempt 3 only calls finish(true). So there are at most three
     * resends after the first start.
     */
    private void scheduleFlashRetry(final int attempt)
    {
        // A new Timer is made for every attempt, and the timer it replaces is cancelled under the
        // lock; the identity check at firing time relies on this.
        final Timer timer = new Timer();
        synchronized (flashLock)
        {
            if (flashTimer != null)
                flashTimer.cancel();
            flashTimer = timer;
        }
        timer.schedule(
            new TimerTask()
            {
                @Override
                public void run()
                {
                    synchronized (flashLock)
                    {
                        // A timer replaced or cancelled since it was armed ends the chain.
                        if (flashTimer != timer)
                            return;
                        forceFlash = true;
                        // The nested call to scheduleFlashRetry takes flashLock again on the same
                        // thread, which Java's reentrant monitors allow.
                        controller.getCommandQueue().finish(forceFlash);
                        if (attempt < 3)
                            scheduleFlashRetry(attempt+1);
                    }
                    // The send runs after the lock is released, so flashLock is held only while
                    // the flag and the timer are updated.
                    if (attempt < 3)
                        runProgramming();
                }
            },
            7500
        );
    }

    /**
     * The two force layouts are shown only by updateVersionViews when a local version equals the
     * server version and no forced reload was asked for.
     */
    private void showFirmwareForceLayout()
    {
        RelativeLayout forceLayout = findViewById(R.id.lay_upd_fw_force);
        forceLayout.setVisibility(View.VISIBLE);
    }

    private void showCriteriaForceLayout()
    {
        RelativeLayout forceLayout = findViewById(R.id.lay_upd_crit_force);
        forceLayout.setVisibility(View.VISIBLE);
    }

    private void hideFirmwareForceLayout()
    {
        RelativeLayout forceLayout = findViewById(R.id.lay_upd_fw_force);
        forceLayout.setVisibility(View.GONE);
    }

    private void hideCriteriaForceLayout()
    {
        RelativeLayout forceLayout = findViewById(R.id.lay_upd_crit_force);
        forceLayout.setVisibility(View.GONE);
    }

    /**
     * If nothing cancels it within 40 s, this clears the pending upload and the task, then shows
     * the error on the UI thread. A sensor event that arrives later takes the reload branch of
     * runPendingUpdate.
     */
    private void startCriteriaTimeout()
    {
        criteriaTimer = new Timer();
        criteriaTimer.schedule(
            new TimerTask()
            {
                @Override
                public void run()
                {
                    criteriaPending = false;
                    criteriaTask = null;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            HubUtils.showInfoDialog(
                                appContext.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                                controller.getLocalizer().getString("upd_crit_file_error"),
                                appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                                PSatMenuUpdateActivity.this
                            );
                        }
                    });
                }
            },
            40000
        );
    }

    private void refreshVersionView()
    {
        // Refreshes without forcing, so matching versions show the force layouts; cancelListener
        // uses this after a finished update.
        updateVersionViews(false);
    }

    /**
     * Does nothing until firmwareInfo exists. Only the first entry of each server list is shown
     * and compared, but every entry is downloaded when a download is due.
     */
    private void updateVersionViews(boolean force)
    {
        if (firmwareInfo != null)
        {
            final List<WebVersion> flash = firmwareInfo.getFlashFilesList();
            final List<WebVersion> crit  = firmwareInfo.getFlashFilesForSats();
            String serverFlashVersion = null;
            String serverCritVersion = null;

            DateFormat df;

            // Show the firmware version coming from the list...
            if (flash.size() > 0)
            {
                // The key is upper-cased, so "p2-u05" is shown as "P2-U05", followed in
                // parentheses by the entry's date in day/month/year form.
                serverFlashVersion = flash.get(0).getKey().toUpperCase();
                df = new SimpleDateFormat("dd/MM/yyyy");
                serverFirmwareValue.setText(
                        serverFlashVersion + " (" +
                                df.format(flash.get(0).getDate()) +
                        ")" );
            }
            else
                serverFirmwareValue.setText("");

            // Show the criteria version coming from the list...
            if (crit.size() > 0)
            {
                serverCritVersion = crit.get(0).getKey().toUpperCase();
                df = new SimpleDateFormat("dd/MM/yyyy");
                serverCriteriaValue.setText(
                        serverCritVersion + " (" +
                                df.format(crit.get(0).getDate()) +
                        ")"
                        );
            }
            else
                serverCriteriaValue.setText("");

            // Every refresh clears both force checkboxes and disables both buttons;
            // FileDownloadTask or the checkboxes enable them again.
            final CheckBox checkBox1 = findViewById(R.id.chk_upd_firmware_force);
            checkBox1.setChecked(false);
            final CheckBox checkBox2 = findViewById(R.id.chk_upd_criteria_force);
            checkBox2.setChecked(false);
            HubUtils.disableButton(this, firmwareButton);
            HubUtils.disableButton(this, criteriaButton);

            if (deviceConnected)
            {
                AntennaDevice satellite = controller.getSatManager();
                // The local firmware text comes from the tracking settings' string. An empty
                // string shows the not-available label but is still used in the comparisons below.
                String localFw = satellite.getTrackingSettings().toString();

                if (localFw.length() > 0)
                    localFirmwareValue.setText(localFw);
                else
                    localFirmwareValue.setText(
                        controller.getLocalizer().getString("txt_upd_device_not_available")
                    );

                String localCrit = satellite.getHeader().toString();

                if (localCrit.length() > 0)
                    localCriteriaValue.setText(localCrit);
                else
                    localCriteriaValue.setText(
                        controller.getLocalizer().getString("txt_upd_device_not_available")
                    );

                // For each element in the list, check if downloads are needed...
                if (serverFlashVersion != null)
                {
                    // The comparison uses equals against the upper-cased key, so the texts must
                    // match exactly. If they match and there is no force, only the force layout is
                    // shown. Otherwise each entry is downloaded, flagged true only when the
                    // versions differ; a forced reload of a matching version therefore hides the
                    // layout without enabling the button.
                    if (localFw.equals(serverFlashVersion) && !force)
                        showFirmwareForceLayout();
                    else
                    {
                        for (WebVersion webVersion : flash)
                        {
                            new FileDownloadTask(this, controller, selectedModel, webVersion,
                                !localFw.equals(serverFlashVersion)).execute(new Void[0]);
                        }
                    }
                }

                // Same decision as for firmware, using the header string and the criteria list.
                if (serverCritVersion != null)
                {
                    if (localCrit.equals(serverCritVersion) && !force)
                        showCriteriaForceLayout();
                    else
                    {
                        for (WebVersion webVersion : crit)
                        {
                            new FileDownloadTask(this, controller, selectedModel, webVersion,
                                !localCrit.equals(serverCritVersion)).execute(new Void[0]);
                        }
                    }
                }

                if (localFw.equals("P1-U01")) // No criteria update is offered for this firmware
                {
                    // This runs on the UI thread before any download result can be posted there,
                    // so FileDownloadTask already sees the flag when it handles the first result.
                    legacyDevice = true;
                    hideCriteriaForceLayout();
                }
            }
            else
            {
                // With no device connected, nothing is compared or downloaded; only the server
                // values are filled in.
                localFirmwareValue.setText(controller.getLocalizer().getString("txt_upd_device_not_connected"));
                localCriteriaValue.setText(controller.getLocalizer().getString("txt_upd_device_not_connected"));
            }
        }
    }

    /**
     * Sends the start command. A ChannelException is logged and any other exception is dropped;
     * nothing is reported to the user, and the watchdog chain is what retries.
     */
    private void runProgramming()
    {
        try
        {
            controller.getCommandQueue().sendStart();
        }
        catch (ChannelException ex)
        {
            Log.e("PSatMenuUpdateActivity", ex.getMessage(), ex);
        }
        catch (Exception ex)
        {
            // Other errors are ignored
        }
    }

    /**
     * If a criteria upload is pending, this cancels its timeout and either verifies the kept task
     * or reports an error. Otherwise it closes any dialog and reloads the versions the way
     * onCreate does.
     */
    private void runPendingUpdate()
    {
        if (criteriaPending)
        {
            if (criteriaTimer != null)
                criteriaTimer.cancel();
            try
            {
                // Cleared before verification, so a second sensor event during the check does not
                // start a second FirmwareVerifyTask.
                criteriaPending = false;
                if (criteriaTask != null)
                {
                    progressDialog.setMessage(controller.getLocalizer().getString("progress_upd_criteria_check"));
                    new FirmwareVerifyTask(controller, criteriaTask, progressDialog, this).execute(new Void[0]);
                }
                else
                {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    HubUtils.showInfoDialog(
                            appContext.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                            controller.getLocalizer().getString("upd_crit_file_error"),
                            appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                            PSatMenuUpdateActivity.this
                    );
                }
            }
            catch (Exception ex)
            {
                Log.e("PSatMenuUpdateActivity", ex.getMessage(), ex);
                HubUtils.showInfoDialog(
                    appContext.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                    controller.getLocalizer().getString("upd_crit_file_error"),
                    appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                    PSatMenuUpdateActivity.this
                );
            }
        }
        else
        {
            // The reload path is also the one that ends the spinner onCreate shows while a search
            // is running.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            HubUtils.disableButton(this, firmwareButton);
            HubUtils.disableButton(this, criteriaButton);
            hideFirmwareForceLayout();
            hideCriteriaForceLayout();

            String title;
            String message;

            if (selectedModel != null)
            {
                firmwareInfo = controller.getBridge(selectedModel);

                if (HubUtils.isNetworkConnected(this))
                {
                    new ModelLoadTask(this, controller, selectedModel, false).execute(new Void[0]);
                    return;
                }
                else
                {
                    title = appContext.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                    message = appContext.getStrings().getStringForCulture("err_no_connection_available", controller.getLocalizer().getCulture());
                }
            }
            else
            {
                title = appContext.getStrings().getStringForCulture("warn", controller.getLocalizer().getCulture());
                message = controller.getLocalizer().getString("err_no_model_selected");
            }

            HubUtils.showInfoDialog(title, message,
                appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                this);
        }
    }

    /**
     * Downloads the server lists in the background behind its own spinner. It shows the
     * update-error dialog if an exception was caught, otherwise it fills the views through
     * updateVersionViews with the given force flag.
     */
    private class ModelLoadTask extends AsyncTask
    {
        private Activity activity;
        private PSatController controller;
        /**
         * This dialog belongs to the task and hides the activity's progressDialog field inside it;
         * only this spinner is shown and dismissed here.
         */
        private ProgressDialog progressDialog;
        private boolean force;

        ModelLoadTask(Activity activity, PSatController controller, SatelliteInfo info, boolean force)
        {
            this.activity       = activity;
            this.controller     = controller;
            progressDialog      = new ProgressDialog(activity);
            this.progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The model passed in is used only for the title, where "%mSat" is replaced by its
            // name.
            this.progressDialog.setTitle(controller.getLocalizer().getString("lbl_appname")
                    .replace("%mSat", info.getName()));
            this.progressDialog.setMessage(controller.getLocalizer().getString("progress_update_check"));
            this.force = force;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.show();
        }

        protected Object loadModel(Void... params)
        {
            Object result = null;

            try
            {
                // The load reads the current peripheral's unit rather than the model passed in.
                // Any exception, including a failed cast to CustomSatellite, becomes the result,
                // so null means success.
                CustomSatellite satellite = (CustomSatellite) controller.readCurrentPeripheral().getUnit();

                firmwareInfo.downloadSatList(satellite.getLine2());
            }
            catch (Exception ex)
            {
                result = ex;
            }

            return result;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadModel((Void[]) params);
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // onPostExecute already runs on the main thread; posting defers the dialog or the view
            // update until the current message has been handled.
            new Handler(activity.getMainLooper()).post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (result != null)
                            HubUtils.showInfoDialog(
                                appContext.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()),
                                controller.getLocalizer().getString("warn_update_error"),
                                appContext.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()),
                                activity
                            );
                        else
                            updateVersionViews(force);
                    }
                }
            );
        }
    }

    private class CancelClickListener implements DialogInterface.OnClickListener
    {
        private Activity activity;

        CancelClickListener(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The command queue is detached before the views are refreshed without forcing.
            controller.getCommandQueue().detach();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshVersionView();
                }
            });
        }
    }

    /**
     * Downloads and processes one server file. On success, the entry is matched against the
     * model's first tag (firmware) or first group (criteria), and the matching button is enabled
     * only when the update was flagged as needed.
     */
    private class FileDownloadTask extends AsyncTask
    {
        private Activity activity;
        private PSatController controller;
        private SatelliteInfo model;
        private WebVersion version;
        private boolean force;

        FileDownloadTask(Activity activity, PSatController controller, SatelliteInfo model, WebVersion entry, boolean force)
        {
            this.activity = activity;
            this.controller = controller;
            this.model = model;
            this.version = entry;
            this.force  = force;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return downloadFile((Void[]) params);
        }

        protected Object downloadFile(Void... params)
        {
            Object res = null;

            try
            {
                // Runs on the background thread through the activity's firmwareInfo; any exception
                // is logged and returned as the result, so null means success.
                firmwareInfo.processFlashFile(version);
            }
            catch (Exception ex)
            {
                Log.e("PSatMenuUpdateActivity", ex.getMessage(), ex);
                res = ex;
            }

            return res;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            new Handler(activity.getMainLooper()).post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A failed download only shows a toast, and the buttons and force layouts
                        // keep their state.
                        if (result != null)
                            HubUtils.showToast(
                                appContext.getStrings().getStringForCulture("err_download", controller.getLocalizer().getCulture()),
                                activity,
                                Toast.LENGTH_LONG
                            );
                        else
                        if (version.getName().equals(model.getTags()[0]))
                        {
                            if (force)
                                HubUtils.enableButton(activity, firmwareButton);
                            // The force layout is hidden whether or not the button was enabled.
                            hideFirmwareForceLayout();
                        }
                        else
                        if (version.getName().equals(model.getGroups()[0]) && !legacyDevice)
                        {
                            if (force)
                                HubUtils.enableButton(activity, criteriaButton);
                            hideCriteriaForceLayout();
                        }
                    }
                }
            );
        }
    }
}
