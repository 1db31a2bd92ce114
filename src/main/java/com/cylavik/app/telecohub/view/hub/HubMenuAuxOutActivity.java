/*
 * Edits the name, four texts and two icons of one output point on the connected hub and sends them
 * back. onCreate finds the output point by the index passed in the intent, binds and labels the
 * views, registers with the shared hub controller and asks the tracker for that point's status.
 * onDeviceMoved then copies the point's values into the fields and images. The icon buttons open
 * an icon picker whose result, matched by request code 100, updates the point in memory, and the
 * send button packs the fields and both icon values into a list for the tracker. The connected
 * flag, set from the hub's auto-reconnect state and by the connection callbacks, decides whether
 * sending is allowed, and each status request disables the send button until the status arrives.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.lannevex.PopupMessage;
import device.peripherals.IoPoint;
import messaging.ChannelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuración de salidas (AUX OUT) de un dispositivo.
 */
public class HubMenuAuxOutActivity extends BaseActivity {

    private final static String logTag = "HubMenuAuxOutActivity";

    /**
     * Gate for onClickSendAuxOut; starts as the hub's auto-reconnect state, is set true by
     * onSatelliteRemoved and set false by onSatelliteUpdating and onSatelliteSaved.
     */
    private boolean connected;
    private AppContext app;
    private HubController hub;
    /**
     * Output point being edited; null when no point matched in onCreate, which onDeviceMoved
     * checks for. Icon picker results write into it directly, and a send reads its raw value and
     * code.
     */
    private IoPoint aux;
    /**
     * Index taken from the intent, 0 when the extra is missing; 0 selects the first output's title
     * and images, and any other value selects the second's.
     */
    private int auxIndex;
    private TextView titleTxt, outTitleTxt, outNameTxt, outLowLbl, outHighLbl;
    private TextView outLowStatusLbl, outHighStatusLbl, outLowActionLbl, outHighActionLbl;
    private ImageView lowStatusImg, highStatusImg;
    private EditText nameEdit, lowStatusEdit, highStatusEdit, lowActionEdit, highActionEdit;
    private Button sendButton;

    // region ***** ACCESS TO INSTANCE *****

    private IoPoint findAux(IoPoint.Direction type, int index, List<IoPoint> list) {
        // Linear scan that keeps the first point whose direction and index both match; it returns
        // null when none does, for example on an empty list.
        IoPoint aux = null;

        for (IoPoint point : list) {
            if (point.getDirection() == type && point.getIndex() == index) {
                aux = point;
                break;
            }
        }

        return aux;
    }

    // endregion

    // region ***** INTERNAL LOGIC *****

    private void requestAuxStatus() {
        try {
            // Stays disabled until onDeviceMoved fills the fields from the requested status and
            // enables it again, so the form can't be sent before it is refilled.
            HubUtils.disableButton(this, sendButton);
            // Only asks for the status; the answer is not returned here but arrives through
            // onDeviceMoved. A ChannelException is logged and any other exception is dropped, and
            // in both cases the button stays disabled.
            hub.getSessionHub().getTracker().track(aux.getDirection(), aux.getIndex());
        }
        catch (ChannelException ce) {
            Log.e(logTag, ce.getMessage(), ce);
        }
        catch (Exception e) {
            // Nothing to do.
        }
    }

    // endregion

    // region ***** SATELLITE/HUB CALLBACKS *****

