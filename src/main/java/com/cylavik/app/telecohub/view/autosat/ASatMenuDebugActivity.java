/*
 * Drives a debug screen for an autosat unit. It reads and writes the unit's serial number, fills
 * the serial field from a barcode scan, and can send a counter reset. Writes and reads run as
 * timed posts: setTarget runs at once, the reading message appears after 500 ms and
 * requestSerialNumber runs after 1000 ms. Meanwhile one shared, non-cancelable progress dialog
 * stays up until scheduleDismiss closes it 5 seconds later, or a module or satellite callback
 * closes it first. The connected flag is seeded from the controller's paused state in onCreate,
 * flipped by the satellite callbacks, and gates every button handler.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import messaging.ChannelException;
import satellitedata.SatelliteInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ASatMenuDebugActivity  extends BaseActivity {
    private AppContext translations;
    private AsatController controller;
    private TextView serialText;
    private EditText barcodeInput;
    private Button scanButton;
    private Button sendButton;
    private SatelliteInfo selectedDevice;
    /**
     * One dialog is reused for every read, write and update notice, so each show only swaps its
     * title and message; it is built in onCreate and must exist before any callback touches it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recent dismissal timer so that a new schedule can cancel the pending one; it
     * stays null until the first scheduleDismiss call.
     */
    private Timer dismissTimer;
    /**
     * Mirrors the controller's paused flag: onSatelliteRemoved sets it true, while
     * onSatelliteUpdating, onSatelliteSaved and the reset confirmation set it false; the scan,
     * send and reset buttons do nothing while it is false.
     */
    private boolean connected;


    /**
     * Shows the reading dialog and, one second later, asks the unit for its serial number; the
     * reply is not read here, and the dialog is closed by a module callback or by the 5 second
     * timer, whichever comes first.
     */
    private void fetchSerialNumber() {
        // Show progress dialog
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setTitle(translations.getStrings().getStringForCulture("progress_debug_serialnumber", controller.getLocalizerInstance().getCulture()));
                progressDialog.setMessage(translations.getStrings().getStringForCulture("progress_debug_serialnumber_get", controller.getLocalizerInstance().getCulture()));
                progressDialog.show();
            }
        });
        // Send the request after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    controller.getSatService().requestSerialNumber();
                    // Schedule dismissal of progress dialog
                    scheduleDismiss();
                } catch (Exception e) {
                    Log.e("ASatMenuDebugActivity", e.getMessage(), e);
                }
            }
        }, 1000);
    }

    /**
     * Writes the given serial number to the unit, then reads it back. Timeline from the call: the
     * dialog is shown and setTarget posted at 0 ms, the message switches to reading at 500 ms, the
     * read request goes out at 1000 ms, and the dialog closes at 6000 ms at the latest. The
     * parameter is final so the posted runnables can still use it after the input field is
     * cleared.
     */
    private void sendSerialNumber(final String serialNumber) {
        // Show progress dialog
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setTitle(translations.getStrings().getStringForCulture("progress_debug_serialnumber", controller.getLocalizerInstance().getCulture()));
                progressDialog.setMessage(translations.getStrings().getStringForCulture("progress_debug_serialnumber_set", controller.getLocalizerInstance().getCulture()));
                progressDialog.show();
            }
        });
        // Send serial number to autoSat
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception here is only logged; the read-back below is scheduled
                    // regardless.
                    controller.getSatService().setTarget(serialNumber);
                } catch (Exception e) {
                    Log.e("ASatMenuDebugActivity", e.getMessage(), e);
                }
            }
        });
        // Switch the message back to reading after the write
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(translations.getStrings().getStringForCulture("progress_debug_serialnumber_get", controller.getLocalizerInstance().getCulture()));
            }
        }, 500);
        // Send the request after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    controller.getSatService().requestSerialNumber();
                    // Schedule dismissal of progress dialog
                    scheduleDismiss();
                } catch (Exception e) {
                    Log.e("ASatMenuDebugActivity", e.getMessage(), e);
                }
            }
        }, 1000);
    }

    /**
     * Restarts the 5 second window before the dialog closes. Any pending timer is cancelled first,
     * so two calls made 3 s apart close the dialog 8 s after the first call rather than 5 s. Each
     * call makes a new Timer, because a cancelled Timer cannot be scheduled again.
     */
    private void scheduleDismiss() {
        cancelDismissTimer();
        final Timer timer = new Timer();
        dismissTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the dialog is touched only
                // through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A callback may already have closed the dialog, so it is dismissed only
                        // if it is still showing.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Cancelling ends this Timer's background thread once its single task has
                        // run.
                        timer.cancel();
                    }
                });
            }
        }, 5000);
    }

    /**
     * Does nothing when no timer has been scheduled yet; cancelling a timer that has already fired
     * has no effect.
     */
    private void cancelDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
    }

    /**
     * Fills the serial field by putting the unit's version value in place of the #SN# placeholder
     * in the localized title; onCreate puts an empty string there until this runs.
     */
    @Override
    protected void onModuleReset() {
        // Dismiss the progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Set debug code
        String debugCode = translations.getStrings().getStringForCulture("txt_debug_code_title", controller.getLocalizerInstance().getCulture());
        serialText.setText(debugCode.replace("#SN#", controller.getSatService().getVersion()));
    }

    /**
     * Closes any open progress and starts a fresh serial-number read, which shows the reading
     * dialog again.
     */
    @Override
    protected void onModuleRestored() {
        // Dismiss the progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        fetchSerialNumber();
    }

    @Override
    protected void onModuleError() {
        // Dismiss the progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Fetch the serial number again
        fetchSerialNumber();
    }

    /**
     * Joins the errors with a newline after each one, so ["a","b"] becomes "a\nb\n"; an empty list
     * still shows the dialog, with an empty body.
     */
    @Override
    protected void onSatelliteList(List<String> errorList) {
        String errors = "";
        for (String error : errorList) {
            errors += error + "\n";
        }
        HubUtils.showInfoDialog(translations.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                errors,
                translations.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                this);
    }

    /**
     * Marks the unit as not connected, releases the controller's pause and service flags and
     * closes the drawer, so the buttons stop acting from here on.
     */
    @Override
    protected void onSatelliteUpdating() {
        connected = false;
        controller.setPaused(false);
        controller.setServiceActive(false);
        // Dismiss the progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        controller.closeDrawerMenu();
    }

    @Override
    protected void onSatelliteReady() {
        controller.closeDrawerMenu();
    }

    /**
     * The screen becomes connected here: the flag and the controller's pause are both set true,
     * and the toast puts the localized text after the peripheral's name.
     */
    @Override
    protected void onSatelliteRemoved() {
        connected = true;
        controller.setPaused(true);
        HubUtils.showToast(controller.getConnectedPeripheral().getName() + translations.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizerInstance().getCulture()), this, Toast.LENGTH_LONG);
    }

    /**
     * Reverses onSatelliteRemoved: the flag and the pause are cleared before the toast is shown.
     */
    @Override
    protected void onSatelliteSaved() {
        connected = false;
        controller.setPaused(false);
        String message = translations.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizerInstance().getCulture());
        // Drop the leading separator, as no device name precedes it
        if (message.startsWith(": ")) {
            message = message.substring(2);
        }
        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
        // Dismiss the progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        controller.closeDrawerMenu();
    }

    // Display notification popups
    @Override
    protected void onInfoReceived(PopupMessage m) {
        // The popup stays up for the duration carried by the message.
        HubUtils.showTimedAlert(translations.getStrings().getStringForCulture("msg_generic_popup_title", controller.getLocalizerInstance().getCulture()), m.getMessage(), m.getDuration(), this);
    }

    /**
     * Receives the barcode scanner's reply. Only request code 900, the code onScanClick uses,
     * combined with RESULT_OK fills the input; a cancelled scan leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 900) {
            if (resultCode == RESULT_OK) {
                // SCAN_RESULT is the extra in which the scanner returns the decoded text.
                String scanContent = intent.getStringExtra("SCAN_RESULT");
                barcodeInput.setText(scanContent);
            }
        }
    }

    /**
     * Binds this screen to the controller: it attaches the activity, drops the UI listener, sets
     * modulePoster as the view listener and clears the location listener, so module callbacks
     * arrive here. The progress dialog is built before the final branch, which may show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_debug);
        // Get parent app objects and attach this activity to the controller
        translations = (AppContext) AppContext.getControllerProvider().getController();
        controller = translations.getAutoSatController();
        connected = controller.isPaused();
        controller.attachActivity(this);
        controller.clearUiListener();
        controller.setViewListener(modulePoster);
        controller.clearLocationListener();
        // Setup the progress dialog
        progressDialog = new ProgressDialog(this);
        // Non-cancelable, so neither the back key nor an outside touch can close it; only code
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Keep the connected device's unit, if any
        selectedDevice = connected? controller.getConnectedPeripheral().getUnit() : null;
        // Define the TextView
        TextView titleText = (TextView) findViewById(R.id.txt_debug_title);
        serialText = (TextView) findViewById(R.id.debug_barcode_txt);
        barcodeInput = (EditText) findViewById(R.id.debug_barcode_edt);
        scanButton = (Button) findViewById(R.id.debug_barcode_scan_btn);
        sendButton = (Button) findViewById(R.id.debug_barcode_send_btn);
        TextView factoryResetText = (TextView) findViewById(R.id.debug_factory_reset_txt);
        Button factoryResetButton = (Button) findViewById(R.id.debug_factory_reset_btn);
        // Set text
        titleText.setText(translations.getStrings().getStringForCulture("txt_debug_title", controller.getLocalizerInstance().getCulture()));
        String debugCode = translations.getStrings().getStringForCulture("txt_debug_code_title", controller.getLocalizerInstance().getCulture());
        // The #SN# placeholder stays blank until onModuleReset fills it in.
        serialText.setText(debugCode.replace("#SN#", ""));
        barcodeInput.setText("");
        scanButton.setText(translations.getStrings().getStringForCulture("btn_debug_barcode_scan", controller.getLocalizerInstance().getCulture()));
        sendButton.setText(translations.getStrings().getStringForCulture("btn_debug_barcode_send", controller.getLocalizerInstance().getCulture()));
        factoryResetText.setText(translations.getStrings().getStringForCulture("txt_private_factory_reset_title", controller.getLocalizerInstance().getCulture()));
        factoryResetButton.setText(translations.getStrings().getStringForCulture("btn_private_factory_reset", controller.getLocalizerInstance().getCulture()));
        // Show a running update, or request the serial number when connected
        if (controller.getSatService().isReady()) {
            progressDialog.setTitle(translations.getStrings().getStringForCulture("progress_debug_serialnumber", controller.getLocalizerInstance().getCulture()));
            progressDialog.setMessage(controller.getLocalizerInstance().getString("msg_upd_async_running"));
            progressDialog.show();
        } else if (connected) {
            fetchSerialNumber();
        }
    }

    /**
     * Sends a counter reset to the connected unit. Once the user confirms, it hands the service
     * back to the controller and finishes with result 222 for the caller.
     */
    public void onFactoryResetClick(View v) {
        // Only when a device is connected
        if (connected) {
            LocalizedStringParser txt = translations.getStrings();
            LocalizedStringParser loc = controller.getLocalizerInstance();
            try {
                controller.getSatService().resetCounter();
                // Tell the user that the reset request has been sent
                // >> OK button will end this activity
                HubUtils.showNeutralDialog(txt.getStringForCulture("info", loc.getCulture()),
                        txt.getStringForCulture("msg_factory_sent", loc.getCulture()),
                        txt.getStringForCulture("ok", loc.getCulture()),
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // >> Return to parent activity
                            controller.resetSatService();
                            controller.setServiceActive(true);
                            // Clearing connected before passing it to setPaused keeps the
                            // controller's pause in step with the flag, both false.
                            connected = false;
                            controller.setPaused(connected);
                            setResult(222);
                            finish();
                            }
                        });
            } catch (ChannelException e) {
                HubUtils.showInfoDialog(txt.getStringForCulture("error", loc.getCulture()),
                        e.getMessage(),
                        txt.getStringForCulture("close", loc.getCulture()),
                        this);
                Log.e("ASatMenuDebugActivity", e.getMessage(), e);
            } catch (Exception e) {
                Log.e("ASatMenuDebugActivity", e.getMessage(), e);
            }

        }
    }

    /**
     * Launches the external barcode scanner for a CODE_39 read; the reply comes back through
     * onActivityResult under request code 900.
     */
    public void onScanClick(View v) {
        if (connected) {
            try {
                // Open the ZXing barcode scanner
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // Scan CODE_39 product barcodes
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                intent.putExtra("SCAN_FORMATS", "CODE_39");
                startActivityForResult(intent, 900);
            } catch (Exception e) {
                // Open the zxing play store page (prompt for installation)
                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                // Starting an activity that no installed app can handle throws, which sends the
                // user to the scanner's store page instead.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(marketIntent);
            }
        }
    }

    /**
     * The text is read into a String before the field is cleared, so clearing does not change the
     * value being written; an empty field is sent as an empty string.
     */
    public void onSendClick(View v) {
        if (connected) {
            // Send the sn to the device
            sendSerialNumber(barcodeInput.getText().toString());
            barcodeInput.setText("");
        }
    }
}
