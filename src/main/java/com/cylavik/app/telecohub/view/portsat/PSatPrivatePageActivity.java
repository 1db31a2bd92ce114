/*
 * Shows a page with three actions on the connected antenna unit: choosing a custom firmware file,
 * a factory reset, and restoring the default firmware file. onCreate registers the page on the
 * shared PSatController and treats the controller's manual-mode flag as the connection state. It
 * reads the unit's SatelliteInfo only when that flag is set. Each button handler logs its action
 * through HubUtils.sendLogAsync, then sets a result code and finishes, or stays open on failure.
 * The controller callbacks keep deviceConnected and the controller's manual mode equal, and two of
 * them close the page with result 224.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.antenna.CustomSatellite;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.core.SatelliteConstants;
import app.psat.PSatController;
import app.lannevex.PopupMessage;
import messaging.ChannelException;
import satellitedata.LoginResponse;
import satellitedata.SatelliteInfo;

import java.util.List;

/**
 * Private page for power users features
 */

public class PSatPrivatePageActivity extends BaseActivity {

    // Activity result codes
    public static final int ANTENNA_NORMALAPP_RR = -1;
    /**
     * Used by both the custom flash button and a successful default reset, each time with a
     * "custom_flash" extra holding a name ending in "_version.txt". ANTENNA_NORMALAPP_RR above is
     * -1, the same value as Activity.RESULT_OK.
     */
    public static final int ANTENNA_CUSTOMFLASH_RR = 223;
    /**
     * Only this class sends it, and only after the user acknowledges the factory reset dialog.
     */
    private static final int ANTENNA_FACTORYRESET_RR = 222;

    // Private parameters
    private AppContext app;
    /**
     * Shared controller taken from the app context; onCreate attaches this activity to it.
     */
    private PSatController device;
    /**
     * Null unless the unit was connected when the page was created; onResetDBClick returns at once
     * in that case.
     */
    private SatelliteInfo dbVersion;
    private EditText flashInput;
    private Button flashButton, factoryResetButton;
    /**
     * Local copy of the controller's manual mode; every callback that changes it also calls
     * device.setManualMode with the same value.
     */
    private boolean deviceConnected;
    /**
     * Set by any button handler that gets past its guards; onBackPressed uses it to choose the
     * result code.
     */
    private boolean actionTaken;

//    ------------------------------------------------------------------------------

//    Activity creation
//    ------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle saved) {

        super.onCreate(saved);
        setContentView(R.layout.activity_psat_privatepage);

        // Current connection identity
        app = (AppContext) AppContext.getControllerProvider().getController();
        device = app.getPortSatController();
        // Manual mode stands for "a unit is connected" throughout this page.
        deviceConnected = device.isManualMode();
        actionTaken = false;

        // Register this activity to controller
        device.attachActivity(this);
        // The previous listener and location listener are cleared, and this page's sensorPoster is
        // installed as the callback.
        device.clearListener();
        device.setCallback(sensorPoster);
        device.clearLocationListener();

        // Firmware info of the connected device
        dbVersion = deviceConnected ? device.readCurrentPeripheral().getUnit() : null;
        // Views are read once here; only the flash input and the two action buttons are kept in
        // fields.
        TextView titleText = findViewById(R.id.private_title_txt);
        TextView customText = findViewById(R.id.private_flash_txt);
        flashInput = findViewById(R.id.private_flash_edt);
        flashButton = findViewById(R.id.private_flash_btn);
        TextView factoryResetText = findViewById(R.id.private_factory_reset_txt);
        factoryResetButton = findViewById(R.id.private_factory_reset_btn);
        TextView resetVersionText = findViewById(R.id.private_reset_dbver_txt);
        Button resetVersionButton = findViewById(R.id.private_reset_dbver_btn);
        // Every label is looked up by key in the culture reported by the controller's localizer.
        titleText.setText(app.getStrings().getStringForCulture("txt_private_title", device.getLocalizer().getCulture()));
        customText.setText(app.getStrings().getStringForCulture("txt_private_custom_flash_title", device.getLocalizer().getCulture()));
        flashButton.setText(app.getStrings().getStringForCulture("btn_private_custom_flash", device.getLocalizer().getCulture()));
        factoryResetText.setText(app.getStrings().getStringForCulture("txt_private_factory_reset_title", device.getLocalizer().getCulture()));
        factoryResetButton.setText(app.getStrings().getStringForCulture("btn_private_factory_reset", device.getLocalizer().getCulture()));
        resetVersionButton.setText(app.getStrings().getStringForCulture("btn_private_reset_dbver", device.getLocalizer().getCulture()));
        resetVersionText.setText(app.getStrings().getStringForCulture("txt_private_reset_dbver_title", device.getLocalizer().getCulture()));

