/*
 * Runs a firmware programming session on the antenna unit through the controller's command queue
 * and shows its progress. onCreate registers this activity as the queue's ProgressListener, calls
 * finish(forceQuit) and shows a non-cancelable, indeterminate dialog. 200 ms later it arms a 7.5 s
 * timeout and sends the start command. If onProgrammingStart arrives first, it cancels the timeout
 * and starts the transfer. Otherwise the timeout retries once when forceQuit was false, or shows
 * an error whose close button exits. Later callbacks update the dialog: onRefresh reports success,
 * and onHide offers retry, disconnect or cancel.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.psat.FirmwareUpdater;
import app.psat.PSatController;
import app.psat.ProgressListener;
import messaging.ChannelException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity to execute firmware programming on satellite
 */
public class PSatProgrammingActivity extends Activity implements ProgressListener {

    // Private parameters
    private AppContext app;
    /**
     * Shared controller; its command queue carries the whole programming session.
     */
    private PSatController device;
    private TextView waitText;
    /**
     * Holds the single pending boot-version timeout; onProgrammingStart and onDestroy cancel it.
     */
    private Timer timer;
    private ProgressDialog progressDialog;
    /**
     * Used by both the timeout error dialog and the success dialog, so closing either one detaches
     * the queue and exits.
     */
    private ExitOnClickListener cancelListener;
    /**
     * Read from the "INTENT_ASAT_FORCE_APP_QUIT" extra, default true. The timeout retries only
     * while it is false and sets it to true first, so there is at most one automatic retry.
     */
    private boolean forceQuit;

//    ------------------------------------------------------------------------------

//    Activity creation
//    ------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psat_programming);
        // Keeps the screen on while this activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Current connection identity
        app = (AppContext) AppContext.getControllerProvider().getController();
        device = app.getPortSatController();
        cancelListener = new ExitOnClickListener(this);
        waitText = findViewById(R.id.txt_programming_wait);
        waitText.setText(device.getLocalizer().getString("txt_upd_reboot_wait"));

        // Register this activity to controller
        device.attachActivity(this);
        // Clears the controller's listener and callback, so only the queue's progress callbacks
        // reach this activity.
        device.clearListener();
        device.clearCallback();

        // Register progress updates to queue instance
        device.getCommandQueue().setCallback(this);
        forceQuit = getIntent().getBooleanExtra("INTENT_ASAT_FORCE_APP_QUIT", true);
        // The flag is passed to the queue before the first start command.
        device.getCommandQueue().finish(forceQuit);

        // Setup progress bar
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, and it stays indeterminate until onFinish
        // sets a maximum.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);

        // Setup generic info message during boot-check
        progressDialog.setMessage(device.getLocalizer().getString("progress_upd_psat_prog_check_bootversion"));
        progressDialog.show();

        // Start the boot-version timeout and the programming
        new Handler().postDelayed(new Runnable() {
            // The timeout is armed before the start command, so it also covers a start that fails
            // or gets no reply.
            @Override
            public void run() {
                scheduleTimeout();
                beginProgramming();
            }
        }, 200);
    }

//    ------------------------------------------------------------------------------

//    Private Callbacks
//    ------------------------------------------------------------------------------

    /**
     * Sends the start command to the firmware updater
     */
    private void beginProgramming() {
        try {
            // A ChannelException is logged and any other exception is ignored; in both cases the
            // timeout is already scheduled and still fires.
            device.getCommandQueue().sendStart();
        } catch (ChannelException e) {
            Log.e("PSatProgrammingActivity", e.getMessage(), e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedules the boot-version check timeout
     */
    private void scheduleTimeout() {
        // Each call cancels the previous Timer and creates a new one; onProgrammingStart cancels
        // the most recent one.
        if (timer != null)
            timer.cancel();
        // One-shot 7500 ms task. It runs on the Timer's own thread, so its dialog work is posted
        // with runOnUiThread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Second timeout, or first timeout when the extra was true: the queue is told
                // updateUi(false) and an error dialog replaces the progress dialog.
                if (forceQuit) {
                    device.getCommandQueue().updateUi(false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            LocalizedStringParser strings = app.getStrings();
                            LocalizedStringParser localizer = device.getLocalizer();
                            String error = strings.getStringForCulture("error", localizer.getCulture());
                            String info = localizer.getString("err_version_noupgrade");
                            String close = strings.getStringForCulture("close", localizer.getCulture());
                            HubUtils.showNeutralDialog(error, info, close, PSatProgrammingActivity.this, cancelListener);
                        }
                    });


                } else {
                    // First timeout with forceQuit false: the flag is switched, the queue is told,
                    // and the timer and start are repeated. Example: with the extra false, start
                    // is sent at 0.2 s, retried at 7.7 s, and the error shows at 15.2 s.
                    forceQuit = true;
                    device.getCommandQueue().finish(forceQuit);
                    scheduleTimeout();
                    beginProgramming();
                }
            }
        }, 7500);
    }

    //    ------------------------------------------------------------

    /**
     * Exit action handler
     */
    private class ExitOnClickListener implements DialogInterface.OnClickListener {
        private Activity activity;

        ExitOnClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Detaches the queue first, then closes the activity after 1 s on the main looper.
            device.getCommandQueue().detach();

            // Register a delayed exit command
            Handler handler = new Handler(PSatProgrammingActivity.this.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 1000);
        }
    }

