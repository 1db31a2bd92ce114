/*
 * Shows a progress dialog while the sat handler programs the device, and reacts to its
 * LorlaTraCallback events. onCreate makes this activity the handler's listener and releases the
 * handler with the force-quit flag from the intent. After 200 ms it arms a timeout and sends
 * start. onBootloaderReady cancels the timeout and calls start3, onProgress relabels the dialog,
 * and onFinish turns the bar determinate. onShow steps the bar, onRefresh reports completion and
 * onHide offers a retry. pollTimer and forceQuit are shared by the timer thread and the handler
 * callbacks, and the activity's monitor guards them on the timeout and ready paths.
 */
package com.cylavik.app.telecohub.view.autosat;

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
import app.bootloader2.AsatController;
import app.bootloader2.BootloaderController;
import app.bootloader2.LorlaTraCallback;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import messaging.ChannelException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows progress while the device is programmed, driven by LorlaTraCallback events from the sat
 * handler. The back key is ignored, so the only way out is through the dialogs.
 */
public class ASatProgrammingActivity extends Activity implements LorlaTraCallback {

    /**
     * Shared by the completion and timeout error dialogs; it is created in onCreate before either
     * dialog can be shown.
     */
    private ProgrammingExitListener exitListener;
    /**
     * A retry from onHide replaces this with a new dialog, so later callbacks act on the one
     * currently shown.
     */
    private ProgressDialog progressDialog;

    private AppContext core;
    private AsatController manager;

    /**
     * At most one armed timer: each schedule cancels the previous one, and onBootloaderReady sets
     * this to null so a task that is already running can see it was superseded.
     */
    private Timer pollTimer;
    /**
     * Starts from the intent extra and is set to true on every retry, so a timeout that finds it
     * already true goes straight to the error dialog.
     */
    private boolean forceQuit;
    private TextView waitText;

    @SuppressWarnings("all")
    private class ProgrammingExitListener implements DialogInterface.OnClickListener {

        private Activity activity;

