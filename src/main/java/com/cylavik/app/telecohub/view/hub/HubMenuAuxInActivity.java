/*
 * Edits one auxiliary input point, namely its name, its two status texts and icons and which edge
 * raises an alarm, and sends these to the hub. onCreate picks the Input point whose index came in
 * INTENT_AUX_INDEX, sets up the views and calls reloadAux, which disables the send button, tracks
 * that point and activates the relay. onDeviceMoved fills the editors from the point and enables
 * the button, and onDeviceReset sets the alarm boxes from the relay's StatusRecord and stores its
 * mode. Icon choices go through HubMenuAuxIconsActivity with request code 100 and come back in
 * onActivityResult. onClickSendAuxIn writes the fields through the tracker, adjusts the primary or
 * secondary mode, pulses the relay and reloads.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.bootloader.HubDataController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.lannevex.PopupMessage;
import app.lannevex.StatusRecord;
import device.peripherals.IoPoint;
import messaging.ChannelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HubMenuAuxInActivity extends BaseActivity {

    /**
     * Read from the intent in onCreate and used only to find aux; later code uses aux.getIndex()
     * instead.
     */
    private int auxIndex;

    private Button sendButton;
    private EditText nameEdit;

    private EditText lowStatusEdit;
    private EditText highStatusEdit;

    private ImageView lowStatusImage;
    private ImageView highStatusImage;

    private CheckBox lowAlarmCheck;
    private CheckBox highAlarmCheck;

    /**
     * The Input point this screen edits; icon picks change it directly through setRawValue and
     * setCode, and sending reads those values back from it.
     */
    private IoPoint aux;
    /**
     * Decides in onClickSendAuxIn whether to send or to show the error dialog.
     */
    private boolean connected;

    private AppContext app;
    private HubController hubController;

    /**
     * Returns the first point with a matching direction and index, or null when there is none.
     */
    private IoPoint findAux(IoPoint.Direction type, int idx, List<IoPoint> ioPoints) {

        for (IoPoint item : ioPoints) {
            if (item.getDirection() == type && item.getIndex() == idx) {
                return item;
            }
        }

        return null;
    }

    /**
     * Disables the send button before requesting the point's data; the button stays disabled until
     * onDeviceMoved or onSatelliteRemoved enables it again. A failure is only logged, which leaves
     * the button disabled.
     */
    private void reloadAux() {

        try {

            HubUtils.disableButton(this, sendButton);

            hubController.getSessionHub().getTracker().track(aux.getDirection(), aux.getIndex());
            hubController.getSessionHub().getRelay().activate();
        } catch (ChannelException e) {
            // A ChannelException is logged with its own message, and any other exception with a
            // fixed text.
            Log.e("HubMenuAuxInActivity", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("HubMenuAuxInActivity", "Reload of point data failed", e);
        }
    }

    @Override
    protected void onSatelliteList(List<String> infoList) {

        // An entry list of "a" and "b" gives "a\nb\n" as the dialog body.
        String info = "";
        for (String item : infoList) {

            info += item + "\n";
        }

        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hubController
                        .getLocalizations().getCulture()), info,
                app.getStrings().getStringForCulture("close", hubController
                        .getLocalizations().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {

        // The flag drops and auto-reconnect stops before the modules are reset and enabled again.
        connected = false;
        hubController.setAutoReconnect(false);
        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", hubController
                .getLocalizations().getCulture()), this, Toast.LENGTH_LONG);

        hubController.resetModules();
        hubController.setModulesEnabled(true);

        // Only the send button is disabled; the editors and check boxes stay usable.
        HubUtils.disableButton(this, sendButton);
    }

    @Override
    protected void onSatelliteReady() {

        hubController.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {

        // This callback marks the hub connected and turns auto-reconnect back on, then allows
        // sending again.
        connected = true;
        hubController.setAutoReconnect(true);

        HubUtils.showToast(hubController.getDiscoveredDevice().getName() +
                        app.getStrings().getStringForCulture("msg_device_connected",
                                hubController.getLocalizations().getCulture()),
                this, Toast.LENGTH_LONG);

        // Enables sending even while reloadAux may not yet have filled the fields.
        HubUtils.enableButton(this, sendButton);
    }

    @Override
    protected void onSatelliteSaved() {

        connected = false;
        hubController.setAutoReconnect(false);

        String msg = app.getStrings().getStringForCulture("msg_device_disconnected",
                hubController.getLocalizations().getCulture());

        // Only a leading ": " is removed, so the toast starts with the message text.
        if (msg.startsWith(": ")) {

            msg = msg.substring(2);
        }

        HubUtils.showToast(msg, this, Toast.LENGTH_LONG);

        HubUtils.disableButton(this, sendButton);
    }

    @Override
    protected void onInfoReceived(PopupMessage msg) {

        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title",
                        hubController.getLocalizations().getCulture()), msg.getMessage(),
                msg.getDuration(), this);
    }

    @Override
    protected void onDeviceReset() {

        // Reads the primary mode for index 0 and the secondary mode for any other index.
        StatusRecord record = hubController.getSessionHub().getRelay().getState();
        StatusRecord.IoaMode mode;
        if (aux.getIndex() == 0) {

            mode = record.getPrimaryMode();
        } else {

            mode = record.getSecondaryMode();
        }

        // Falling-front modes check only the low box and rising-front modes only the high box,
        // whatever their On or Off suffix; IOA_Off, both AllFront modes and any other mode clear
        // both boxes. For example, IOA_RisingFront_On leaves the low box unchecked and the high
        // box checked.
        switch (mode) {
            case IOA_Off: {

                lowAlarmCheck.setChecked(false);
                highAlarmCheck.setChecked(false);
                break;
            }
            case IOA_AllFront_Off: {

                lowAlarmCheck.setChecked(false);
                highAlarmCheck.setChecked(false);
                break;
            }
            case IOA_AllFront_On: {

                lowAlarmCheck.setChecked(false);
                highAlarmCheck.setChecked(false);
                break;
            }
            case IOA_FallingFront_Off: {

                lowAlarmCheck.setChecked(true);
                highAlarmCheck.setChecked(false);
                break;
            }
            case IOA_FallingFront_On: {

                lowAlarmCheck.setChecked(true);
                highAlarmCheck.setChecked(false);
                break;
            }
            case IOA_RisingFront_Off: {

                lowAlarmCheck.setChecked(false);
                highAlarmCheck.setChecked(true);
                break;
            }
            case IOA_RisingFront_On: {

                lowAlarmCheck.setChecked(false);
                highAlarmCheck.setChecked(true);
                break;
            }
            default: {

                lowAlarmCheck.setChecked(false);
                highAlarmCheck.setChecked(false);
                break;
            }
        }

        // The mode is stored again, in the slot for index 0 or 1, from the same StatusRecord the
        // boxes were set from.
        HubDataController hubStore = hubController.getStore();
        if (aux.getIndex() == 0) {

            // getCode() is cast to char and formatted with %c, so the stored string is that single
            // character and not its decimal digits.
            char modeChar = (char) record.getPrimaryMode().getCode();
            hubStore.setAlarmI0(String.format(Locale.ENGLISH, "%c", modeChar));
        } else {

            char modeChar = (char) record.getSecondaryMode().getCode();
            hubStore.setAlarmI1(String.format(Locale.ENGLISH, "%c", modeChar));
        }
    }

    @Override
    protected void onDeviceMoved() {

        // Only a non-null point fills the editors; the label goes to the name field,
        // getDescription to the low status text and getMinimum to the high status text.
        if (aux != null) {

            nameEdit.setText(aux.getLabel());

            lowStatusEdit.setText(aux.getDescription());
            highStatusEdit.setText(aux.getMinimum());

            // The low image is looked up by the drawable name returned by getValue and the high
            // image by getDisplayValue; Resources.getIdentifier returns 0 when no drawable has
            // that name.
            int lowResReference = getResources().getIdentifier(aux.getValue(),
                    "drawable", getPackageName());
            lowStatusImage.setImageResource(lowResReference);

            int highResReference = getResources().getIdentifier(aux.getDisplayValue(),
                    "drawable", getPackageName());
            highStatusImage.setImageResource(highResReference);

            // Enables the button that reloadAux disabled, now that the fields hold the point's
            // data.
            HubUtils.enableButton(this, sendButton);
        } else {

            // Without a point the editors keep their current contents and the button keeps its
            // current state.
            Log.w("HubMenuAuxInActivity", "AUX is null!!!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both image pickers use request code 100, so the returned low/high flag, not the request
        // code, decides which side changes. A low pick such as "05" goes to setRawValue and the
        // low image, and a high pick goes to setCode and the high image.
        if (requestCode == 100 && resultCode == RESULT_OK) {

            // A missing flag counts as low, matching the default in HubMenuAuxIconsActivity.
            boolean isLow = data.getBooleanExtra("INTENT_AUX_IS_LOW", true);
            String result = data.getStringExtra("INTENT_AUX_ICON_SELECTED");

            int resReference;
            if (isLow) {

                aux.setRawValue(result);
                resReference = getResources().getIdentifier(aux.getValue(),
                        "drawable", getPackageName());
                lowStatusImage.setImageResource(resReference);
            } else {

                aux.setCode(result);
                resReference = getResources().getIdentifier(aux.getDisplayValue(),
                        "drawable", getPackageName());
                highStatusImage.setImageResource(resReference);
            }
        }
    }

    // Keeps the two alarm check boxes from being checked at the same time.
    public void onClickCheckBox(View view) {

        // Checking one box clears the other, while unchecking a box never changes the other one.
        CheckBox checkBox = (CheckBox) view;
        // The low box is recognised by its tag "500"; any other tag is taken as the high box.
        boolean isLow = checkBox.getTag().toString().equals("500");

        boolean isChecked = checkBox.isChecked();
        if (isLow) {

            if (isChecked && highAlarmCheck.isChecked()) {

                highAlarmCheck.setChecked(false);
            }
        } else if (isChecked && lowAlarmCheck.isChecked()) {

            lowAlarmCheck.setChecked(false);
        }
    }

    /**
     * The high picker is seeded with aux.getCode() and the low picker with aux.getRawValue(), the
     * same values that onActivityResult writes back for each side.
     */
    public void onClickOpenInHighImage(View view) {

        Intent intent = new Intent(this, HubMenuAuxIconsActivity.class);
        intent.putExtra("INTENT_AUX_TYPE", aux.getDirection().getCode());
        intent.putExtra("INTENT_AUX_INDEX", aux.getIndex());
        intent.putExtra("INTENT_AUX_IS_LOW", false);
        intent.putExtra("INTENT_AUX_ICON_SELECTED", aux.getCode());

        startActivityForResult(intent, 100);
    }

    public void onClickOpenInLowImage(View view) {

        Intent intent = new Intent(this, HubMenuAuxIconsActivity.class);
        intent.putExtra("INTENT_AUX_TYPE", aux.getDirection().getCode());
        intent.putExtra("INTENT_AUX_INDEX", aux.getIndex());
        intent.putExtra("INTENT_AUX_IS_LOW", true);
        intent.putExtra("INTENT_AUX_ICON_SELECTED", aux.getRawValue());

        startActivityForResult(intent, 100);
    }

    public void onClickSendAuxIn(View view) {

        if (connected) {

            try {

                // The tracker gets seven fields in a fixed order: name, low status text, high
                // status text, two empty strings, the low icon value from getRawValue and the high
                // icon value from getCode, together with the point's direction and index.
                List<String> fields = new ArrayList<>();
                fields.add(nameEdit.getText().toString());
                fields.add(lowStatusEdit.getText().toString());
                fields.add(highStatusEdit.getText().toString());

                fields.add("");
                fields.add("");

                fields.add(aux.getRawValue());
                fields.add(aux.getCode());

                hubController.getSessionHub().getTracker().trackAll(fields,
                        aux.getDirection(), aux.getIndex());

                // The primary mode changes for index 0 and the secondary mode otherwise; the
                // change is made on the StatusRecord from getState before pulse is called.
                StatusRecord status = hubController.getSessionHub().getRelay().getState();
                // With the low box checked, any of the five listed non-falling modes becomes
                // IOA_FallingFront_Off, while a falling-front mode or any unlisted mode is kept,
                // so an existing On suffix survives. For example, a primary IOA_RisingFront_On
                // becomes IOA_FallingFront_Off.
                if (lowAlarmCheck.isChecked()) {

                    if (aux.getIndex() == 0) {

                        if (status.getPrimaryMode() == StatusRecord.IoaMode.IOA_Off
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_AllFront_Off
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_AllFront_On
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_RisingFront_Off
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_RisingFront_On) {

                            status.setPrimaryMode(StatusRecord.IoaMode.IOA_FallingFront_Off);
                        }
                    } else {

                        if (status.getSecondaryMode() == StatusRecord.IoaMode.IOA_Off
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_AllFront_Off
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_AllFront_On
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_RisingFront_Off
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_RisingFront_On) {

                            status.setSecondaryMode(StatusRecord.IoaMode.IOA_FallingFront_Off);
                        }
                    }
                } else if (highAlarmCheck.isChecked()) {

                    // The high box mirrors this: Off, either AllFront mode or either FallingFront
                    // mode becomes IOA_RisingFront_Off, and a rising-front mode is kept. The low
                    // box is tested first, and onClickCheckBox keeps taps from checking both
                    // boxes.
                    if (aux.getIndex() == 0) {

                        if (status.getPrimaryMode() == StatusRecord.IoaMode.IOA_Off
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_AllFront_Off
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_AllFront_On
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_FallingFront_Off
                                || status.getPrimaryMode() == StatusRecord.IoaMode.IOA_FallingFront_On) {

                            status.setPrimaryMode(StatusRecord.IoaMode.IOA_RisingFront_Off);
                        }
                    } else {

                        if (status.getSecondaryMode() == StatusRecord.IoaMode.IOA_Off
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_AllFront_Off
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_AllFront_On
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_FallingFront_Off
                                || status.getSecondaryMode() == StatusRecord.IoaMode.IOA_FallingFront_On) {

                            status.setSecondaryMode(StatusRecord.IoaMode.IOA_RisingFront_Off);
                        }
                    }
                } else if (aux.getIndex() == 0) {

                    // With neither box checked the mode becomes IOA_Off, whatever it was before.
                    status.setPrimaryMode(StatusRecord.IoaMode.IOA_Off);
                } else {

                    status.setSecondaryMode(StatusRecord.IoaMode.IOA_Off);
                }

                // The status is sent after the aux fields. An exception in either step skips the
                // rest of the try block, the toast included, but the reload below still runs.
                hubController.getSessionHub().getRelay().pulse();

                // This toast is shown only when both steps were sent.
                HubUtils.showToast(app.getStrings().getStringForCulture("msg_command_sent",
                        hubController.getLocalizations().getCulture()), this,
                        Toast.LENGTH_LONG);
            } catch (ChannelException e) {
                Log.e("HubMenuAuxInActivity", e.getMessage(), e);
            } catch (Exception e) {
                Log.e("HubMenuAuxInActivity", "Sending point data failed", e);
            }

            // Runs after a successful send and after a caught failure, so the send button is
            // disabled in both cases until onDeviceMoved or onSatelliteRemoved enables it.
            reloadAux();
        } else {

            HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hubController
                            .getLocalizations().getCulture()),
                    hubController.getLocalizations().getString("err_cfg_io_send"),
                    app.getStrings().getStringForCulture("close", hubController
                            .getLocalizations().getCulture()), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_aux_in);

        app = (AppContext) AppContext.getControllerProvider().getController();
        hubController = app.getHubController();

        // The starting value comes from isAutoReconnect. The connection callbacks overwrite it
        // later.
        connected = hubController.isAutoReconnect();

        // The index defaults to 0, and the point is always looked up with direction Input.
        auxIndex = getIntent().getIntExtra("INTENT_AUX_INDEX", 0);

        List<IoPoint> ioPoints = hubController.getSessionHub().getTracker().getSatellites();
        aux = findAux(IoPoint.Direction.Input, auxIndex, ioPoints);

        TextView title = findViewById(R.id.menu_aux_title_txt);
        TextView subTitle = findViewById(R.id.menu_aux_in_title_txt);

        TextView nameLabel = findViewById(R.id.menu_aux_in_name_txt);

        TextView openStatus = findViewById(R.id.menu_aux_in_low_lbl);
        TextView openStatusMessage = findViewById(R.id.menu_aux_in_low_status_lbl);
        TextView openStatusAlarm = findViewById(R.id.menu_aux_in_low_alarm_lbl);

        TextView closeStatus = findViewById(R.id.menu_aux_in_high_lbl);
        TextView closeStatusMessage = findViewById(R.id.menu_aux_in_high_status_lbl);
        TextView closeStatusAlarm = findViewById(R.id.menu_aux_in_high_alarm_lbl);

        ImageView openStatusImage = findViewById(R.id.menu_aux_in_low_img);
        ImageView closeStatusImage = findViewById(R.id.menu_aux_in_high_img);

        sendButton = findViewById(R.id.menu_aux_in_send_btn);

        nameEdit = findViewById(R.id.menu_aux_in_name_edt);

        lowStatusEdit = findViewById(R.id.menu_aux_in_low_status_edt);
        highStatusEdit = findViewById(R.id.menu_aux_in_high_status_edt);

        lowStatusImage = findViewById(R.id.menu_aux_in_low_status_img);
        highStatusImage = findViewById(R.id.menu_aux_in_high_status_img);

        lowAlarmCheck = findViewById(R.id.menu_aux_in_low_alarm_chk);
        highAlarmCheck = findViewById(R.id.menu_aux_in_high_alarm_chk);

        // Limits the text to 12 bytes and rejects '#'.
        InputFilter utf8LengthFilter = new InputFilter() {

            // The filter measures all of source, not only the start..end range, and it rejects an
            // insert that does not fit as a whole instead of trimming it.
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                // keep is 12, minus the bytes of the text that stays (dest without dstart..dend),
                // minus the extra bytes that multi-byte characters in source add beyond one per
                // char. getBytes() uses the default charset, which is UTF-8 on Android. The first
                // test therefore passes when the remaining bytes plus the source bytes are at most
                // 12. Example: with 10 bytes remaining, typing "é" (2 bytes, 1 char) gives keep =
                // 12 - 10 - 1 = 1, which reaches 1 char, so it is accepted and the text reaches 12
                // bytes; with 11 bytes remaining keep is 0 and the input is rejected.
                int keep = 12 - (dest.toString().getBytes().length -
                        dest.subSequence(dstart, dend).toString().getBytes().length) -
                        (source.toString().getBytes().length -
                                source.toString().length());

                if (keep >= source.toString().getBytes().length -
                        (source.toString().getBytes().length -
                                source.toString().length())) {

                    if (source.toString().contains("#")) {

                        return "";
                    }

                    return null;
                } else if (keep <= 0) {

                    // A paste longer than the free space adds nothing at all, because these
                    // branches return "".
                    return "";
                } else if (keep < source.length()) {

                    return "";
                }

                return null;
            }
        };

        // One filter instance serves all three fields; it holds no fields of its own, so each call
        // depends only on its arguments.
        nameEdit.setFilters(new InputFilter[]{utf8LengthFilter});

        lowStatusEdit.setFilters(new InputFilter[]{utf8LengthFilter});
        highStatusEdit.setFilters(new InputFilter[]{utf8LengthFilter});

        // Index 0 gets the "in1" title and the in1l/in1h drawables, and any other index gets the
        // "in2" ones.
        if (aux.getDirection() == IoPoint.Direction.Input) {

            if (aux.getIndex() == 0) {

                title.setText(hubController.getLocalizations().getString("lbl_cfg_io_in1"));

                openStatusImage.setImageResource(getResources().getIdentifier
                        ("in1l", "drawable", getPackageName()));

                closeStatusImage.setImageResource(getResources().getIdentifier
                        ("in1h", "drawable", getPackageName()));
            } else {

                title.setText(hubController.getLocalizations().getString("lbl_cfg_io_in2"));

                openStatusImage.setImageResource(getResources().getIdentifier
                        ("in2l", "drawable", getPackageName()));

                closeStatusImage.setImageResource(getResources().getIdentifier
                        ("in2h", "drawable", getPackageName()));
            }
        }

        subTitle.setText(hubController.getLocalizations().getString("lbl_cfg_io_in_subtitle"));

        nameLabel.setText(hubController.getLocalizations().getString("lbl_cfg_io_name"));

        openStatus.setText(hubController.getLocalizations().getString("lbl_cfg_io_in_closed"));
        openStatusMessage.setText(hubController.getLocalizations().getString
                ("lbl_cfg_io_in_status"));
        openStatusAlarm.setText(hubController.getLocalizations().getString
                ("lbl_cfg_io_in_alarm"));

        closeStatus.setText(hubController.getLocalizations().getString("lbl_cfg_io_in_open"));
        closeStatusMessage.setText(hubController.getLocalizations().getString
                ("lbl_cfg_io_in_status"));
        closeStatusAlarm.setText(hubController.getLocalizations().getString
                ("lbl_cfg_io_in_alarm"));

        sendButton.setText(hubController.getLocalizations().getString("send"));

        // The listeners are registered here in onCreate, not in onResume as on the overview
        // screen, which takes the controller back when the user returns there.
        hubController.setActivity(this);
        hubController.setStateListener(satellitePoster);
        hubController.setHubListener(devicePoster);

        // The starting button state follows the connected flag, but reloadAux just below disables
        // the button in every case until data has arrived.
        if (connected) {

            HubUtils.enableButton(this, sendButton);
        } else {

            HubUtils.disableButton(this, sendButton);
        }

        reloadAux();
    }
}