    @Override
    protected void onSatelliteList(List<String> errors) {
        // Puts a newline after each error, so "a" and "b" give "a", newline, "b", newline; an
        // empty list shows a dialog with an empty body.
        String errorMessage = "";
        StringBuilder errorBuffer = new StringBuilder();

        for (String error : errors) {
            errorBuffer.append(error).append("\n");
        }

        errorMessage = errorBuffer.toString();
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hub.getLocalizations().getCulture()), errorMessage, app.getStrings().getStringForCulture("close", hub.getLocalizations().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {
        // Link lost: sending is refused and the button disabled, and auto-reconnect is turned off
        // before the modules are reset and re-enabled.
        connected = false;
        hub.setAutoReconnect(false);
        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", hub.getLocalizations().getCulture()), this, 1);
        hub.resetModules();
        hub.setModulesEnabled(true);
        HubUtils.disableButton(this, sendButton);
    }

    @Override
    protected void onSatelliteReady() {
        hub.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Reverses the two handlers around it: sending is allowed again and auto-reconnect is
        // turned back on. The toast appends the localized suffix straight to the device name, with
        // no separator added here.
        connected = true;
        hub.setAutoReconnect(true);
        HubUtils.showToast(hub.getDiscoveredDevice().getName() + app.getStrings().getStringForCulture("msg_device_connected", hub.getLocalizations().getCulture()), this, 1);
        HubUtils.enableButton(this, sendButton);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        hub.setAutoReconnect(false);
        String message = app.getStrings().getStringForCulture("msg_device_disconnected", hub.getLocalizations().getCulture());
        // Drops a leading ": " from the text, so ": Disconnected" becomes "Disconnected". Only the
        // leading ": " is dropped; any later one stays in the text.
        HubUtils.showToast(message.startsWith(": ") ? message.substring(2) : message, this, 1);
        HubUtils.disableButton(this, sendButton);
    }

    @Override
    protected void onInfoReceived(PopupMessage message) {
        // Shows the popup text for the duration the message carries, under a localized generic
        // title.
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", hub.getLocalizations().getCulture()), message.getMessage(), message.getDuration(), this);
    }

    @Override
    protected void onDeviceMoved() {
        // Fills the form after a status request. The five fields take, in order, label,
        // description, minimum, maximum and default value; the low image takes the drawable named
        // by getValue and the high image the one named by getDisplayValue.
        if (aux != null) {
            nameEdit.setText(aux.getLabel());
            lowStatusEdit.setText(aux.getDescription());
            highStatusEdit.setText(aux.getMinimum());
            lowActionEdit.setText(aux.getMaximum());
            highActionEdit.setText(aux.getDefaultValue());

            // getIdentifier looks up a drawable by name at run time and gives 0 when no drawable
            // has that name.
            int resourceId = getResources().getIdentifier(aux.getValue(), "drawable", getPackageName());
            lowStatusImg.setImageResource(resourceId);

            resourceId = getResources().getIdentifier(aux.getDisplayValue(), "drawable", getPackageName());
            highStatusImg.setImageResource(resourceId);

            // This is the path that re-enables sending after requestAuxStatus disabled it.
            HubUtils.enableButton(this, sendButton);
        }
        else Log.w(logTag, "AUX is null!!!");
    }

    // endregion

    // region ***** VIEW EVENTS *****

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code both icon buttons pass to startActivityForResult, so only the
        // picker's result is handled; a cancelled picker leaves the point unchanged. A missing
        // low/high flag counts as low.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            boolean isLow = data.getBooleanExtra("INTENT_AUX_IS_LOW", true);
            String code = data.getStringExtra("INTENT_AUX_ICON_SELECTED");
            int resourceId;

            // The low icon is stored as the raw value and shown through getValue, and the high
            // icon is stored as the code and shown through getDisplayValue. These are the two
            // values onClickSendAuxOut sends last.
            if (isLow) {
                aux.setRawValue(code);
                resourceId = getResources().getIdentifier(aux.getValue(), "drawable", getPackageName());
                lowStatusImg.setImageResource(resourceId);
            }
            else {
                aux.setCode(code);
                resourceId = getResources().getIdentifier(aux.getDisplayValue(), "drawable", getPackageName());
                highStatusImg.setImageResource(resourceId);
            }
        }
    }

    public void onClickOpenOutHighImage(View view) {
        // Opens the icon picker for the high (closed) side, passing the point's direction code and
        // index, with its current code as the preselected icon.
        Intent selectIconIntent = new Intent(this, HubMenuAuxIconsActivity.class);
        selectIconIntent.putExtra("INTENT_AUX_TYPE", aux.getDirection().getCode());
        selectIconIntent.putExtra("INTENT_AUX_INDEX", aux.getIndex());
        selectIconIntent.putExtra("INTENT_AUX_IS_LOW", false);
        selectIconIntent.putExtra("INTENT_AUX_ICON_SELECTED", aux.getCode());
        startActivityForResult(selectIconIntent, 100);
    }

    public void onClickOpenOutLowImage(View view) {
        // Same as the high-side picker, but flagged as low and preselecting the raw value.
        Intent selectIconIntent = new Intent(this, HubMenuAuxIconsActivity.class);
        selectIconIntent.putExtra("INTENT_AUX_TYPE", aux.getDirection().getCode());
        selectIconIntent.putExtra("INTENT_AUX_INDEX", aux.getIndex());
        selectIconIntent.putExtra("INTENT_AUX_IS_LOW", true);
        selectIconIntent.putExtra("INTENT_AUX_ICON_SELECTED", aux.getRawValue());
        startActivityForResult(selectIconIntent, 100);
    }

    public void onClickSendAuxOut(View view) {
        if (connected) {
            try {
                // The order is fixed: the name, the four texts, then the low icon (raw value) and
                // the high icon (code), seven entries in all, sent for this point's direction and
                // index. The texts arrive already limited to 12 bytes and free of '#' by the
                // filter set in onCreate.
                List<String> list = new ArrayList<>();
                list.add(nameEdit.getText().toString());
                list.add(lowStatusEdit.getText().toString());
                list.add(highStatusEdit.getText().toString());
                list.add(lowActionEdit.getText().toString());
                list.add(highActionEdit.getText().toString());
                list.add(aux.getRawValue());
                list.add(aux.getCode());
                hub.getSessionHub().getTracker().trackAll(list, aux.getDirection(), aux.getIndex());
                // Shown only when sendConfig did not throw.
                HubUtils.showToast(app.getStrings().getStringForCulture("msg_command_sent", hub.getLocalizations().getCulture()), this, 1);
        }
        catch(ChannelException ce) {
            // A ChannelException is logged and any other exception dropped; either way the
            // confirmation toast is skipped.
            Log.e(logTag, ce.getMessage(), ce);
        }
        catch(Exception e) {
            // Nothing to do.
        }

        // Runs whether or not the send worked, so the form is reloaded from the hub's answer and
        // the button stays disabled until that answer arrives.
        requestAuxStatus();
        }
        else {
            // Not connected: nothing is sent and an error dialog is shown instead.
            HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hub.getLocalizations().getCulture()), hub.getLocalizations().getString("err_cfg_io_send"), app.getStrings().getStringForCulture("close", hub.getLocalizations().getCulture()), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_aux_out);

        // region ***** VAR.INIT. *****

        app = (AppContext) AppContext.getControllerProvider().getController();
        hub = app.getHubController();
        // Starting connection state; the connection callbacks keep it up to date after this.
        connected = hub.isAutoReconnect();
        auxIndex = getIntent().getIntExtra("INTENT_AUX_INDEX", 0);

        // Searches only among output points, so an index that matches only an input gives null.
        aux = findAux(IoPoint.Direction.Output, auxIndex, hub.getSessionHub().getTracker().getSatellites());

        titleTxt = findViewById(R.id.menu_aux_title_txt);
        outTitleTxt = findViewById(R.id.menu_aux_out_title_txt);
        outNameTxt = findViewById(R.id.menu_aux_out_name_txt);
        outLowLbl = findViewById(R.id.menu_aux_out_low_lbl);
        outLowStatusLbl = findViewById(R.id.menu_aux_out_low_status_lbl);
        outLowActionLbl = findViewById(R.id.menu_aux_out_low_action_lbl);
        outHighLbl = findViewById(R.id.menu_aux_out_high_lbl);
        outHighStatusLbl = findViewById(R.id.menu_aux_out_high_status_lbl);
        outHighActionLbl = findViewById(R.id.menu_aux_out_high_action_lbl);

        ImageView outLowImg = findViewById(R.id.menu_aux_out_low_img);
        ImageView outHighImg = findViewById(R.id.menu_aux_out_high_img);

        lowStatusImg = findViewById(R.id.menu_aux_out_low_status_img);
        highStatusImg = findViewById(R.id.menu_aux_out_high_status_img);
        sendButton = findViewById(R.id.menu_aux_out_send_btn);

        nameEdit = findViewById(R.id.menu_aux_out_name_edt);
        lowStatusEdit = findViewById(R.id.menu_aux_out_low_status_edt);
        highStatusEdit = findViewById(R.id.menu_aux_out_high_status_edt);
        lowActionEdit = findViewById(R.id.menu_aux_out_low_action_edt);
        highActionEdit = findViewById(R.id.menu_aux_out_high_action_edt);

        // One stateless filter is shared by the five text fields. An edit is accepted only if the
        // field stays within 12 bytes in the platform default encoding and the inserted text has
        // no '#'.
        InputFilter lengthFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The range being replaced, dest[dstart, dend), is not counted. For example, 11
                // ASCII characters plus an inserted "é" (2 bytes) make 13 bytes and are refused.
                if (dest.toString().getBytes().length - dest.subSequence(dstart, dend).toString().getBytes().length + source.toString().getBytes().length <= 12) {
                    // Fits: a '#' anywhere in the inserted text rejects the whole insert (""),
                    // while null keeps the text as typed. Typing "ab#" into an empty field inserts
                    // nothing.
                    return source.toString().contains("#") ? "" : null;
                }
                // Too long: an empty source, which is a deletion, is still kept, while any
                // non-empty insert is rejected whole rather than cut down to fit.
                return source.length() == 0 ? null : "";
            }
        };

        nameEdit.setFilters(new InputFilter[] {lengthFilter});
        lowStatusEdit.setFilters(new InputFilter[] {lengthFilter});
        highStatusEdit.setFilters(new InputFilter[] {lengthFilter});
        lowActionEdit.setFilters(new InputFilter[] {lengthFilter});
        highActionEdit.setFilters(new InputFilter[] {lengthFilter});

        // Index 0 gets the first output's title and low/high images, and every other index gets
        // the second's.
        if (aux.getDirection() == IoPoint.Direction.Output) {
            if (aux.getIndex() == 0) {
                titleTxt.setText(hub.getLocalizations().getString("lbl_cfg_io_out1"));
                outLowImg.setImageResource(getResources().getIdentifier("out1l", "drawable", getPackageName()));
                outHighImg.setImageResource(getResources().getIdentifier("out1h", "drawable", getPackageName()));
            }
            else {
                titleTxt.setText(hub.getLocalizations().getString("lbl_cfg_io_out2"));
                outLowImg.setImageResource(getResources().getIdentifier("out2l", "drawable", getPackageName()));
                outHighImg.setImageResource(getResources().getIdentifier("out2h", "drawable", getPackageName()));
            }
        }

        outTitleTxt.setText(hub.getLocalizations().getString("lbl_cfg_io_out_subtitle"));
        outNameTxt.setText(hub.getLocalizations().getString("lbl_cfg_io_name"));
        outLowLbl.setText(hub.getLocalizations().getString("lbl_cfg_io_out_open"));
        outLowStatusLbl.setText(hub.getLocalizations().getString("lbl_cfg_io_out_status"));
        outLowActionLbl.setText(hub.getLocalizations().getString("lbl_cfg_io_out_action"));
        outHighLbl.setText(hub.getLocalizations().getString("lbl_cfg_io_out_closed"));
        outHighStatusLbl.setText(hub.getLocalizations().getString("lbl_cfg_io_out_status"));
        outHighActionLbl.setText(hub.getLocalizations().getString("lbl_cfg_io_out_action"));
        sendButton.setText(hub.getLocalizations().getString("send"));
        
        // Registers this screen and its listeners with the shared hub controller so the connection
        // and status callbacks above reach it.
        hub.setActivity(this);
        hub.setStateListener(satellitePoster);
        hub.setHubListener(devicePoster);

        // endregion

        if (connected) {
            HubUtils.enableButton(this, sendButton);
        }
        else {
            HubUtils.disableButton(this, sendButton);
        }

        requestAuxStatus();
    }

    // endregion
}
