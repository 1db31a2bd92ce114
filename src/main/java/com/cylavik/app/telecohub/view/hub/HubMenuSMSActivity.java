/*
 * An Android screen for a hub's GSM settings: the hub SMS number, three data fields sent as APN
 * settings, a link to the phone list, and SIM and signal indicators. onCreate reads the starting
 * connected state from the controller, binds and localizes the views, attaches a byte-limit filter
 * and fills the number field from the main unit or the local store. onResume hands this activity
 * and the inherited posters to the controller and, while connected, runs restart, initialize and
 * reboot before starting a timer that repeats reboot every 10 seconds; onPause cancels the timer
 * and unregisters the update listener. Satellite callbacks flip the connected flag and enable or
 * disable controls, and device callbacks fill fields, ask for PIN or PUK input and redraw the
 * indicators. The connected flag gates every action that talks to the hub.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.bootloader.HubDataController;
import app.core.BaseActivity;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import device.peripherals.GsmModem;
import device.peripherals.MainUnit;
import messaging.ChannelException;
import messaging.NoNumberException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements MainUnit.UpdateListener so that onUpdate can copy the main unit's serial into the
 * number field; it is registered in refreshModemState and removed in onPause.
 */
public class HubMenuSMSActivity extends BaseActivity implements MainUnit.UpdateListener {
    private AppContext app;
    private HubController controller;
    /**
     * Non-null only while polling; startPolling and stopPolling use null to mean no timer, so at
     * most one timer exists at a time.
     */
    private Timer pollTimer;
    /**
     * Gates every hub command on this screen; set in onCreate and then changed only by
     * onSatelliteUpdating, onSatelliteRemoved and onSatelliteSaved.
     */
    private boolean connected;
    /**
     * Guards stop a second PIN or PUK dialog from opening while one is already up; each flag is
     * cleared inside its dialog listener once the body finishes without throwing.
     */
    private boolean pinDialogShown;
    private boolean pukDialogShown;
    private EditText smsNumberEdit;
    private EditText apnEdit;
    private EditText userEdit;
    private EditText passwordEdit;
    private Button sendLocationButton;
    private Button phoneListButton;
    private TextView signalQualityText;
    private TextView signalSmsText;
    private TextView signalTrackText;
    private ImageView signalQualityImage;
    private ImageView signalSmsImage;
    private ImageView signalTrackImage;

    /**
     * Runs only while connected. The number listener is registered first, then the steps are
     * restart, initialize, reboot, then start polling.
     * Each step has its own try, so one failure does not skip the rest. A non-Channel exception
     * from restart is swallowed without a log.
     */
    private void refreshModemState() {
        if (connected) {
            // Pairs with removeUpdateListener in onPause, so the listener is attached on each
            // resume and detached on each pause.
            controller.getSessionHub().getMainUnit().addUpdateListener(this);
            try {
                controller.getSessionHub().getMainUnit().restart();
            } catch (ChannelException e) {
                Log.e("HubMenuSMSActivity", e.getMessage(), e);
            } catch (Exception e) {
            }

            try {
                controller.getSessionHub().getGsmModem().initialize();
            } catch (Exception e) {
                Log.e("HubMenuSMSActivity", e.getMessage(), e);
            }

            try {
                controller.getSessionHub().getGsmModem().reboot();
            } catch (Exception e) {
                Log.e("HubMenuSMSActivity", e.getMessage(), e);
            }

            // Polling starts only after the three one-off calls above, and only on this connected
            // branch.
            startPolling();
        }
    }