        // Update UI
        if (dbVersion != null) flashInput.setHint(((CustomSatellite) dbVersion).getLine2().replace("_version.txt", ""));
    }

//    ------------------------------------------------------------------------------

//    Custom callbacks override
//    ------------------------------------------------------------------------------

    @Override
    protected void onSatelliteList(List errors) {
        // Errors are joined one per line with a trailing newline, e.g. [a, b] gives "a\nb\n"; an
        // empty list shows a dialog with an empty body.
        String text = "";
        for (Object e : errors) text += e + "\n";
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", device.getLocalizer().getCulture()), text, app.getStrings().getStringForCulture("close", device.getLocalizer().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {
        // Ends the session, reactivates the service and leaves manual mode before closing with
        // result 224, a code that is not one of the constants above.
        device.resetSession();
        device.setServiceActive(true);
        deviceConnected = false;
        device.setManualMode(false);
        setResult(224);
        finish();
    }

    @Override
    protected void onSatelliteReady() {
        // Closes with the same 224 result but leaves the session and manual mode unchanged.
        setResult(224);
        finish();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Marks the unit connected again and shows its name followed by the localized "connected"
        // text.
        deviceConnected = true;
        device.setManualMode(true);
        HubUtils.showToast(device.readCurrentPeripheral().getName() + app.getStrings().getStringForCulture("msg_device_connected", device.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        // Clears the connection state both locally and on the controller, so later button presses
        // do nothing.
        deviceConnected = false;
        device.setManualMode(false);
        String disconnect = app.getStrings().getStringForCulture("msg_device_disconnected", device.getLocalizer().getCulture());
        // No device name precedes the text here, so a message starting with ": " loses only that
        // leading ": ", e.g. ": Disconnected" becomes "Disconnected".
        HubUtils.showToast(disconnect.startsWith(": ") ? disconnect.substring(2) : disconnect, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onInfoReceived(PopupMessage msg) {
        // The title is localized; the text and display duration come from the PopupMessage.
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", device.getLocalizer().getCulture()), msg.getMessage(), msg.getDuration(), this);
    }

//    ------------------------------------------------------------------------------

//    HUD button overrides
//    ------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Returns ANTENNA_NORMALAPP_RR (-1) if any action was started, otherwise RESULT_CANCELED
        // (0).
        setResult(actionTaken ? ANTENNA_NORMALAPP_RR : RESULT_CANCELED);
        finish();
    }

//    ------------------------------------------------------------------------------

//    Button callbacks
//    ------------------------------------------------------------------------------

    public void onFactoryResetClick(View v) {
        // Nothing happens when no unit is connected.
        if (deviceConnected) {
            // Set before sending, so even a failed lock makes Back return ANTENNA_NORMALAPP_RR.
            actionTaken = true;
            LocalizedStringParser strings = app.getStrings();
            LocalizedStringParser localizer = device.getLocalizer();
            try {
                // If sendLock throws, the confirmation dialog is never shown and the catch blocks
                // below run instead.
                device.getSatManager().sendLock();

                // Start factory reset acknowledge
                HubUtils.showNeutralDialog(
                        strings.getStringForCulture("info", localizer.getCulture()),
                        strings.getStringForCulture("msg_factory_sent", localizer.getCulture()),
                        strings.getStringForCulture("ok", localizer.getCulture()), this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs only when the user presses OK. It resets the session,
                                // reactivates the service and leaves manual mode. Then it logs
                                // "FACTORY-RESET" with the unit and last message, and closes with
                                // the private result code.
                                device.resetSession();
                                device.setServiceActive(true);
                                deviceConnected = false;
                                // deviceConnected was just set to false, so this turns manual mode
                                // off.
                                device.setManualMode(deviceConnected);
                                LoginResponse login = device.getSettings();
                                HubUtils.sendLogAsync(login.getUsername(),
                                        login.getName(),
                                        login.getEmail(),
                                        login.getGroupIds(),
                                        device.readCurrentPeripheral().getUnit(),
                                        device.getSatManager().getLastMessage(),
                                        "FACTORY-RESET",
                                        null, PSatPrivatePageActivity.this);
                                setResult(ANTENNA_FACTORYRESET_RR);
                                finish();
                            }
                        });

            } catch (ChannelException e) {
                // A channel failure shows its exception message in an error dialog and leaves the
                // page open.
                HubUtils.showInfoDialog(strings.getStringForCulture("error", localizer.getCulture()),
                        e.getMessage(), strings.getStringForCulture("close", localizer.getCulture()), this);
                Log.e("PSatPrivateActivity", e.getMessage(), e);
            } catch (Exception e) {
                // Any other failure is only logged, with no message to the user.
                Log.e("PSatPrivateActivity", e.getMessage(), e);
            }
        }
    }

    public void onFlashGoClick(View v) {
        if (deviceConnected) {
            // Empty input is ignored and does not mark actionTaken.
            if (flashInput.getText().length() > 0) {
                actionTaken = true;
                String filename = flashInput.getText().toString();
                // The check is made on the lowercase input, so "ABC" and "abc" give the same
                // result. A matching name leaves the page open, although actionTaken is already
                // true.
                if (SatelliteConstants.satelliteTypes.contains(filename.toLowerCase())) {
                    // Standard firmware names are not accepted here
                } else {
                    // Example: input "MyFw" becomes "myfw_version.txt". This is the reverse of the
                    // hint set in onCreate, which strips "_version.txt".
                    filename = filename.toLowerCase() + "_version.txt";
                    LoginResponse login = device.getSettings();
                    HubUtils.sendLogAsync(login.getUsername(),
                            login.getName(),
                            login.getEmail(),
                            login.getGroupIds(),
                            device.readCurrentPeripheral().getUnit(),
                            device.getSatManager().getLastMessage(),
                            "FW-CHANGE: " + filename.toLowerCase(),
                            null, PSatPrivatePageActivity.this);
                    // The caller reads the chosen file from the "custom_flash" extra.
                    Intent data = new Intent();
                    data.putExtra("custom_flash", filename);
                    setResult(ANTENNA_CUSTOMFLASH_RR, data);
                    finish();
                }
            }
        }
    }

    public void onResetDBClick(View v) {
        // This checks only dbVersion, not deviceConnected.
        if (dbVersion == null) return;
        actionTaken = true;
        device.getPreferences().deleteFlashVersion(dbVersion.getPriority());
        dbVersion.setLine2(dbVersion.getName().toLowerCase() + "_version.txt");

        // Register default db version
        boolean reset = device.getPreferences().checkSatellite(dbVersion);

        // Register log
        LoginResponse login = device.getSettings();
        // The log is sent whether or not checkSatellite reported success.
        HubUtils.sendLogAsync(login.getUsername(),
                login.getName(),
                login.getEmail(),
                login.getGroupIds(),
                device.readCurrentPeripheral().getUnit(),
                device.getSatManager().getLastMessage(),
                "FW-RESET: DEFAULT",
                null, PSatPrivatePageActivity.this);
        // Only a successful check closes the page with the default file.
        if (reset) {

            // Alert user and return the default firmware file
            HubUtils.showToast(app.getStrings().getStringForCulture("msg_dbver_reset_ok", device.getLocalizer().getCulture()), this, Toast.LENGTH_SHORT);
            // Built from getFirmware() in lowercase, plus the suffix; the page closes with this
            // file only after a successful save.
            String filename = dbVersion.getName().toLowerCase() + "_version.txt";
            Intent data = new Intent();
            data.putExtra("custom_flash", filename);
            setResult(ANTENNA_CUSTOMFLASH_RR, data);
            finish();

        } else {
            // On failure only a short toast is shown and the page stays open.
            HubUtils.showToast(app.getStrings().getStringForCulture("msg_dbver_reset_failed", device.getLocalizer().getCulture()), this, Toast.LENGTH_SHORT);
        }
    }
}