//    ------------------------------------------------------------------------------

//    Firmware updater progression callbacks
//    ------------------------------------------------------------------------------

    @Override
    public void onProgrammingStart() {
        // Cancelling here stops both the retry and the error branch of the timeout.
        timer.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(device.getLocalizer().getString("progress_upd_psat_programming"));
            }
        });
        // The queue is put in the Ready state before start4(true) is called.
        device.getCommandQueue().setState(FirmwareUpdater.State.Ready);
        device.getCommandQueue().start4(true);
    }

    @Override
    public void onShow() {
        // Each call adds one to the bar; the bar counts toward the maximum set in onFinish.
        progressDialog.incrementProgressBy(1);
    }

    @Override
    public void onSelect(String message) {
        // The firmware updater sends no messages.
    }

    @Override
    public void onProgress(int val) {
        // The text depends on the queue state: in Erase or Transfer, 0 picks the "fw" text and any
        // other value picks the "crit" text. In any other state the message stays the same.
        FirmwareUpdater.State state = device.getCommandQueue().getState();
        switch (state) {
            case Erase:
                progressDialog.setMessage(val == 0 ? device.getLocalizer().getString("progress_upd_psat_prog_step_erasing_fw") : device.getLocalizer().getString("progress_upd_psat_prog_step_erasing_crit"));
                break;
            case Transfer:
                progressDialog.setMessage(val == 0 ? device.getLocalizer().getString("progress_upd_psat_prog_step_downloading_fw") : device.getLocalizer().getString("progress_upd_psat_prog_step_downloading_crit"));
                break;
        }
    }

    @Override
    public void onFinish() {
        // Acts only while the bar is still indeterminate. The total is computed on the calling
        // thread and applied on the UI thread.
        if (progressDialog.isShowing() && progressDialog.isIndeterminate()) {
            final int total = device.getCommandQueue().calculateTotalBlocks(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMax(total);
                    progressDialog.setIndeterminate(false);
                }
            });
        }
    }

    @Override
    public void onRefresh() {

        // The progress dialog is dismissed before the final message is shown.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // Show success message; closing it detaches the updater and exits
        HubUtils.showNeutralDialog(
                app.getStrings().getStringForCulture("info", device.getLocalizer().getCulture()),
                device.getLocalizer().getString("msg_upd_psat_prog_step_end"),
                app.getStrings().getStringForCulture("close", device.getLocalizer().getCulture()),
                PSatProgrammingActivity.this, cancelListener);
    }

    /**
     * Back does nothing; the activity is left only through the dialog handlers.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout so it cannot fire after the activity is gone.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onHide() {

        // Failure path: the progress dialog is replaced by a three-button dialog.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        LocalizedStringParser strings = app.getStrings();
        LocalizedStringParser localizer = device.getLocalizer();
        HubUtils.showDialog(
                strings.getStringForCulture("error", localizer.getCulture()),
                localizer.getString("msg_upd_psat_failed"),
                strings.getStringForCulture("retry", localizer.getCulture()),
                strings.getStringForCulture("disconnect", localizer.getCulture()),
                strings.getStringForCulture("cancel", localizer.getCulture()),
                PSatProgrammingActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Retry repeats onCreate's setup with a new dialog.
                        if (id == DialogInterface.BUTTON_POSITIVE) {// retry method
                            // Register progress updates to queue instance
                            device.getCommandQueue().setCallback(PSatProgrammingActivity.this);

                            // Reset progress bar
                            progressDialog = new ProgressDialog(PSatProgrammingActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(device.getLocalizer().getString("progress_upd_psat_prog_check_bootversion"));
                            progressDialog.show();

                            // Forced to true, so a timeout after a retry goes straight to the
                            // error dialog without another automatic attempt.
                            forceQuit = true;
                            device.getCommandQueue().finish(forceQuit);

                            // Restart the boot-version timeout and the programming
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleTimeout();
                                    beginProgramming();
                                }
                            }, 200);
                        } else if (id == DialogInterface.BUTTON_NEGATIVE) {// stop and add delay
                            // Disconnect detaches the queue, stops the session and closes after 3
                            // s. The cancel branch below closes at once without detaching.
                            device.getCommandQueue().detach();
                            device.stopSession(true);
                            // Register a delayed exit command
                            Handler handler = new Handler(PSatProgrammingActivity.this.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 3000);
                        } else // cancel
                            finish();
                    }
                }
        );
    }
}