        ProgrammingExitListener(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The listener is cleared first so that no handler callback reaches this activity
            // during the one-second wait before finish.
            manager.getSatHandler().clearListener();
            final Handler quitHandler = new Handler(getMainLooper());
            quitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 1000L);
        }

    }

    /**
     * A ChannelException is logged and any other exception is dropped, so a failed send shows up
     * only through the timeout.
     */
    private void programDevice() {
        try {
            manager.getSatHandler().sendStart();
        } catch (ChannelException e) {
            Log.e("ASatProgrammingActivity", e.getMessage(), e);
        } catch (Exception ignored) { }
    }

    // On the first timeout the attempt is repeated with force-quit set; on the second one the error is shown.
    private void scheduleTimeoutTask() {
        if (pollTimer != null) pollTimer.cancel();
        final Timer timer = new Timer();
        pollTimer = timer;
        // The task fires 2500 × 3 = 7500 ms after scheduling, on the timer's own thread, which is
        // why the dialog work below is posted with runOnUiThread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (forceQuit) {
                    manager.getSatHandler().finishOperation(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            String title = core.getStrings().getStringForCulture("error", manager.getLocalizerInstance().getCulture());
                            String message = manager.getLocalizerInstance().getString("err_version_noupgrade");
                            String button = core.getStrings().getStringForCulture("close", manager.getLocalizerInstance().getCulture());

                            HubUtils.showNeutralDialog(title, message, button, ASatProgrammingActivity.this, exitListener);
                        }
                    });
                } else {
                    // forceQuit must be set before rescheduling, so that the next expiry takes the
                    // error branch instead of retrying again. No retry is armed once
                    // onBootloaderReady has taken this timer away while this task ran.
                    synchronized (ASatProgrammingActivity.this) {
                        if (pollTimer != timer) return;
                        forceQuit = true;
                        manager.getSatHandler().release(forceQuit);
                        scheduleTimeoutTask();
                    }
                    // Called outside the lock, so a slow send does not hold the monitor that
                    // onBootloaderReady needs.
                    programDevice();
                }

            }
        }, 2500L * 3);
    }

    @Override
    public void onBootloaderReady() {
        // Uses the same monitor as the timeout task, so a task that runs at the same moment either
        // rearms before this cancel or sees pollTimer changed and returns without retrying.
        synchronized (this) {
            if (pollTimer != null) pollTimer.cancel();
            pollTimer = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(manager.getLocalizerInstance().getString("progress_upd_asat_programming"));
            }
        });
        // The handler is marked Ready before start3(true) so that the next stage begins from that
        // state.
        manager.getSatHandler().setState(BootloaderController.BootState.Ready);
        manager.getSatHandler().start3(true);
    }

    @Override
    public void onProgress(int currentBlock) {
        // Block 2 gets the crit text and every other block the fw text. States other than Erase
        // and Transfer leave the message unchanged.
        BootloaderController.BootState state = manager.getSatHandler().getState();

        switch (state){
            case Erase:
                if (currentBlock == 2)
                    progressDialog.setMessage(manager.getLocalizerInstance().getString("progress_upd_asat_prog_step_erasing_crit"));
                else
                    progressDialog.setMessage(manager.getLocalizerInstance().getString("progress_upd_asat_prog_step_erasing_fw"));
                break;
            case Transfer:
                if (currentBlock == 2)
                    progressDialog.setMessage(manager.getLocalizerInstance().getString("progress_upd_asat_prog_step_downloading_crit"));
                else
                    progressDialog.setMessage(manager.getLocalizerInstance().getString("progress_upd_asat_prog_step_downloading_fw"));
                break;
        }
    }

    @Override
    public void onFinish() {
        // Acts only on the first call: once the bar is determinate the check fails, so max is not
        // reset. For example, if countBlocks returns 40 the bar runs from 0 to 40, one step per
        // onShow.
        if (progressDialog.isShowing() && progressDialog.isIndeterminate()) {
            final int n = manager.getSatHandler().countBlocks(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMax(n);
                    progressDialog.setIndeterminate(false);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Completion swaps the progress dialog for an info dialog, and its close button leaves
        // through exitListener.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        HubUtils.showNeutralDialog(core.getStrings().getStringForCulture("info", manager.getLocalizerInstance().getCulture()),
                manager.getLocalizerInstance().getString("msg_upd_asat_prog_step_end"),
                core.getStrings().getStringForCulture("close", manager.getLocalizerInstance().getCulture()),
                this,
                exitListener);
    }

    @Override
    public void onBackPressed() { }

    @Override
    protected void onDestroy() {
        // Cancels any pending timeout so that its task cannot post dialogs after the activity is
        // gone.
        if (pollTimer != null) pollTimer.cancel();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("all")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_programming);
        // Keeps the screen on for the whole programming run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        core = (AppContext) AppContext.getControllerProvider().getController();
        manager = core.getAutoSatController();
        exitListener = new ProgrammingExitListener(this);

        waitText = (TextView) findViewById(R.id.txt_programming_wait);
        waitText.setText(manager.getLocalizerInstance().getString("txt_upd_reboot_wait"));
        manager.attachActivity(this);
        // The controller's UI and view listeners are cleared and this activity becomes the
        // handler's listener before release and start are issued.
        manager.clearUiListener();
        manager.clearViewListener();
        manager.getSatHandler().setListener(this);
        // When the extra is absent, it defaults to true.
        forceQuit = getIntent().getBooleanExtra("INTENT_ASAT_FORCE_APP_QUIT", true);
        manager.getSatHandler().release(forceQuit);

        progressDialog = new ProgressDialog(this);
        // Neither back nor a touch outside can close the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(manager.getLocalizerInstance().getString("progress_upd_asat_prog_check_bootversion"));
        progressDialog.show();

        // Arming and sending come 200 ms after the dialog shows, so the first timeout comes about
        // 7.7 s after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleTimeoutTask();
                programDevice();
            }
        }, 200L);
    }

    @Override
    public void onSelect(String message) {
        // The bootloader sends no messages.
    }

    @Override
    public void onShow() {
        // Each call advances the bar by one toward the max that onFinish set.
        progressDialog.incrementProgressBy(1);
    }

    @Override
    public void onHide() {
        // Replaces the progress dialog with a failure dialog that offers retry, disconnect and
        // cancel.
        if (progressDialog.isShowing()) progressDialog.dismiss();

        final LocalizedStringParser strings = core.getStrings();
        final LocalizedStringParser texts = manager.getLocalizerInstance();

        String title = strings.getStringForCulture("error", texts.getCulture());
        String message = texts.getString("msg_upd_asat_failed");
        String positive = strings.getStringForCulture("retry", texts.getCulture());
        String negative = strings.getStringForCulture("disconnect", texts.getCulture());
        String neutral = strings.getStringForCulture("cancel", texts.getCulture());
        HubUtils.showDialog(title, message, positive, negative, neutral, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // On retry the listener is registered again and a new progress dialog is
                        // built. forceQuit is forced to true so that the next timeout shows the
                        // error instead of retrying.
                        manager.getSatHandler().setListener(ASatProgrammingActivity.this);
                        progressDialog = new ProgressDialog(ASatProgrammingActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(manager.getLocalizerInstance().getString("progress_upd_asat_prog_check_bootversion"));
                        progressDialog.show();

                        forceQuit = true;
                        manager.getSatHandler().release(forceQuit);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scheduleTimeoutTask();
                                programDevice();
                            }
                        }, 200L);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Disconnect detaches from the handler, stops the session and finishes
                        // after 3000 ms.
                        manager.getSatHandler().clearListener();
                        manager.stopSession(true);
                        final Handler quitHandler = new Handler(getMainLooper());
                        quitHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ASatProgrammingActivity.this.finish();
                            }
                        }, 3000L);
                        break;
                    default:
                        // Cancel, or any other button, finishes right away.
                        finish();
                        break;
                }
            }
        });
    }
}
