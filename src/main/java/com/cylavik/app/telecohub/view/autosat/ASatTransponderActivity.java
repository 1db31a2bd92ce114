/*
 * Shows and edits the antenna's custom satellite, the list entry that has write access. On resume
 * the screen registers with the AutoSat controller and asks for that satellite. The reply arrives
 * as onModuleStarted, which copies the record into the fields. Send builds a slot from the fields,
 * writes it with the orbit key, then asks again so that the fields show what the device stored.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.lannevex.PopupMessage;
import satellitedata.IndexedSatellite;
import satellitedata.SatelliteSlot;

/**
 * Edits the custom satellite: its orbit key and its transponder slot. The device's values are
 * read on opening; Send writes the edited ones and reads them back.
 */
public class ASatTransponderActivity extends BaseActivity {
    private AppContext appState;
    private AsatController controller;
    private EditText orbitEdit;
    private EditText azimuthEdit;
    private EditText elevationEdit;
    private EditText signalEdit;
    private EditText flagsEdit;
    private EditText timeoutEdit;
    private EditText indexEdit;
    private EditText labelEdit;

    /**
     * A failed request is only logged, and the fields keep their current text.
     */
    private void requestCustomSatellite() {
        try {
            controller.getSatService().searchSatellite();
        } catch (Exception e) {
            Log.e("ASatTransponderActivity", e.getMessage(), e);
        }
    }

    /**
     * Fills the fields from the custom satellite of the current list, if the list has one.
     */
    private void showCustomSatellite() {
        // The custom satellite is picked by its write access level. With none in the list, every
        // field keeps its text. With an orbit but no primary slot, only the orbit field changes.
        IndexedSatellite sat = HubUtils.findSatelliteById(controller.getSatService().getTelemetry().getSatellites(), IndexedSatellite.ACCESS_LEVEL_WRITE);
        if (sat == null) {
            return;
        }
        orbitEdit.setText(sat.getUsername());
        SatelliteSlot slot = sat.getPrimarySlot();
        if (slot != null) {
            azimuthEdit.setText(String.valueOf(slot.getAzimuth()));
            elevationEdit.setText(String.valueOf(slot.getElevation()));
            signalEdit.setText(String.valueOf(slot.getSignal()));
            flagsEdit.setText(String.valueOf(slot.getFlags()));
            timeoutEdit.setText(String.valueOf(slot.getTimeout()));
            indexEdit.setText(String.valueOf(slot.getIndex()));
            labelEdit.setText(slot.getLabel());
        }
    }

    /**
     * The fields are parsed one by one. An empty or non-numeric entry throws NumberFormatException
     * before anything is sent, and the error dialog shows its message. String.valueOf turns a null
     * message into the text "null".
     */
    public void onSendClick(View view) {
        try {
            SatelliteSlot slot = new SatelliteSlot();
            slot.setAzimuth(Integer.parseInt(azimuthEdit.getText().toString()));
            slot.setElevation(Integer.parseInt(elevationEdit.getText().toString()));
            slot.setSignal(Integer.parseInt(signalEdit.getText().toString()));
            slot.setFlags(Integer.parseInt(flagsEdit.getText().toString()));
            slot.setTimeout(Integer.parseInt(timeoutEdit.getText().toString()));
            slot.setIndex(Integer.parseInt(indexEdit.getText().toString()));
            slot.setLabel(labelEdit.getText().toString());
            controller.getSatService().sendRequest(orbitEdit.getText().toString(), slot);
            // Reading back right after the write makes onModuleStarted refill the fields with the
            // values the device actually kept.
            controller.getSatService().searchSatellite();
        } catch (Exception e) {
            Log.e("ASatTransponderActivity", e.getMessage(), e);
            HubUtils.showInfoDialog(appState.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()), String.valueOf(e.getMessage()), appState.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()), this);
        }
    }

    @Override
    protected void onModuleStarted() {
        // Fires for every custom satellite reply, including the read-back after Send.
        showCustomSatellite();
    }

    @Override
    protected void onInfoReceived(PopupMessage message) {
        // The popup stays up for as many seconds as the device asked.
        HubUtils.showTimedAlert(appState.getStrings().getStringForCulture("msg_generic_popup_title", controller.getLocalizerInstance().getCulture()), message.getMessage(), message.getDuration(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_transponder);
        appState = (AppContext) AppContext.getControllerProvider().getController();
        controller = appState.getAutoSatController();
        TextView title = (TextView) findViewById(R.id.transponder_title_txt);
        title.setText(controller.getLocalizerInstance().getString("txt_antenna_custom_sat"));
        orbitEdit = (EditText) findViewById(R.id.transponder_orbit_edt);
        azimuthEdit = (EditText) findViewById(R.id.transponder_azimuth_edt);
        elevationEdit = (EditText) findViewById(R.id.transponder_elevation_edt);
        signalEdit = (EditText) findViewById(R.id.transponder_signal_edt);
        flagsEdit = (EditText) findViewById(R.id.transponder_flags_edt);
        timeoutEdit = (EditText) findViewById(R.id.transponder_timeout_edt);
        indexEdit = (EditText) findViewById(R.id.transponder_index_edt);
        labelEdit = (EditText) findViewById(R.id.transponder_label_edt);
        // Fills the fields from the list the controller already holds, before the fresh read
        // started in onResume has answered.
        showCustomSatellite();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen and its listener are registered before the request is sent, so the reply's
        // callbacks reach this screen.
        controller.attachActivity(this);
        controller.setViewListener(modulePoster);
        requestCustomSatellite();
    }
}