    private void startPolling() {
        if (pollTimer == null) {
            // A java.util.Timer runs its task on a background thread, not the UI thread, so the
            // task makes only the reboot call and touches no views.
            pollTimer = new Timer();
            // First run after 1000 ms, then every 10000 ms at a fixed delay, until stopPolling
            // cancels the timer.
            pollTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            controller.getSessionHub().getGsmModem().reboot();
                        } catch (Exception e) {
                            Log.e("HubMenuSMSActivity", e.getMessage(), e);
                        }
                    }
                },
                1000L,
                10000L
            );
        }
    }

    private void stopPolling() {
        if (pollTimer != null) {
            // cancel stops later runs; clearing the field lets the next startPolling create a new
            // timer, because a cancelled Timer cannot be scheduled again.
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    protected void onSatelliteList(List list) {
        // Each list element is cast to String, so a non-String element throws ClassCastException;
        // an empty list gives an empty dialog body. Example: ["A", "B"] gives "A\nB\n".
        String infoDlg = "";

        for (Object name : list) {
            infoDlg += (String) name + "\n";
        }

        HubUtils.showInfoDialog(
            app.getStrings().getStringForCulture("error", controller.getLocalizations().getCulture()),
            infoDlg,
            app.getStrings().getStringForCulture("close", controller.getLocalizations().getCulture()),
            HubMenuSMSActivity.this
        );
    }

    @Override
    protected void onSatelliteUpdating() {
        // Moves the screen into its disconnected state: connected is cleared, auto-reconnect is
        // turned off, the APN fields and both buttons are disabled, the indicators are cleared and
        // polling stops.
        controller.resetModules();
        controller.setModulesEnabled(true);
        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", controller.getLocalizations().getCulture()), HubMenuSMSActivity.this, Toast.LENGTH_LONG);
        connected = false;
        controller.setAutoReconnect(false);
        passwordEdit.setEnabled(false);
        userEdit.setEnabled(false);
        apnEdit.setEnabled(false);
        HubUtils.disableButton(HubMenuSMSActivity.this, sendLocationButton);
        HubUtils.disableButton(HubMenuSMSActivity.this, phoneListButton);
        signalQualityText.setText("");
        signalSmsText.setText("");
        signalTrackText.setText("");
        // A resource id of 0 clears the image, so no stale SIM or signal icon stays on screen.
        signalQualityImage.setImageResource(0);
        signalSmsImage.setImageResource(0);
        signalTrackImage.setImageResource(0);
        stopPolling();
    }

    @Override
    protected void onSatelliteReady() {
        controller.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Here the screen becomes connected, which mirrors onSatelliteUpdating; polling is not
        // restarted here and only begins in refreshModemState on the next resume.
        connected = true;
        controller.setAutoReconnect(true);
        // The toast text is the discovered device's name followed straight by the localized
        // string, with no separator added here.
        HubUtils.showToast(controller.getDiscoveredDevice().getName() + app.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizations().getCulture()), HubMenuSMSActivity.this, Toast.LENGTH_LONG);
        apnEdit.setEnabled(true);
        userEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        HubUtils.enableButton(HubMenuSMSActivity.this, sendLocationButton);
        HubUtils.enableButton(HubMenuSMSActivity.this, phoneListButton);
    }

    @Override
    protected void onSatelliteSaved() {
        // Unlike onSatelliteUpdating, this path leaves the APN fields enabled and the indicator
        // texts and images unchanged.
        connected = false;
        controller.setAutoReconnect(false);
        String msg = app.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizations().getCulture());

        // Only the leading ": " is dropped; any later one stays in the message. Example:
        // ": Hub: off" becomes "Hub: off".
        if (msg.startsWith(": ")) {
            msg = msg.substring(2);
        }

        HubUtils.showToast(msg, HubMenuSMSActivity.this, Toast.LENGTH_LONG);
        HubUtils.disableButton(HubMenuSMSActivity.this, sendLocationButton);
        HubUtils.disableButton(HubMenuSMSActivity.this, phoneListButton);
        stopPolling();
    }

    @Override
    protected void onInfoReceived(PopupMessage infoMsg) {
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", controller.getLocalizations().getCulture()), infoMsg.getMessage(), infoMsg.getDuration(), HubMenuSMSActivity.this);
    }

    @Override
    public void onUpdate() {
        // The update can arrive off the UI thread, so the view write is posted to the UI thread.
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    smsNumberEdit.setText(controller.getSessionHub().getMainUnit().getSerial());
                }
            }
        );
    }

    @Override
    protected void onDeviceSynced() {
        // The three edit fields get the modem's operator name, phone number and IMEI, in that
        // order; only the location send button is enabled here, and the phone list button keeps
        // its state.
        apnEdit.setText(controller.getSessionHub().getGsmModem().getOperatorName());
        userEdit.setText(controller.getSessionHub().getGsmModem().getPhoneNumber());
        passwordEdit.setText(controller.getSessionHub().getGsmModem().getImei());
        HubUtils.enableButton(HubMenuSMSActivity.this, sendLocationButton);
    }

    @Override
    protected void onDeviceLocked() {
        LocalizedStringParser strings = app.getStrings();
        LocalizedStringParser localizations = controller.getLocalizations();

        // Without this guard, each repeated lock callback would stack another dialog.
        if (!pinDialogShown) {
            pinDialogShown = true;

            // The 4 passed here, and the 8 in the PUK dialog, are handed to HubUtils, which is not
            // shown here; the listener applies its own length check regardless.
            HubUtils.showTextInputDialog(
                localizations.getString("dialog_input_pin"),
                4,
                HubMenuSMSActivity.this,
                strings.getStringForCulture("ok", controller.getLocalizations().getCulture()),
                strings.getStringForCulture("cancel", controller.getLocalizations().getCulture()),
                new EditTextDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            String input = getEditText().getText().toString().trim();

                            // Only trimmed input of 1 to 4 characters is sent, and only while
                            // connected. Example: " 12345 " trims to 5 characters and is dropped,
                            // but the flag is still cleared.
                            if (connected && input.length() > 0 && input.length() < 5) {
                                controller.getSessionHub().getGsmModem().setPin(input);
                            }
                            pinDialogShown = false;
                        } catch (Exception e) {
                            Log.e("HubMenuSMSActivity", e.getMessage());
                        }
                    }
                }
            );
        }
    }

    @Override
    protected void onDeviceFault() {
        LocalizedStringParser strings = app.getStrings();
        LocalizedStringParser localizations = controller.getLocalizations();

        if (!pukDialogShown) {
            pukDialogShown = true;

            HubUtils.showTextInputDialog(
                    localizations.getString("dialog_input_puk"),
                    8,
                    HubMenuSMSActivity.this,
                    strings.getStringForCulture("ok", controller.getLocalizations().getCulture()),
                    strings.getStringForCulture("cancel", controller.getLocalizations().getCulture()),
                    new EditTextDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String input = getEditText().getText().toString().trim();

                                // Trimmed input of 1 to 8 characters is passed to the modem's
                                // sendSms, only while connected; anything longer or empty is
                                // dropped without a message.
                                if (connected && input.length() > 0 && input.length() < 9) {
                                    controller.getSessionHub().getGsmModem().sendSms(input);
                                }
                                pukDialogShown = false;
                            } catch (Exception e) {
                                Log.e("HubMenuSMSActivity", e.getMessage());
                            }
                        }
                    }
            );
        }
    }

    public void onClickOpenPhoneList(View view) {
        Intent intent = new Intent(this, HubPhoneListActivity.class);
        // The extra INTENT_PHONE_LIST is fixed at 0 here; what it selects is up to
        // HubPhoneListActivity.
        intent.putExtra("INTENT_PHONE_LIST", 0);
        startActivity(intent);
    }

    public void onClickSendAPNData(View view) {
        // Does nothing when not connected; the fields are disabled in that state anyway.
        if (connected) {
            try {
                // The three field texts go in unchanged, apart from the limit filter applied while
                // typing.
                controller.getSessionHub().getGsmModem().configureApn(apnEdit.getText().toString(), userEdit.getText().toString(), passwordEdit.getText().toString());
                // The toast shows once configureApn returns, before initialize runs, so a failed
                // initialize still shows "command sent" and is only logged.
                HubUtils.showToast(app.getStrings().getStringForCulture("msg_command_sent", controller.getLocalizations().getCulture()), HubMenuSMSActivity.this, Toast.LENGTH_LONG);

                try {
                    controller.getSessionHub().getGsmModem().initialize();
                } catch (Exception e) {
                    Log.e("HubMenuSMSActivity", e.getMessage(), e);
                }
            } catch (Exception e) {
                HubUtils.showInfoDialog(
                    app.getStrings().getStringForCulture("error", controller.getLocalizations().getCulture()),
                    controller.getLocalizations().getString("err_cfg_gsm_send"),
                    app.getStrings().getStringForCulture("close", controller.getLocalizations().getCulture()),
                    HubMenuSMSActivity.this
                );
            }
        }
    }

    public void onClickSendSMSNum(View view) {
        if (connected) {
            try {
                // Connected branch: a non-empty field is sent to the main unit through
                // setPassword, and an empty one shows a warning; in both cases restart is then
                // attempted.
                if (smsNumberEdit.getText().length() > 0) {
                    controller.getSessionHub().getMainUnit().setPassword(smsNumberEdit.getText().toString());
                    HubUtils.showToast(app.getStrings().getStringForCulture("msg_command_sent", controller.getLocalizations().getCulture()), HubMenuSMSActivity.this, Toast.LENGTH_LONG);
                } else {
                    HubUtils.showInfoDialog(
                        app.getStrings().getStringForCulture("warn", controller.getLocalizations().getCulture()),
                        controller.getLocalizations().getString("err_cfg_gsm_num"),
                        app.getStrings().getStringForCulture("close", controller.getLocalizations().getCulture()),
                        HubMenuSMSActivity.this
                    );
                }

                try {
                    controller.getSessionHub().getMainUnit().restart();
                } catch (ChannelException e) {
                    Log.e("HubMenuSMSActivity", e.getMessage(), e);
                } catch (NoNumberException e) {
                    // No hub number stored yet: ask the user for it
                    final LocalizedStringParser strings = controller.getLocalizations();

                    // The dialog shows a sample international number as its hint; the entered
                    // value goes only to the local store, not to the hub.
                    HubUtils.showHintInputDialog(
                        strings.getString("dialog_input_sms"),
                        "+393335555555",
                        HubMenuSMSActivity.this,
                        strings.getString("save"),
                        strings.getString("cancel"),
                        new EditTextDialogListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    String input = getEditText().getText().toString().trim();

                                    // Empty input after trimming is ignored, so Save with a blank
                                    // field changes nothing.
                                    if (input.length() > 0) {
                                        controller.getStore().setHubSmsNum(input);
                                    }
                                } catch (Exception e) {
                                    Log.e("HubMenuSMSActivity", e.getMessage());
                                }
                            }
                        }
                    );
                }
            } catch (Exception e) {
                HubUtils.showInfoDialog(
                    app.getStrings().getStringForCulture("error", controller.getLocalizations().getCulture()),
                    controller.getLocalizations().getString("err_cfg_gsm_send"),
                    app.getStrings().getStringForCulture("close", controller.getLocalizations().getCulture()),
                    HubMenuSMSActivity.this
                );
            }
        } else {
            // Offline branch: the number is only stored locally through the controller's store,
            // and no hub call is made.
            if (smsNumberEdit.getText().length() > 0) {
                controller.getStore().setHubSmsNum(smsNumberEdit.getText().toString());
                HubUtils.showToast(controller.getLocalizations().getString("msg_cfg_hub_num_saved"), HubMenuSMSActivity.this, Toast.LENGTH_LONG);
            } else {
                HubUtils.showInfoDialog(
                    app.getStrings().getStringForCulture("warn", controller.getLocalizations().getCulture()),
                    controller.getLocalizations().getString("err_cfg_gsm_num"),
                    app.getStrings().getStringForCulture("close", controller.getLocalizations().getCulture()),
                    HubMenuSMSActivity.this
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_sms);
        // The app-wide controller provider must already hold an AppContext, or this cast throws
        // ClassCastException.
        this.app = (AppContext) AppContext.getControllerProvider().getController();
        this.controller = app.getHubController();
        // The starting state comes from isAutoReconnect. The satellite callbacks update it
        // afterwards.
        this.connected = controller.isAutoReconnect();
        this.pinDialogShown = false;
        this.pukDialogShown = false;

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_sms_drawer_layout);
        // Locked closed, the drawer cannot be swiped open; onMenuClick is the only path that opens
        // it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_sms_nav_view);
        // The controller builds the navigation listener for this activity and drawer.
        navigationView.setNavigationItemSelectedListener(controller.initDrawerMenu(this, drawer));

        TextView titleText = (TextView) findViewById(R.id.menu_sms_title_txt);
        TextView signalTitleText = (TextView) findViewById(R.id.menu_sms_signal_title_txt);
        TextView signalQualityLabelText = (TextView) findViewById(R.id.menu_sms_signal_quality_lbl);
        TextView signalSmsLabelText = (TextView) findViewById(R.id.menu_sms_signal_sms_lbl);
        TextView signalTrackLabelText = (TextView) findViewById(R.id.menu_sms_signal_track_lbl);
        TextView configTitleText = (TextView) findViewById(R.id.menu_sms_config_title_txt);
        TextView configNumText = (TextView) findViewById(R.id.menu_sms_config_num_txt);
        Button configSendBtn = (Button) findViewById(R.id.menu_sms_config_send_btn);
        TextView configLocTitleText = (TextView) findViewById(R.id.menu_sms_config_loc_title_txt);
        TextView configLocApnText = (TextView) findViewById(R.id.menu_sms_config_loc_apn_txt);
        TextView configLocUserText = (TextView) findViewById(R.id.menu_sms_config_loc_usr_txt);
        TextView configLocPwdText = (TextView) findViewById(R.id.menu_sms_config_loc_pwd_txt);
        // Only the send and phone list buttons and the four edit fields become fields; the other
        // views are needed only for the label setup below.
        sendLocationButton = (Button) findViewById(R.id.menu_sms_config_loc_send_btn);
        TextView phoneListTitleText = (TextView) findViewById(R.id.menu_sms_phonelist_title_txt);
        TextView phoneListText = (TextView) findViewById(R.id.menu_sms_phonelist_txt);
        phoneListButton = (Button) findViewById(R.id.menu_sms_phonelist_list_btn);
        signalQualityText = (TextView) findViewById(R.id.menu_sms_signal_quality_txt);
        signalSmsText = (TextView) findViewById(R.id.menu_sms_signal_sms_txt);
        signalTrackText = (TextView) findViewById(R.id.menu_sms_signal_track_txt);
        signalQualityImage = (ImageView) findViewById(R.id.menu_sms_signal_quality_img);
        signalSmsImage = (ImageView) findViewById(R.id.menu_sms_signal_sms_img);
        signalTrackImage = (ImageView) findViewById(R.id.menu_sms_signal_track_img);

        smsNumberEdit = (EditText) findViewById(R.id.menu_sms_config_num_edt);
        apnEdit = (EditText) findViewById(R.id.menu_sms_config_loc_apn_edt);
        userEdit = (EditText) findViewById(R.id.menu_sms_config_loc_usr_edt);
        passwordEdit = (EditText) findViewById(R.id.menu_sms_config_loc_pwd_edt);

        titleText.setText(controller.getLocalizations().getString("txt_cfg_sms_title"));
        signalTitleText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_signal_title"));
        signalQualityLabelText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_signal"));
        signalSmsLabelText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_signal_sms"));
        signalTrackLabelText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_signal_tracking"));
        configTitleText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_title"));
        configNumText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_phonenumber"));
        configSendBtn.setText(app.getStrings().getStringForCulture("send", controller.getLocalizations().getCulture()));
        configLocTitleText.setText(controller.getLocalizations().getString("lbl_cfg_tracking_title"));
        configLocApnText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_apn"));
        configLocUserText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_user"));
        configLocPwdText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_pwd"));
        sendLocationButton.setText(app.getStrings().getStringForCulture("send", controller.getLocalizations().getCulture()));
        phoneListTitleText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_phonenumbers_title"));
        phoneListText.setText(controller.getLocalizations().getString("lbl_cfg_gsm_authphones"));
        phoneListButton.setText(app.getStrings().getStringForCulture("edit", controller.getLocalizations().getCulture()));
        // The quality text stays "OK". onDeviceDisconnected only toggles its visibility by signal
        // level.
        signalQualityText.setText("OK");
        signalSmsText.setText("");
        signalTrackText.setText("");
        // All three indicator texts start hidden; onDeviceDisconnected shows them according to
        // SIM, network and signal state.
        signalQualityText.setVisibility(View.INVISIBLE);
        signalSmsText.setVisibility(View.INVISIBLE);
        signalTrackText.setVisibility(View.INVISIBLE);

        // The number send button is always enabled, because onClickSendSMSNum also works offline
        // by saving the number locally.
        HubUtils.enableButton(this, configSendBtn);

        if (connected) {
            apnEdit.setEnabled(true);
            userEdit.setEnabled(true);
            passwordEdit.setEnabled(true);
            // Location send starts disabled in both branches. onDeviceSynced or onSatelliteRemoved
            // enables it.
            HubUtils.disableButton(this, sendLocationButton);
            HubUtils.enableButton(this, phoneListButton);
        } else {
            apnEdit.setEnabled(false);
            userEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            HubUtils.disableButton(this, sendLocationButton);
            HubUtils.disableButton(this, phoneListButton);
        }

        // Caps the content at 20 bytes and rejects '#'
        InputFilter limitFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Budget is 20 bytes minus the bytes in the field outside the range being replaced,
                // dest[dstart, dend). getBytes() uses the platform charset, which is UTF-8 on
                // Android. Example: with "internet.apn" (12 bytes) the budget is 8, so pasting a
                // 9-byte chunk is refused.
                int keep = 20 - dest.toString().getBytes().length + dest.subSequence(dstart, dend).toString().getBytes().length;

                if (keep < source.toString().getBytes().length) {
                    // An empty source is a deletion, and returning null keeps it even when the
                    // field is already over budget, so backspace always works.
                    if (source.length() == 0) {
                        return null;
                    }
                    // Returning "" drops the whole insertion rather than cutting it down to fit.
                    return "";
                } else if (source.toString().contains("#")) {
                    return "";
                } else {
                    // null accepts the source as it is.
                    return null;
                }
            }
        };

        // Filters also run on setText, so values loaded from the hub or the store are limited by
        // the same rules.
        smsNumberEdit.setFilters(new InputFilter[] { limitFilter });
        apnEdit.setFilters(new InputFilter[] { limitFilter });
        userEdit.setFilters(new InputFilter[] { limitFilter });
        passwordEdit.setFilters(new InputFilter[] { limitFilter });

        if (connected) {
            // When connected, the field shows the main unit's serial, the same value onUpdate
            // writes later.
            smsNumberEdit.setText(controller.getSessionHub().getMainUnit().getSerial());
        } else {
            // Offline, the locally stored number is used; a store failure is logged and leaves the
            // field empty.
            try {
                HubDataController store = controller.getStore();
                smsNumberEdit.setText(store.getHubSmsNum());
            } catch (Exception e) {
                Log.e("HubMenuSMSActivity", e.getMessage(), e);
            }
        }

        // Keeps the soft keyboard closed when the screen opens, even though edit fields are
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void onMenuClick(View view) {
        ((DrawerLayout) findViewById(R.id.menu_sms_drawer_layout)).openDrawer(GravityCompat.START);
        Menu menuRef = ((NavigationView) findViewById(R.id.menu_sms_nav_view)).getMenu();
        LocalizedStringParser localizations = controller.getLocalizations();
        menuRef.findItem(R.id.nav_hub_close).setTitle(localizations.getString("menu_main"));
        menuRef.findItem(R.id.nav_hub_list).setTitle(localizations.getString("menu_hub_list"));
        menuRef.findItem(R.id.nav_hub_sms).setTitle(localizations.getString("menu_sms_config"));
        menuRef.findItem(R.id.nav_hub_aux).setTitle(localizations.getString("menu_io_config"));
        menuRef.findItem(R.id.nav_hub_notify).setTitle(localizations.getString("menu_alarms"));
        menuRef.findItem(R.id.nav_hub_langs).setTitle(localizations.getString("menu_lang"));
        menuRef.findItem(R.id.nav_hub_info).setTitle(localizations.getString("menu_info"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops reboot polling while the screen is not in front; onResume starts it again through
        // refreshModemState if still connected.
        stopPolling();
        controller.getSessionHub().getMainUnit().removeUpdateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is pointed at this activity and its inherited posters on every resume, so
        // callbacks reach whichever screen is in front.
        controller.setActivity(this);
        controller.setStateListener(satellitePoster);
        controller.setHubListener(devicePoster);
        refreshModemState();
    }

    @Override
    protected void onDeviceDisconnected() {
        // SIM status is checked first: no SIM, then PIN or PUK required, then ready; any other
        // status only sets the two stop icons and leaves the texts as they were.
        if (controller.getSessionHub().getGsmModem().getSimStatus() == GsmModem.SimStatus.GSM_Status_No_SIM) {
            signalSmsText.setVisibility(View.VISIBLE);
            signalTrackText.setVisibility(View.VISIBLE);
            signalSmsText.setText("No SIM");
            signalTrackText.setText("No SIM");
            signalSmsImage.setImageResource(R.drawable.gsm_sim_stop);
            signalTrackImage.setImageResource(R.drawable.gsm_sim_stop);
        } else if ((controller.getSessionHub().getGsmModem().getSimStatus() == GsmModem.SimStatus.GSM_Status_PIN_Req) ||
            (controller.getSessionHub().getGsmModem().getSimStatus() == GsmModem.SimStatus.GSM_Status_PUK_Req)) {
            signalSmsText.setVisibility(View.INVISIBLE);
            signalTrackText.setVisibility(View.INVISIBLE);
            signalSmsText.setText("");
            signalTrackText.setText("");
            signalSmsImage.setImageResource(R.drawable.gsm_sim_locked);
            signalTrackImage.setImageResource(R.drawable.gsm_sim_locked);
        } else if (controller.getSessionHub().getGsmModem().getSimStatus() == GsmModem.SimStatus.GSM_Status_Ready) {
            // With the SIM ready, network registration drives the SMS indicator and GPRS
            // registration drives the tracking indicator, each on its own. Example: registered
            // without GPRS shows SMS "OK" and tracking not available.
            if (controller.getSessionHub().getGsmModem().getRegistrationStatus() == GsmModem.RegistrationStatus.GSM_Registered) {
                if (controller.getSessionHub().getGsmModem().getGprsStatus() == GsmModem.GprsStatus.GSM_GPRS_Registered) {
                    signalSmsText.setVisibility(View.VISIBLE);
                    signalTrackText.setVisibility(View.VISIBLE);
                    signalSmsText.setText("OK");
                    signalTrackText.setText("OK");
                    signalSmsImage.setImageResource(R.drawable.gsm_sms_available);
                    signalTrackImage.setImageResource(R.drawable.gsm_tracking_available);
                } else {
                    signalSmsText.setVisibility(View.VISIBLE);
                    signalTrackText.setVisibility(View.INVISIBLE);
                    signalSmsText.setText("OK");
                    signalTrackText.setText("");
                    signalSmsImage.setImageResource(R.drawable.gsm_sms_available);
                    signalTrackImage.setImageResource(R.drawable.gsm_tracking_not_available);
                }
            } else {
                if (controller.getSessionHub().getGsmModem().getGprsStatus() == GsmModem.GprsStatus.GSM_GPRS_Registered) {
                    signalSmsText.setVisibility(View.INVISIBLE);
                    signalTrackText.setVisibility(View.VISIBLE);
                    signalSmsText.setText("");
                    signalTrackText.setText("OK");
                    signalSmsImage.setImageResource(R.drawable.gsm_sms_not_available);
                    signalTrackImage.setImageResource(R.drawable.gsm_tracking_available);
                } else {
                    signalSmsText.setVisibility(View.INVISIBLE);
                    signalTrackText.setVisibility(View.INVISIBLE);
                    signalSmsText.setText("");
                    signalTrackText.setText("");
                    signalSmsImage.setImageResource(R.drawable.gsm_sms_not_available);
                    signalTrackImage.setImageResource(R.drawable.gsm_tracking_not_available);
                }
            }
        } else {
            signalSmsImage.setImageResource(R.drawable.gsm_sim_stop);
            signalTrackImage.setImageResource(R.drawable.gsm_sim_stop);
        }

        // A value matching none of the five named levels falls to default and shows the unknown
        // icon with the text hidden.
        switch (controller.getSessionHub().getGsmModem().getSignalLevel()) {
            case GSM_Excellent:
                signalQualityText.setVisibility(View.VISIBLE);
                signalQualityImage.setImageResource(R.drawable.sig_excellent);
                break;
            case GSM_Good:
                signalQualityText.setVisibility(View.VISIBLE);
                signalQualityImage.setImageResource(R.drawable.sig_good);
                break;
            case GSM_Low:
                signalQualityText.setVisibility(View.VISIBLE);
                signalQualityImage.setImageResource(R.drawable.sig_low);
                break;
            case GSM_Bad:
                signalQualityText.setVisibility(View.VISIBLE);
                signalQualityImage.setImageResource(R.drawable.sig_bad);
                break;
            case GSM_No_Signal:
                signalQualityText.setVisibility(View.INVISIBLE);
                signalQualityImage.setImageResource(R.drawable.sig_no);
                break;
            default:
                signalQualityText.setVisibility(View.INVISIBLE);
                signalQualityImage.setImageResource(R.drawable.sig_unknown);
                break;
        }
    }
}
