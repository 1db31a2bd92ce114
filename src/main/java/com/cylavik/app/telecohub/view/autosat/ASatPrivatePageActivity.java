/*
 * Shows a settings page for a connected antenna unit where the user can pick a custom flash name,
 * set open and close elevation limits, send a factory reset, reset the stored flash version and
 * toggle a smart lock. onCreate binds the views, fills labels from two string sources and
 * registers the activity with the AsatController. The button handlers send commands through the
 * controller's AntennaController2 and log them with HubUtils.sendLogAsync. Antenna calls are
 * posted to Handlers with fixed delays, and the module callbacks later dismiss the shared progress
 * dialog and refresh the spinners or the lock image. The page closes with a result code that tells
 * the caller which action ended it.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.bootloader2.LorlaTraController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.core.SatelliteConstants;
import antenna.AntennaController2;
import antenna.ConnectedDevice;
import antenna.Response;
import messaging.ChannelException;
import satellitedata.LoginResponse;
import satellitedata.SatelliteInfo;
import app.lannevex.PopupMessage;

import java.util.ArrayList;
import java.util.List;

public class ASatPrivatePageActivity extends BaseActivity {
    private AppContext appRoot;
    private EditText customFlashEdit;
    private Button customFlashButton;
    private Spinner elevationOpenSpinner;
    private Spinner elevationCloseSpinner;
    private Button elevationButton;
    private Button factoryResetButton;
    private ProgressDialog progressDialog;
    private ImageView smartLockImage;
    private SatelliteInfo firmwareInfo;
    /**
     * Starts as a copy of SatelliteConstants.satelliteTypes and gains one lowercase
     * "peripheral_hardwareId" name per hardware id of the connected unit; onFlashGoClick ignores
     * any name found here.
     */
    private List allowedFlashNames;
    /**
     * Seeded from controller.isPaused() and written back through setPaused each time it changes,
     * so the controller's paused flag and this field stay equal. The command handlers other than
     * onResetDBClick do nothing while it is false.
     */
    private boolean connected;
    /**
     * Set by every handler that acts on the device; onBackPressed turns it into result -1
     * (changed) or 0 (unchanged).
     */
    private boolean resultChanged;
    private AsatController controller;

    /**
     * These static accessors take the activity as an argument, so the anonymous Runnables and
     * dialog listeners below can read and change its private state.
     */
    static AsatController getController(ASatPrivatePageActivity activity) {
        return activity.controller;
    }

    static Spinner getElevationCloseSpinner(ASatPrivatePageActivity activity) {
        return activity.elevationCloseSpinner;
    }

    static boolean isConnected(ASatPrivatePageActivity activity) {
        return activity.connected;
    }

    static Spinner getElevationOpenSpinner(ASatPrivatePageActivity activity) {
        return activity.elevationOpenSpinner;
    }

    static ProgressDialog getProgressDialog(ASatPrivatePageActivity activity) {
        return activity.progressDialog;
    }

    static void setConnected(ASatPrivatePageActivity activity, boolean value) {
        activity.connected = value;
    }

    /**
     * Calls fetchFirmwareInfo 500 ms later on a Handler bound to the calling thread's Looper. A
     * failure is only logged, so the caller never learns of it.
     */
    private void scheduleRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AntennaController2 antenna = ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getSatService();
                    antenna.fetchFirmwareInfo();
                } catch (Exception ex) {
                    Log.e("ASatPrivateActivity", ex.getMessage(), ex);
                }
            }
        }, 500L);
    }

    /**
     * Posts stopMotors with no delay. In onCreate it is queued before the delayed scheduleRefresh
     * task, so stopMotors runs before fetchFirmwareInfo.
     */
    private void requestStatus() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    AntennaController2 antenna = ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getSatService();
                    antenna.stopMotors();
                } catch (Exception ex) {
                    Log.e("ASatPrivateActivity", ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Runs saveSettings 100 ms after onModuleStopped asks for it; errors are only logged.
     */
    private void scheduleDeviceCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AntennaController2 antenna = ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getSatService();
                    antenna.saveSettings();
                } catch (Exception ex) {
                    Log.e("ASatPrivateActivity", ex.getMessage(), ex);
                }
            }
        }, 100L);
    }

    /**
     * Runs a fixed timeline: setPreset with the response's code and ok flag at once, the dialog
     * message switches to "progress_smart_get" at 250 ms, and saveSettings runs at 750 ms. The
     * progress dialog shown by onSmartLockToggleClick stays open until onModuleAttached or
     * onModuleUpdated dismisses it.
     */
    private void applySmartLockState(final Response response) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    AntennaController2 antenna = ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getSatService();
                    antenna.setPreset(response.getCode(), response.isOk());
                } catch (Exception ex) {
                    Log.e("ASatPrivateActivity", ex.getMessage(), ex);
                }
            }
        });
        // Uses the main Looper because this task changes the progress dialog.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).setMessage(ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getLocalizerInstance().getString("progress_smart_get"));
            }
        }, 250L);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getSatService().saveSettings();
                } catch (Exception ex) {
                    Log.e("ASatPrivateActivity", ex.getMessage(), ex);
                }
            }
        }, 750L);
    }

    @Override
    protected void onModuleStopped() {
        scheduleDeviceCheck();
    }

    @Override
    protected void onModuleUpdated() {
        // Reads the sat service once here; the posted task then uses that same instance for both
        // spinner updates.
        final AntennaController2 antenna = this.controller.getSatService();
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Closes a dialog left open by the elevation or smart-lock flows before the
                // spinners change.
                if (ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).isShowing()) {
                    ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).dismiss();
                }
                // The status code and the mode are used as spinner positions, not as angle
                // strings. Position 0 is the first entry of the elevation array, so these values
                // must be valid indexes into it.
                ASatPrivatePageActivity.getElevationOpenSpinner(ASatPrivatePageActivity.this).setSelection(antenna.getStatusCode(), true);
                ASatPrivatePageActivity.getElevationCloseSpinner(ASatPrivatePageActivity.this).setSelection(antenna.getMode(), true);
            }
        });
    }

    /**
     * Called on the UI path, so the dialog is closed directly with no Handler. If isOk() is true
     * the unlocked image is shown, otherwise the locked one.
     */
    @Override
    protected void onModuleAttached() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        Response response = this.controller.getSatService().getResponse();
        if (response.isOk()) {
            this.smartLockImage.setImageResource(R.drawable.smartunlock);
        } else {
            this.smartLockImage.setImageResource(R.drawable.smartlock);
        }
    }

    @Override
    protected void onSatelliteList(List satellites) {
        // Joins the entries with a newline after each one, so ["A","B"] gives "A\nB\n" and an
        // empty list gives an empty message under the "error" title. Every element is cast to
        // String.
        String message = "";
        for (Object s : satellites) {
            message = message + (String) s + "\n";
        }
        HubUtils.showInfoDialog(this.appRoot.getStrings().getStringForCulture("error", this.controller.getLocalizerInstance().getCulture()), message, this.appRoot.getStrings().getStringForCulture("close", this.controller.getLocalizerInstance().getCulture()), this);
    }

    /**
     * Clears the service, marks it active and drops the connection before closing. The page then
     * finishes with 224, the same code as onSatelliteReady.
     */
    @Override
    protected void onSatelliteUpdating() {
        this.controller.resetSatService();
        this.controller.setServiceActive(true);
        this.connected = false;
        this.controller.setPaused(this.connected);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        setResult(224);
        finish();
    }

    @Override
    protected void onSatelliteReady() {
        setResult(224);
        finish();
    }

    /**
     * Marks the page connected and unpauses the controller. The peripheral name is joined straight
     * to the localized text, with no separator added here.
     */
    @Override
    protected void onSatelliteRemoved() {
        this.connected = true;
        this.controller.setPaused(this.connected);
        String message = this.controller.getConnectedPeripheral().getName() + this.appRoot.getStrings().getStringForCulture("msg_device_connected", this.controller.getLocalizerInstance().getCulture());
        HubUtils.showToast(message, this, 1);
    }

    @Override
    protected void onSatelliteSaved() {
        // Marks the page disconnected, so the command handlers stop acting until a later connect
        // callback.
        this.connected = false;
        this.controller.setPaused(this.connected);
        String message = this.appRoot.getStrings().getStringForCulture("msg_device_disconnected", this.controller.getLocalizerInstance().getCulture());
        // Only the leading ": " is dropped; any later one stays in the text. ": Disconnected"
        // becomes "Disconnected".
        if (message.startsWith(": ")) {
            message = message.substring(2);
        }
        HubUtils.showToast(message, this, 1);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onInfoReceived(PopupMessage message) {
        // The alert stays up for the duration carried by the PopupMessage; its title comes from
        // the shared string table.
        HubUtils.showTimedAlert(this.appRoot.getStrings().getStringForCulture("msg_generic_popup_title", this.controller.getLocalizerInstance().getCulture()), message.getMessage(), message.getDuration(), this);
    }

    /**
     * While the progress dialog is showing, a back press here does nothing, so a running command
     * is not abandoned mid-way. Otherwise the page returns -1 if any handler acted and 0 if none
     * did.
     */
    @Override
    public void onBackPressed() {
        if (!this.progressDialog.isShowing()) {
            int result = this.resultChanged ? -1 : 0;
            setResult(result);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_privatepage);
        this.appRoot = (AppContext) AppContext.getControllerProvider().getController();
        this.controller = this.appRoot.getAutoSatController();
        // Must follow the controller lookup above; the connected state is taken from the
        // controller's paused flag.
        this.connected = this.controller.isPaused();
        this.resultChanged = false;
        // The ArrayList constructor copies the constant list, so the names added below do not
        // change SatelliteConstants.satelliteTypes.
        this.allowedFlashNames = new ArrayList(SatelliteConstants.satelliteTypes);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(0);
        // Binds this activity to the controller, then clears the UI and location listeners. The
        // controller's module events then reach only the modulePoster as the view listener.
        this.controller.attachActivity(this);
        this.controller.clearUiListener();
        this.controller.setViewListener(this.modulePoster);
        this.controller.clearLocationListener();
        // Firmware info is read only when connected; the later casts to ConnectedDevice need the
        // unit to be that type at runtime.
        this.firmwareInfo = this.connected ? this.controller.getConnectedPeripheral().getUnit() : null;
        if (this.firmwareInfo != null) {
            ConnectedDevice dev = (ConnectedDevice) this.firmwareInfo;
            List<String> hardwareIds = dev.getHardwareIds();
            for (String s : hardwareIds) {
                // For peripheral name "ASat" and hardware id "R2" this adds "asat_r2"; lowercasing
                // makes the later contains check ignore case.
                this.allowedFlashNames.add(this.controller.getPeripheralName().toLowerCase() + "_" + s.toLowerCase());
            }
        }
        TextView txtPrivTitle = (TextView) findViewById(R.id.private_title_txt);
        TextView txtCustomFlashTitle = (TextView) findViewById(R.id.private_flash_txt);
        this.customFlashEdit = (EditText) findViewById(R.id.private_flash_edt);
        this.customFlashButton = (Button) findViewById(R.id.private_flash_btn);
        TextView txtElevationTitle = (TextView) findViewById(R.id.private_elevation_txt);
        TextView txtElevationOpenTitle = (TextView) findViewById(R.id.private_elevation_open_txt);
        TextView txtElevationCloseTitle = (TextView) findViewById(R.id.private_elevation_close_txt);
        this.elevationOpenSpinner = (Spinner) findViewById(R.id.private_elevation_open_spn);
        this.elevationCloseSpinner = (Spinner) findViewById(R.id.private_elevation_close_spn);
        this.elevationButton = (Button) findViewById(R.id.private_elevation_btn);
        TextView txtFactoryResetTitle = (TextView) findViewById(R.id.private_factory_reset_txt);
        this.factoryResetButton = (Button) findViewById(R.id.private_factory_reset_btn);
        TextView txtDBReset = (TextView) findViewById(R.id.private_reset_dbver_txt);
        TextView btnDBReset = (Button) findViewById(R.id.private_reset_dbver_btn);
        TextView txtSmartLock = (TextView) findViewById(R.id.private_smart_txt);
        this.smartLockImage = (ImageView) findViewById(R.id.private_smart_lock_imgbtn);
        this.smartLockImage.setImageResource(R.drawable.smartlock);
        txtPrivTitle.setText(this.appRoot.getStrings().getStringForCulture("txt_private_title", this.controller.getLocalizerInstance().getCulture()));
        txtCustomFlashTitle.setText(this.appRoot.getStrings().getStringForCulture("txt_private_custom_flash_title", this.controller.getLocalizerInstance().getCulture()));
        this.customFlashButton.setText(this.appRoot.getStrings().getStringForCulture("btn_private_custom_flash", this.controller.getLocalizerInstance().getCulture()));
        txtElevationTitle.setText(this.controller.getLocalizerInstance().getString("txt_private_elevation_title"));
        txtElevationOpenTitle.setText(this.controller.getLocalizerInstance().getString("txt_private_elevation_open_title"));
        txtElevationCloseTitle.setText(this.controller.getLocalizerInstance().getString("txt_private_elevation_close_title"));
        this.elevationButton.setText(this.controller.getLocalizerInstance().getString("btn_private_elevation_set"));
        txtFactoryResetTitle.setText(this.appRoot.getStrings().getStringForCulture("txt_private_factory_reset_title", this.controller.getLocalizerInstance().getCulture()));
        this.factoryResetButton.setText(this.appRoot.getStrings().getStringForCulture("btn_private_factory_reset", this.controller.getLocalizerInstance().getCulture()));
        txtDBReset.setText(this.appRoot.getStrings().getStringForCulture("txt_private_reset_dbver_title", this.controller.getLocalizerInstance().getCulture()));
        btnDBReset.setText(this.appRoot.getStrings().getStringForCulture("btn_private_reset_dbver", this.controller.getLocalizerInstance().getCulture()));
        txtSmartLock.setText(this.appRoot.getStrings().getStringForCulture("txt_private_factory_smart_title", this.controller.getLocalizerInstance().getCulture()));
        // Each spinner gets its own adapter over the same elevation array, so both offer the same
        // values.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.antenne_asat_limit_elevation, R.layout.antenna_step_spinner_item);
        adapter.setDropDownViewResource(17367049);
        this.elevationOpenSpinner.setAdapter(adapter);
        ArrayAdapter adapterClose = ArrayAdapter.createFromResource(this, R.array.antenne_asat_limit_elevation, R.layout.antenna_step_spinner_item);
        adapterClose.setDropDownViewResource(17367049);
        this.elevationCloseSpinner.setAdapter(adapterClose);
        if (this.firmwareInfo != null) {
            // Prefers getLine2 for the hint and falls back to the default flash file for the
            // peripheral key. replace strips every "_version.txt", so "asat_r2_version.txt" shows
            // as "asat_r2". Both branches are repeated in onResetDBClick.
            if (((ConnectedDevice) this.firmwareInfo).getLine2() == null) {
                ConnectedDevice dev2 = (ConnectedDevice) this.firmwareInfo;
                String lastSeenAs = dev2.getDefaultFlashFile(this.controller.getPeripheralKey());
                this.customFlashEdit.setHint(lastSeenAs.replace("_version.txt", ""));
            } else {
                this.customFlashEdit.setHint(((ConnectedDevice) this.firmwareInfo).getLine2().replace("_version.txt", ""));
            }
        }
        // Status and refresh requests are sent only if the page opens while connected.
        if (this.connected) {
            requestStatus();
            scheduleRefresh();
        }
        View laySpacer = findViewById(R.id.lay_private_spacer3);
        // The spacer, the smart-lock label and its image all take the same visibility value,
        // chosen by the admin flag of the login settings.
        int visibility = this.controller.getSettingsHolder().isAdmin() ? 0 : 4;
        laySpacer.setVisibility(visibility);
        txtSmartLock.setVisibility(visibility);
        this.smartLockImage.setVisibility(visibility);
    }

    public void onFactoryResetClick(View view) {
        // resultChanged is set before the command, so even a failed reset makes back press return
        // -1.
        if (this.connected) {
            this.resultChanged = true;
            LocalizedStringParser stringsParser = this.appRoot.getStrings();
            LocalizedStringParser localizer = this.controller.getLocalizerInstance();
            try {
                AntennaController2 antenna = this.controller.getSatService();
                antenna.resetCounter();
                // The teardown runs only when the user presses the dialog button. It resets the
                // service, marks the page disconnected and logs "FACTORY-RESET". It then finishes
                // with 222. Because it runs later, getConnectedPeripheral() is read at that
                // moment.
                HubUtils.showNeutralDialog(stringsParser.getStringForCulture("info", localizer.getCulture()), stringsParser.getStringForCulture("msg_factory_sent", localizer.getCulture()), stringsParser.getStringForCulture("ok", localizer.getCulture()), this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).resetSatService();
                        ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).setServiceActive(true);
                        ASatPrivatePageActivity.setConnected(ASatPrivatePageActivity.this, false);
                        ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).setPaused(ASatPrivatePageActivity.isConnected(ASatPrivatePageActivity.this));
                        LoginResponse settings = ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getSettingsHolder();
                        HubUtils.sendLogAsync(settings.getUsername(), settings.getName(), settings.getEmail(), settings.getGroupIds(), ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getConnectedPeripheral().getUnit(), ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getSatService().getVersion(), "FACTORY-RESET", null, ASatPrivatePageActivity.this);
                        ASatPrivatePageActivity.this.setResult(222);
                        ASatPrivatePageActivity.this.finish();
                    }
                });
            } catch (ChannelException ex) {
                HubUtils.showInfoDialog(stringsParser.getStringForCulture("error", localizer.getCulture()), ex.getMessage(), stringsParser.getStringForCulture("close", localizer.getCulture()), this);
                Log.e("ASatPrivateActivity", ex.getMessage(), ex);
            } catch (Exception ex2) {
                Log.e("ASatPrivateActivity", ex2.getMessage(), ex2);
            }
        }
    }

    public void onFlashGoClick(View view) {
        // Empty text does nothing. Text that matches an allowed name, in any case, also does
        // nothing beyond setting resultChanged.
        if (this.connected && this.customFlashEdit.getText().length() > 0) {
            this.resultChanged = true;
            String customName = this.customFlashEdit.getText().toString();
            if (!this.allowedFlashNames.contains(customName.toLowerCase())) {
                // For input "MyFw" this sends "myfw_version.txt" in the "custom_flash" extra with
                // result 223 and logs "FW-CHANGE: myfw_version.txt".
                String customName2 = customName.toLowerCase() + "_version.txt";
                LoginResponse settings = this.controller.getSettingsHolder();
                HubUtils.sendLogAsync(settings.getUsername(), settings.getName(), settings.getEmail(), settings.getGroupIds(), this.controller.getConnectedPeripheral().getUnit(), this.controller.getSatService().getVersion(), "FW-CHANGE: " + customName2.toLowerCase(), null, this);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("custom_flash", customName2);
                setResult(223, resultIntent);
                finish();
            }
        }
    }

    public void onResetDBClick(View view) {
        // Without a connected device there is no firmware entry to reset
        if (this.firmwareInfo == null) {
            return;
        }
        this.resultChanged = true;
        LorlaTraController dataController = (LorlaTraController) this.controller.getDataStore();
        // Removes the stored flash version for this unit's priority. checkSatellite then reports
        // whether the unit is back on its default.
        dataController.deleteFlashVersion(this.firmwareInfo.getPriority(), "FFC");
        boolean reset = this.controller.getDataStore().checkSatellite(this.firmwareInfo);
        LoginResponse settings = this.controller.getSettingsHolder();
        // The log entry is sent whether or not the reset succeeded.
        HubUtils.sendLogAsync(settings.getUsername(), settings.getName(), settings.getEmail(), settings.getGroupIds(), this.controller.getConnectedPeripheral().getUnit(), this.controller.getSatService().getVersion(), "FW-RESET: DEFAULT", null, this);
        // On success the hint is refreshed the same way as in onCreate. The page then returns 223
        // with a null "custom_flash" extra, which sets it apart from onFlashGoClick's 223 carrying
        // a name. On failure only a toast appears and the page stays open.
        if (reset) {
            HubUtils.showToast(this.appRoot.getStrings().getStringForCulture("msg_dbver_reset_ok", this.controller.getLocalizerInstance().getCulture()), this, 0);
            if (((ConnectedDevice) this.firmwareInfo).getLine2() == null) {
                ConnectedDevice dev = (ConnectedDevice) this.firmwareInfo;
                String lastSeenAs = dev.getDefaultFlashFile(this.controller.getPeripheralKey());
                this.customFlashEdit.setHint(lastSeenAs.replace("_version.txt", ""));
            } else {
                this.customFlashEdit.setHint(((ConnectedDevice) this.firmwareInfo).getLine2().replace("_version.txt", ""));
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra("custom_flash", (String) null);
            setResult(223, resultIntent);
            finish();
            return;
        }
        HubUtils.showToast(this.appRoot.getStrings().getStringForCulture("msg_dbver_reset_failed", this.controller.getLocalizerInstance().getCulture()), this, 0);
    }

    public void onSetElevationClick(View view) {
        if (this.connected) {
            this.resultChanged = true;
            // The dialog is posted to the main Looper, so it appears after this handler returns,
            // even though the command below runs first.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).setTitle(ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getLocalizerInstance().getString("progress_elevation"));
                    ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).setMessage(ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getLocalizerInstance().getString("progress_elevation_set"));
                    ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).show();
                }
            });
            LocalizedStringParser stringsParser = this.appRoot.getStrings();
            LocalizedStringParser localizer = this.controller.getLocalizerInstance();
            try {
                // Spinner entries are parsed as integers. If parsing throws, the generic catch
                // only logs it, the delayed dismiss below is never scheduled, and the posted
                // dialog stays until another callback closes it.
                int openAngle = Integer.parseInt(this.elevationOpenSpinner.getSelectedItem().toString());
                int closeAngle = Integer.parseInt(this.elevationCloseSpinner.getSelectedItem().toString());
                AntennaController2 antenna = this.controller.getSatService();
                antenna.setPosition(openAngle, closeAngle);
                LoginResponse settings = this.controller.getSettingsHolder();
                // Logs both angles as "LIMIT-ANGLE: open,close", for example "LIMIT-ANGLE: 10,80".
                HubUtils.sendLogAsync(settings.getUsername(), settings.getName(), settings.getEmail(), settings.getGroupIds(), this.controller.getConnectedPeripheral().getUnit(), this.controller.getSatService().getVersion(), "LIMIT-ANGLE: " + openAngle + "," + closeAngle, null, this);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).setMessage(ASatPrivatePageActivity.getController(ASatPrivatePageActivity.this).getLocalizerInstance().getString("progress_elevation_get"));
                    }
                }, 250L);
                // The 500 ms refresh follows the 250 ms message switch, so the dialog already
                // reads "progress_elevation_get" when the fetch runs.
                scheduleRefresh();
                // A fallback closes the dialog after 5000 ms if no module callback has closed it
                // by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).isShowing()) {
                                ASatPrivatePageActivity.getProgressDialog(ASatPrivatePageActivity.this).dismiss();
                            }
                        } catch (Exception ex) {
                            Log.e("ASatPrivateActivity", ex.getMessage(), ex);
                        }
                    }
                }, 5000L);
            } catch (ChannelException ex) {
                HubUtils.showInfoDialog(stringsParser.getStringForCulture("error", localizer.getCulture()), ex.getMessage(), stringsParser.getStringForCulture("close", localizer.getCulture()), this);
                Log.e("ASatPrivateActivity", ex.getMessage(), ex);
            } catch (Exception ex2) {
                Log.e("ASatPrivateActivity", ex2.getMessage(), ex2);
            }
        }
    }

    public void onSmartLockToggleClick(View view) {
        // The progress dialog is shown at once, on the calling thread, before the state change is
        // sent.
        if (this.connected) {
            this.resultChanged = true;
            this.progressDialog.setTitle(this.controller.getLocalizerInstance().getString("progress_smart"));
            this.progressDialog.setMessage(this.controller.getLocalizerInstance().getString("progress_smart_set"));
            this.progressDialog.show();
            LoginResponse settings = this.controller.getSettingsHolder();
            Response response = this.controller.getSatService().getResponse();
            // Flips the response's ok flag in place. A unit that was ok, shown as unlocked, is
            // logged as "SMART-LOCK"; one that was not is logged as "SMART-UNLOCK".
            // applySmartLockState then sends the flipped flag to the antenna.
            if (response.isOk()) {
                response.clearOk();
                HubUtils.sendLogAsync(settings.getUsername(), settings.getName(), settings.getEmail(), settings.getGroupIds(), this.controller.getConnectedPeripheral().getUnit(), this.controller.getSatService().getVersion(), "SMART-LOCK", null, this);
            } else {
                response.setOk();
                HubUtils.sendLogAsync(settings.getUsername(), settings.getName(), settings.getEmail(), settings.getGroupIds(), this.controller.getConnectedPeripheral().getUnit(), this.controller.getSatService().getVersion(), "SMART-UNLOCK", null, this);
            }
            applySmartLockState(response);
        }
    }
}
