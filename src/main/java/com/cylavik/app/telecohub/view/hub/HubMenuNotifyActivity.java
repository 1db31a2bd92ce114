/*
 * Alarm and notification settings screen for a hub, kept in step with either a live relay
 * connection or the values saved in the session store. The connected flag picks the path. It is
 * seeded from auto-reconnect in onCreate and flipped by the satellite callbacks. When connected,
 * onResume activates the relay and tracks inputs 0 and 1, then the onDeviceReset and onDeviceMoved
 * callbacks fill the controls; otherwise onResume loads the controls from the store. Sending
 * copies the controls into the relay's StatusRecord, pulses it, and then activates the relay or
 * writes the store. Battery thresholds use "000" for unset and an added 500 for disabled.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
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
import app.lannevex.StatusRecord;
import device.peripherals.IoPoint;
import messaging.ChannelException;
import messaging.NoNumberException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the item-selected listener for both spinners, but those callbacks do
 * nothing; spinner choices are read only when the send button is pressed.
 */
public class HubMenuNotifyActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Shows input 1's label and the name of the level that triggers it; hidden when the input has
     * no rising or falling mode.
     */
    private TextView in1Text;
    private TextView in2Text;

    /**
     * Global alarm switch, copied to StatusRecord.setActive and to the store's alarm status.
     */
    private CheckBox alarmCheck;
    /**
     * Unchecked maps to EaMode EA_Off and checked to EA_RisingFront; any other non-off mode read
     * back from the device also shows as checked.
     */
    private CheckBox powerCheck;
    /**
     * Battery voltage threshold; its position comes from vbattIndex and its item text is parsed
     * back on send.
     */
    private Spinner vbattSpinner;
    /**
     * When unchecked, the voltage threshold is sent and stored with 500 added, and the spinner is
     * disabled.
     */
    private CheckBox vbattCheck;
    /**
     * Invisible when input 1 has no edge-based mode; on send an invisible box forces IOA_Off.
     */
    private CheckBox in1Check;
    private CheckBox in2Check;
    /**
     * State-of-charge threshold; its position comes from socBattIndex and the first two characters
     * of its item text are parsed on send.
     */
    private Spinner socBattSpinner;
    private CheckBox socBattCheck;
    /**
     * Disabled in onResume while a connected read is pending and enabled again by onDeviceReset.
     */
    private Button sendButton;
    /**
     * Enabled only while connected; onCreate and the satellite callbacks toggle it.
     */
    private Button phoneListButton;

    /**
     * Shared hub controller taken from the app context in onCreate; it supplies the relay,
     * tracker, store and localizations.
     */
    private HubController session;
    private AppContext app;
    private List phoneList;
    /**
     * Chooses between the live relay path and the store path in onResume and
     * onClickSendNotifyConfig; it starts as the session's auto-reconnect setting and the satellite
     * callbacks update both together.
     */
    private boolean connected;

    /**
     * Spinner position for a percentage, counting steps of ten from 10 with integer division: 20
     * gives 1, and 35 gives 25 / 10 = 2.
     */
    private int socBattIndex(int input) {
        return (input - 10) / 10;
    }

    /**
     * Spinner position for a voltage in tenths, counting from 100 and truncating: 119 gives 19 and
     * 120 gives 20. Callers remove any 500 offset before calling.
     */
    private int vbattIndex(float input) {
        return (int) (input - 100.0F);
    }

    /**
     * Linear search for the first point with both the given direction and index; returns null when
     * none matches or the list is empty. Each entry is cast to IoPoint, so the list must hold only
     * IoPoint objects.
     */
    private IoPoint findIoPoint(final IoPoint.Direction direction, final int index,
                                final List satellites) {

        for (final Iterator iterator = satellites.iterator(); iterator.hasNext(); ) {
            final IoPoint ioPoint = (IoPoint) iterator.next();
            boolean match = ioPoint.getDirection() == direction;

            if (match) {
                match = (ioPoint.getIndex() == index);
            }

            if (match) {
                return ioPoint;
            }
        }

        return null;
    }

    @Override
    protected void onSatelliteList(List list) {
        StringBuilder msg = new StringBuilder();
        for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
            msg.append(it.next()).append("\n");
        }
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", session.getLocalizations().getCulture()),
                msg.toString(), app.getStrings().getStringForCulture("close", session.getLocalizations().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {
        connected = false;
        session.setAutoReconnect(false);
        String msg = app.getStrings().getStringForCulture("msg_ble_off", session.getLocalizations().getCulture());
        HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
        session.resetModules();
        session.setModulesEnabled(true);
        HubUtils.disableButton(this, phoneListButton);
    }

    @Override
    protected void onSatelliteReady() {
        // Only opens the session drawer; the connected flag is left as it is.
        session.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {
        connected = true;
        session.setAutoReconnect(true);
        // The name is joined directly to the localized suffix, so any separator must come from the
        // string itself.
        String msg = session.getDiscoveredDevice().getName() + app.getStrings().getStringForCulture("msg_device_connected", session.getLocalizations().getCulture());
        HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
        HubUtils.enableButton(this, phoneListButton);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        session.setAutoReconnect(false);
        String msg = app.getStrings().getStringForCulture("msg_device_disconnected", session.getLocalizations().getCulture());
        // Only the leading ": " is dropped; any later one stays in the message.
        if (msg.startsWith(": ")) {
            msg = msg.substring(2);
        }
        HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
        HubUtils.disableButton(this, phoneListButton);
    }

    @Override
    protected void onInfoReceived(PopupMessage model) {
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", session.getLocalizations().getCulture()),
                model.getMessage(), model.getDuration(), this);
    }

    @Override
    protected void onDeviceReset() {
        StatusRecord model = session.getSessionHub().getRelay().getState();
        alarmCheck.setChecked(model.isActive());

        if (model.getEaMode() == StatusRecord.EaMode.EA_Off) {
            powerCheck.setChecked(false);
        } else {
            powerCheck.setChecked(true);
        }

        // Inputs that are off or in an all-edges mode offer no on/off choice, so the checkbox is
        // hidden. For rising or falling modes, the _Off variants uncheck it and any other mode
        // checks it.
        if (model.getPrimaryMode() == StatusRecord.IoaMode.IOA_Off ||
                model.getPrimaryMode() == StatusRecord.IoaMode.IOA_AllFront_On ||
                model.getPrimaryMode() == StatusRecord.IoaMode.IOA_AllFront_Off) {
            in1Check.setVisibility(View.INVISIBLE);
        } else {
            in1Check.setVisibility(View.VISIBLE);
            switch (model.getPrimaryMode()) {
                case IOA_RisingFront_Off:
                case IOA_FallingFront_Off:
                    in1Check.setChecked(false);
                    break;
                default:
                    in1Check.setChecked(true);
                    break;
            }
        }

        // Same rule as input 1, applied to the secondary mode.
        if (model.getSecondaryMode() == StatusRecord.IoaMode.IOA_Off ||
                model.getSecondaryMode() == StatusRecord.IoaMode.IOA_AllFront_On ||
                model.getSecondaryMode() == StatusRecord.IoaMode.IOA_AllFront_Off) {
            in2Check.setVisibility(View.INVISIBLE);
        } else {
            in2Check.setVisibility(View.VISIBLE);
            switch (model.getSecondaryMode()) {
                case IOA_RisingFront_Off:
                case IOA_FallingFront_Off:
                    in2Check.setChecked(false);
                    break;
                default:
                    in2Check.setChecked(true);
                    break;
            }
        }

        // Serial carries the voltage threshold in tenths as text. "000" means unset: the control
        // is disabled and the default position 19 (value 119) is selected.
        if (model.getSerial().equals("000")) {
            vbattSpinner.setEnabled(false);
            vbattCheck.setChecked(false);
            vbattSpinner.setSelection(vbattIndex(119f), true);
        } else {
            // Values above 500 carry a disabled threshold with 500 added. "620" unchecks the box,
            // subtracts to 120 and selects position 20; "120" keeps it enabled at the same
            // position.
            float vbatt = Float.parseFloat(model.getSerial());
            if (vbatt > 500.0) {
                vbattSpinner.setEnabled(false);
                vbattCheck.setChecked(false);
                vbatt -= 500.0;
            } else {
                vbattSpinner.setEnabled(true);
                vbattCheck.setChecked(true);
            }
            vbattSpinner.setSelection(vbattIndex(vbatt), true);
        }

        // Code holds the state-of-charge threshold with the same encoding; "000" selects the
        // default of 20 percent, position 1.
        if (model.getCode().equals("000")) {
            socBattSpinner.setEnabled(false);
            socBattCheck.setChecked(false);
            socBattSpinner.setSelection(socBattIndex(20), true);
        } else {
            // For example, "530" becomes 30 with the box unchecked, at position (30 - 10) / 10 =
            // 2.
            int socbatt = Integer.parseInt(model.getCode());
            if (socbatt > 500) {
                socBattSpinner.setEnabled(false);
                socBattCheck.setChecked(false);
                socbatt -= 500;
            } else {
                socBattSpinner.setEnabled(true);
                socBattCheck.setChecked(true);
            }
            socBattSpinner.setSelection(socBattIndex(socbatt), true);
        }

        // The store keeps the device's raw encodings, including any 500 offset, so onResume can
        // rebuild the same screen offline.
        HubDataController store = session.getStore();

        store.setAlarmStat(model.isActive());
        store.setAlarmEng(model.getEaMode() != StatusRecord.EaMode.EA_Off);
        // Each input mode is stored as the single character formed from its code; the offline
        // paths compare these characters with R, r, F, f, t, T and 0.
        store.setAlarmI0(String.format(
                Locale.ENGLISH,
                "%c",
                (char) model.getPrimaryMode().getCode()));
        store.setAlarmI1(String.format(
                Locale.ENGLISH,
                "%c",
                (char) model.getSecondaryMode().getCode()));
        store.setAlarmBv(model.getSerial());
        store.setAlarmBsoc(model.getCode());
        // The record's month and day fields feed the time-minimum and time-maximum alarm entries;
        // no control on this screen shows them.
        store.setAlarmTMin(model.getMonth());
        store.setAlarmTMax(model.getDay());

        HubUtils.enableButton(this, sendButton);
    }

    @Override
    protected void onDeviceMoved() {
        IoPoint hubIn1 = findIoPoint(IoPoint.Direction.Input, 0, session.getSessionHub().getTracker().getSatellites());
        IoPoint hubIn2 = findIoPoint(IoPoint.Direction.Input, 1, session.getSessionHub().getTracker().getSatellites());
        StatusRecord model = session.getSessionHub().getRelay().getState();

        // The text is made visible first and is hidden again only in the fallback branch.
        in1Text.setVisibility(View.VISIBLE);
        if (model.getPrimaryMode() == StatusRecord.IoaMode.IOA_RisingFront_Off ||
                model.getPrimaryMode() == StatusRecord.IoaMode.IOA_RisingFront_On) {
            in1Text.setText(String.format("%s: %s",
                    hubIn1.getLabel(),
                    hubIn1.getMinimum()));
        } else if (model.getPrimaryMode() == StatusRecord.IoaMode.IOA_FallingFront_Off ||
                model.getPrimaryMode() == StatusRecord.IoaMode.IOA_FallingFront_On) {
            in1Text.setText(String.format("%s: %s",
                    hubIn1.getLabel(),
                    hubIn1.getDescription()));
        } else {
            in1Text.setVisibility(View.INVISIBLE);
        }

        in2Text.setVisibility(View.VISIBLE);
        if (model.getSecondaryMode() == StatusRecord.IoaMode.IOA_RisingFront_Off ||
                model.getSecondaryMode() == StatusRecord.IoaMode.IOA_RisingFront_On) {
            in2Text.setText(String.format("%s: %s",
                    hubIn2.getLabel(),
                    hubIn2.getMinimum()));
        } else if (model.getSecondaryMode() == StatusRecord.IoaMode.IOA_FallingFront_Off ||
                model.getSecondaryMode() == StatusRecord.IoaMode.IOA_FallingFront_On) {
            in2Text.setText(String.format("%s: %s",
                    hubIn2.getLabel(),
                    hubIn2.getDescription()));
        } else {
            in2Text.setVisibility(View.INVISIBLE);
        }
    }

    public void onClickOpenPhoneList(View view) {
        // Opens the phone list screen with INTENT_PHONE_LIST set to 1; the button that calls this
        // is enabled only while connected.
        Intent i = new Intent(this, HubPhoneListActivity.class);
        i.putExtra("INTENT_PHONE_LIST", 1);
        startActivity(i);
    }

    /**
     * Applies the form in two stages: the first edits and sends the relay's StatusRecord, and the
     * second, only when offline, writes the same choices into the store. The second stage sits
     * after the try block, so it still runs when the first ends in ChannelException or
     * NoNumberException.
     */
    public void onClickSendNotifyConfig(View view) {
        // region devices
        try {
            // The record is edited in place before pulse, so the relay sends what the controls
            // show.
            StatusRecord model = session.getSessionHub().getRelay().getState();
            model.setActive(alarmCheck.isChecked());
            // A checked power box always becomes EA_RisingFront, even if the device had reported
            // another non-off mode.
            model.setEaMode(powerCheck.isChecked() ? StatusRecord.EaMode.EA_RisingFront : StatusRecord.EaMode.EA_Off);

            // A hidden box means the input has no edge mode, so it is sent as IOA_Off.
            if (in1Check.getVisibility() == View.INVISIBLE) {
                model.setPrimaryMode(StatusRecord.IoaMode.IOA_Off);
            } else if (in1Check.isChecked()) {
                // Checked keeps the edge direction and selects its _On variant. All-edges modes
                // collapse to IOA_Off, and IOA_Off itself matches no case and stays as it is.
                switch (model.getPrimaryMode()) {
                    case IOA_RisingFront_Off:
                    case IOA_RisingFront_On:
                        model.setPrimaryMode(StatusRecord.IoaMode.IOA_RisingFront_On);
                        break;
                    case IOA_FallingFront_Off:
                    case IOA_FallingFront_On:
                        model.setPrimaryMode(StatusRecord.IoaMode.IOA_FallingFront_On);
                        break;
                    case IOA_AllFront_On:
                    case IOA_AllFront_Off:
                        model.setPrimaryMode(StatusRecord.IoaMode.IOA_Off);
                }
            } else {
                // Unchecked keeps the edge direction and selects its _Off variant, with the same
                // handling of all-edges modes and IOA_Off.
                switch (model.getPrimaryMode()) {
                    case IOA_RisingFront_Off:
                    case IOA_RisingFront_On:
                        model.setPrimaryMode(StatusRecord.IoaMode.IOA_RisingFront_Off);
                        break;
                    case IOA_FallingFront_Off:
                    case IOA_FallingFront_On:
                        model.setPrimaryMode(StatusRecord.IoaMode.IOA_FallingFront_Off);
                        break;
                    case IOA_AllFront_On:
                    case IOA_AllFront_Off:
                        model.setPrimaryMode(StatusRecord.IoaMode.IOA_Off);
                }
            }

            // Input 2 follows the same mapping on the secondary mode.
            if (in2Check.getVisibility() == View.INVISIBLE) {
                model.setSecondaryMode(StatusRecord.IoaMode.IOA_Off);
            } else if (in2Check.isChecked()) {
                switch (model.getSecondaryMode()) {
                    case IOA_RisingFront_Off:
                    case IOA_RisingFront_On:
                        model.setSecondaryMode(StatusRecord.IoaMode.IOA_RisingFront_On);
                        break;
                    case IOA_FallingFront_Off:
                    case IOA_FallingFront_On:
                        model.setSecondaryMode(StatusRecord.IoaMode.IOA_FallingFront_On);
                        break;
                    case IOA_AllFront_Off:
                    case IOA_AllFront_On:
                        model.setSecondaryMode(StatusRecord.IoaMode.IOA_Off);
                }
            } else {
                switch (model.getSecondaryMode()) {
                    case IOA_RisingFront_Off:
                    case IOA_RisingFront_On:
                        model.setSecondaryMode(StatusRecord.IoaMode.IOA_RisingFront_Off);
                        break;
                    case IOA_FallingFront_Off:
                    case IOA_FallingFront_On:
                        model.setSecondaryMode(StatusRecord.IoaMode.IOA_FallingFront_Off);
                        break;
                    case IOA_AllFront_Off:
                    case IOA_AllFront_On:
                        model.setSecondaryMode(StatusRecord.IoaMode.IOA_Off);

                }
            }

            // The first four characters of the selected item are read as volts and scaled to
            // tenths. An item starting "12.0" gives 120, or 620 when the box is unchecked, which
            // matches the encoding onDeviceReset decodes.
            int serial = (int) (Float.parseFloat(vbattSpinner.getSelectedItem().toString().substring(0, 4)) * 10.0f);
            model.setSerial(vbattCheck.isChecked() ? serial : serial + 500);

            // The first two characters are read as the percentage: an item starting "30" gives 30,
            // or 530 when unchecked.
            int code = Integer.parseInt(socBattSpinner.getSelectedItem().toString().substring(0, 2));
            model.setCode(socBattCheck.isChecked() ? code : code + 500);

            // Pulse runs whether or not the screen is connected; the sent toast and activation
            // follow only when connected.
            session.getSessionHub().getRelay().pulse();

            if (connected) {
                String msg = app.getStrings().getStringForCulture("msg_command_sent", session.getLocalizations().getCulture());
                HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
                // A failure in activate is only logged, after the sent toast has already been
                // shown.
                try {
                    session.getSessionHub().getRelay().activate();
                } catch (Exception requestError) {
                    Log.e(HubMenuNotifyActivity.class.getSimpleName(), requestError.getMessage(), requestError);
                }
            }
        } catch (ChannelException swallowed) {
            Log.e(HubMenuNotifyActivity.class.getSimpleName(), swallowed.getMessage(), swallowed);
        } catch (NoNumberException swallowed) {
            // No SMS number configured yet: ask the user for one
            String title = session.getLocalizations().getString("dialog_input_sms");
            // This fixed string is only passed to the dialog; the store receives what the user
            // types.
            String msg = "+393335555555";
            String pos = app.getStrings().getStringForCulture("save", session.getLocalizations().getCulture());
            String neg = app.getStrings().getStringForCulture("cancel", session.getLocalizations().getCulture());
            HubUtils.showHintInputDialog(title, msg, this, pos, neg,
                    new EditTextDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text is trimmed and saved as the hub SMS number only when
                            // it is not empty; errors while reading it are logged without the
                            // stack trace.
                            try {
                                String tmp = getEditText().getText().toString().trim();
                                if (tmp.length() > 0) {
                                    HubDataController store = session.getStore();
                                    store.setHubSmsNum(tmp);
                                }
                            } catch (Exception swallowed) {
                                Log.e(HubMenuNotifyActivity.class.getSimpleName(), swallowed.getMessage());
                            }
                        }
                    });
        }
        // endregion

        // region saved preferences
        if (!connected) {
            // Only the offline path writes the store here; when connected, onDeviceReset copies
            // the device's state into the store instead.
            HubDataController store = session.getStore();

            store.setAlarmStat(alarmCheck.isChecked());
            store.setAlarmEng(powerCheck.isChecked());
            // The case of the stored letter records the checkbox: upper case for checked, lower
            // case for unchecked, for rising R/r and falling F/f. Other stored values, such as t
            // or 0, are left as they are.
            if (in1Check.getVisibility() != View.INVISIBLE) {
                String tmp = store.getAlarmI0();
                if (tmp.equals("R") && !in1Check.isChecked()) {
                    store.setAlarmI0("r");
                } else if (tmp.equals("r") && in1Check.isChecked()) {
                    store.setAlarmI0("R");
                } else if (tmp.equals("F") && !in1Check.isChecked()) {
                    store.setAlarmI0("f");
                } else if (tmp.equals("f") && in1Check.isChecked()) {
                    store.setAlarmI0("F");
                }
            }
            // Same case toggle, applied to input 2.
            if (in2Check.getVisibility() != View.INVISIBLE) {
                String tmp = store.getAlarmI1();
                if (tmp.equals("R") && !in2Check.isChecked()) {
                    store.setAlarmI1("r");
                } else if (tmp.equals("r") && in2Check.isChecked()) {
                    store.setAlarmI1("R");
                } else if (tmp.equals("F") && !in2Check.isChecked()) {
                    store.setAlarmI1("f");
                } else if (tmp.equals("f") && in2Check.isChecked()) {
                    store.setAlarmI1("F");
                }
            }

            // Same encoding as the relay path, stored as a decimal string: 120 when checked, 620
            // when unchecked.
            int serial = (int) (Float.parseFloat(vbattSpinner.getSelectedItem().toString().substring(0, 4)) * 10);
            serial = vbattCheck.isChecked() ? serial : serial + 500;
            store.setAlarmBv(String.format(Locale.ENGLISH, "%d", serial));

            // Unchecked values get 500 added and are stored as is; checked values are stored with
            // a leading zero, so 30 becomes "030".
            int code = Integer.parseInt(socBattSpinner.getSelectedItem().toString().substring(0, 2));
            if (!socBattCheck.isChecked()) {
                code += 500;
                store.setAlarmBsoc(String.format(Locale.ENGLISH, "%d", code));
            } else {
                store.setAlarmBsoc(String.format(Locale.ENGLISH, "0%d", code));
            }
        }
        // endregion
    }

    /**
     * Binds the views and localized texts, reads the shared session, and seeds connected from its
     * auto-reconnect flag; onResume or the device callbacks fill the form later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // region setup
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_notify);

        app = (AppContext) AppContext.getControllerProvider().getController();
        session = app.getHubController();
        connected = session.isAutoReconnect();

        // The drawer is locked closed so it cannot be swiped open; onMenuClick opens it in code.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_notify_drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigationView = findViewById(R.id.menu_notify_nav_view);
        // Navigation item handling is passed to the session, which receives this activity and the
        // drawer.
        navigationView.setNavigationItemSelectedListener(session.initDrawerMenu(this, drawer));

        final TextView menuTitle = findViewById(R.id.menu_notify_title_txt);
        final TextView cfgTitle = findViewById(R.id.menu_notify_config_title_txt);
        final TextView alarmLabel = findViewById(R.id.menu_notify_config_alarm_txt);
        final TextView powerLabel = findViewById(R.id.menu_notify_config_power_txt);
        final TextView vbattLabel = findViewById(R.id.menu_notify_config_vbatt_txt);
        final TextView socbattLabel = findViewById(R.id.menu_notify_config_socbatt_txt);
        final TextView notifyTitle = findViewById(R.id.menu_notify_phonelist_title_txt);
        final TextView notifyLabel = findViewById(R.id.menu_notify_phonelist_txt);

        in1Text = findViewById(R.id.menu_notify_config_in1_txt);
        in2Text = findViewById(R.id.menu_notify_config_in2_txt);

        alarmCheck = findViewById(R.id.menu_notify_config_alarm_chk);
        powerCheck = findViewById(R.id.menu_notify_config_power_chk);
        vbattSpinner = findViewById(R.id.menu_notify_config_vbatt_spin);
        vbattCheck = findViewById(R.id.menu_notify_config_vbatt_chk);
        in1Check = findViewById(R.id.menu_notify_config_in1_chk);
        in2Check = findViewById(R.id.menu_notify_config_in2_chk);
        socBattSpinner = findViewById(R.id.menu_notify_config_socbatt_spin);
        socBattCheck = findViewById(R.id.menu_notify_config_socbatt_chk);
        sendButton = findViewById(R.id.menu_notify_send_btn);
        phoneListButton = findViewById(R.id.menu_notify_phonelist_list_btn);

        menuTitle.setText(session.getLocalizations().getString("txt_view_alarms_title"));
        cfgTitle.setText(session.getLocalizations().getString("lbl_cfg_alarm_title"));
        alarmLabel.setText(session.getLocalizations().getString("lbl_cfg_alarm_global"));
        powerLabel.setText(session.getLocalizations().getString("lbl_cfg_alarm_engine"));
        vbattLabel.setText(session.getLocalizations().getString("lbl_cfg_alarm_vbatt"));
        socbattLabel.setText(session.getLocalizations().getString("lbl_cfg_alarm_socbatt"));
        notifyTitle.setText(session.getLocalizations().getString("lbl_cfg_notify_phonenumbers_title"));
        notifyLabel.setText(session.getLocalizations().getString("lbl_cfg_notify_authphones"));
        sendButton.setText(app.getStrings().getStringForCulture("send", session.getLocalizations().getCulture()));
        phoneListButton.setText(app.getStrings().getStringForCulture("edit", session.getLocalizations().getCulture()));

        phoneList = new ArrayList<>();

        // Both spinners take their items from resource arrays. The index helpers and the send
        // path's substring parsing depend on the order and text format of those items.
        ArrayAdapter<CharSequence> vbattAdapter =
                ArrayAdapter.createFromResource(this, R.array.menu_alarm_vbatt_array, R.layout.vbatt_spinner_item);
        vbattAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vbattSpinner.setAdapter(vbattAdapter);
        vbattSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> socbattAdapter =
                ArrayAdapter.createFromResource(this, R.array.menu_alarm_socbatt_array, R.layout.socbatt_spinner_item);
        socbattAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        socBattSpinner.setAdapter(socbattAdapter);
        socBattSpinner.setOnItemSelectedListener(this);

        // Phone list editing is offered only while connected.
        if (connected) {
            HubUtils.enableButton(this, phoneListButton);
        } else {
            HubUtils.disableButton(this, phoneListButton);
        }
        // endregion
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Opens the locked drawer and sets every item title from the current localizations each time,
     * so a language change shows the next time the menu opens.
     */
    public void onMenuClick(View view) {
        // Open the menu drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_notify_drawer_layout);
        drawer.openDrawer(GravityCompat.START);

        // Set menu item names
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_notify_nav_view);
        Menu menu = navigationView.getMenu();
        LocalizedStringParser ls = session.getLocalizations();
        menu.findItem(R.id.nav_hub_close).setTitle(ls.getString("menu_main"));
        menu.findItem(R.id.nav_hub_list).setTitle(ls.getString("menu_hub_list"));
        menu.findItem(R.id.nav_hub_sms).setTitle(ls.getString("menu_sms_config"));
        menu.findItem(R.id.nav_hub_aux).setTitle(ls.getString("menu_io_config"));
        menu.findItem(R.id.nav_hub_notify).setTitle(ls.getString("menu_alarms"));
        menu.findItem(R.id.nav_hub_langs).setTitle(ls.getString("menu_lang"));
        menu.findItem(R.id.nav_hub_info).setTitle(ls.getString("menu_info"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        session.setActivity(this);
        session.setStateListener(satellitePoster);
        session.setHubListener(devicePoster);

        if (connected) {
            try {
                session.getSessionHub().getRelay().activate();
                // Send stays disabled until onDeviceReset delivers the relay state.
                HubUtils.disableButton(this, sendButton);

                // Inputs 0 and 1 are tracked so that onDeviceMoved can find them with findIoPoint.
                session.getSessionHub().getTracker().track(IoPoint.Direction.Input, 0);
                session.getSessionHub().getTracker().track(IoPoint.Direction.Input, 1);
                session.getSessionHub().getTracker().setDirection(IoPoint.Direction.Input, 0);
                session.getSessionHub().getTracker().setDirection(IoPoint.Direction.Input, 1);

                // Reset input trigger label views and checkboxes
                in1Text.setVisibility(View.INVISIBLE);
                in2Text.setVisibility(View.INVISIBLE);

                in1Check.setVisibility(View.INVISIBLE);
                in2Check.setVisibility(View.INVISIBLE);
            } catch (ChannelException swallowed) {
                Log.e(HubMenuNotifyActivity.class.getSimpleName(), swallowed.getMessage(), swallowed);
            } catch (Exception swallowed) {
            }
        } else {
            // Offline, the store's values go both to the controls and to the record, so a later
            // send starts from them.
            StatusRecord status = session.getSessionHub().getRelay().getState();
            HubDataController data = session.getStore();

            alarmCheck.setChecked(data.isAlarmStatus());
            status.setActive(alarmCheck.isChecked());
            powerCheck.setChecked(data.isAlarmEng());
            status.setEaMode(powerCheck.isChecked() ? StatusRecord.EaMode.EA_RisingFront : StatusRecord.EaMode.EA_Off);

            // Null, t, T or 0 hide input 1 and set IOA_Off. r and R select rising, f and F select
            // falling, with upper case meaning checked. Any other letter leaves the box visible
            // with its checked state and the record's mode unchanged.
            String i0stat = data.getAlarmI0();
            if (i0stat == null ||
                    i0stat.equals("t") ||
                    i0stat.equals("T") ||
                    i0stat.equals("0")) {
                in1Check.setVisibility(View.INVISIBLE);
                in1Text.setVisibility(View.INVISIBLE);
                status.setPrimaryMode(StatusRecord.IoaMode.IOA_Off);
            } else {
                in1Check.setVisibility(View.VISIBLE);
                in1Text.setVisibility(View.VISIBLE);
                if (i0stat.equals("r")) {
                    in1Check.setChecked(false);
                    status.setPrimaryMode(StatusRecord.IoaMode.IOA_RisingFront_Off);
                } else if (i0stat.equals("R")) {
                    in1Check.setChecked(true);
                    status.setPrimaryMode(StatusRecord.IoaMode.IOA_RisingFront_On);
                } else if (i0stat.equals("f")) {
                    in1Check.setChecked(false);
                    status.setPrimaryMode(StatusRecord.IoaMode.IOA_FallingFront_Off);
                } else if (i0stat.equals("F")) {
                    in1Check.setChecked(true);
                    status.setPrimaryMode(StatusRecord.IoaMode.IOA_FallingFront_On);
                }
            }
            // The label falls back to the localized default when the store has no name for input
            // 0.
            String in1label = data.getIoName(0, IoPoint.Direction.Input.getCode());
            if (in1label == null) {
                in1label = session.getLocalizations().getString("lbl_cfg_io_in1");
            }
            // The value is the stored high name for rising modes and the low name for falling
            // ones, or else empty, so an unmatched input shows as "label: ".
            String valin1 = null;
            if (i0stat != null) {
                if (i0stat.equals("r") || i0stat.equals("R")) {
                    valin1 = data.getHighName(0, IoPoint.Direction.Input.getCode());
                } else if (i0stat.equals("f") || i0stat.equals("F")) {
                    valin1 = data.getLowName(0, IoPoint.Direction.Input.getCode());
                }
            }
            if (valin1 == null) {
                valin1 = "";
            }
            in1Text.setText(String.format("%s: %s", in1label, valin1));

            // Input 2 follows the same letter rules as input 1.
            String i1stat = data.getAlarmI1();
            if (i1stat == null ||
                    i1stat.equals("t") ||
                    i1stat.equals("T") ||
                    i1stat.equals("0")) {
                in2Check.setVisibility(View.INVISIBLE);
                in2Text.setVisibility(View.INVISIBLE);
            } else {
                in2Check.setVisibility(View.VISIBLE);
                in2Text.setVisibility(View.VISIBLE);
                if (i1stat.equals("r")) {
                    in2Check.setChecked(false);
                    status.setSecondaryMode(StatusRecord.IoaMode.IOA_RisingFront_Off);
                } else if (i1stat.equals("R")) {
                    in2Check.setChecked(true);
                    status.setSecondaryMode(StatusRecord.IoaMode.IOA_RisingFront_On);
                } else if (i1stat.equals("f")) {
                    in2Check.setChecked(false);
                    status.setSecondaryMode(StatusRecord.IoaMode.IOA_FallingFront_Off);
                } else if (i1stat.equals("F")) {
                    in2Check.setChecked(true);
                    status.setSecondaryMode(StatusRecord.IoaMode.IOA_FallingFront_On);
                }
            }
            String in2label = data.getIoName(1, IoPoint.Direction.Input.getCode());
            if (in2label == null) {
                in2label = session.getLocalizations().getString("lbl_cfg_io_in2");
            }
            String valin2 = null;
            if (i1stat != null) {
                if (i1stat.equals("r") || i1stat.equals("R")) {
                    valin2 = data.getHighName(1, IoPoint.Direction.Input.getCode());
                } else if (i1stat.equals("f") || i1stat.equals("F")) {
                    valin2 = data.getLowName(1, IoPoint.Direction.Input.getCode());
                }
            }
            if (valin2 == null) {
                valin2 = "";
            }
            in2Text.setText(String.format("%s: %s", in2label, valin2));

            // Null or "000" disables the voltage control at default position 19. Otherwise the raw
            // value, including any 500 offset, goes to the record before decoding: "615" sets
            // serial 615 and selects position 15 with the box unchecked.
            String serialStr = data.getAlarmBv();
            if (serialStr == null || serialStr.equals("000")) {
                vbattSpinner.setEnabled(false);
                vbattCheck.setChecked(false);
                vbattSpinner.setSelection(vbattIndex(119f), true);
            } else {
                // Enabled first, then disabled again if the value carries the 500 offset.
                vbattSpinner.setEnabled(true);
                float vbatt = Float.parseFloat(serialStr);
                status.setSerial((int) vbatt);
                if (vbatt > 500.0) {
                    vbattSpinner.setEnabled(false);
                    vbattCheck.setChecked(false);
                    vbatt -= 500.0;
                } else {
                    vbattCheck.setChecked(true);
                }
                vbattSpinner.setSelection(vbattIndex(vbatt), true);
            }

            // Defaults to 20 percent, position 1, when no state-of-charge value is stored. A
            // stored "540" sets code 540 on the record and selects 40, position 3, unchecked.
            int socbattField = 20;
            String hexField = data.getAlarmBsoc();
            if (hexField == null || hexField.equals("000")) {
                socBattSpinner.setEnabled(false);
                socBattCheck.setChecked(false);
            } else {
                socBattSpinner.setEnabled(true);
                int socbatt = Integer.parseInt(hexField);
                status.setCode(socbatt);
                if (socbatt > 500) {
                    socBattSpinner.setEnabled(false);
                    socBattCheck.setChecked(false);
                    socbatt -= 500;
                } else {
                    socBattCheck.setChecked(true);
                }
                socbattField = socbatt;
            }
            socBattSpinner.setSelection(socBattIndex(socbattField), true);
        }
    }

    /**
     * The checkbox handlers keep each spinner enabled only while its checkbox is checked, matching
     * the state set when the form is loaded.
     */
    public void onSwitchSoCBattChanged(View view) {
        socBattSpinner.setEnabled(socBattCheck.isChecked());
    }

    public void onSwitchVBattChanged(View view) {
        vbattSpinner.setEnabled(vbattCheck.isChecked());
    }
}
