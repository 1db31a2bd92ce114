/*
 * Screen for adjusting an antenna by hand through the presenter's satellite manager. Each button
 * handler sends one manager call, and four of them pass the step value last chosen in the spinner.
 * The connection callbacks set `connected`, copy it into the presenter's manual mode and then
 * enable or disable all seven buttons together. A ChannelException from any command is shown in a
 * localized error dialog and logged; any other exception is only logged.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.psat.PSatController;
import app.lannevex.PopupMessage;
import messaging.ChannelException;

import java.util.Iterator;
import java.util.List;

/**
 * Also acts as the step spinner's selection listener, so the spinner reports to this activity
 * rather than to a separate object.
 */
public class PSatAntennaAdjustActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Taken from the app context in onCreate; every callback and click handler goes through it, so
	 * none of them can run correctly before onCreate has set it.
	 */
	private PSatController presenter = null; 
	/** the spinner for step selection */
	private Spinner stepSpinner    = null; 
	/**
	 * Step sent by the gain, span, beam and offset commands; it is 0 until onItemSelected stores
	 * the spinner's parsed value.
	 */
	private int     stepValue      = 0;
	/**
	 * Local copy of the presenter's manual mode, which updateButtons reads; each change here is
	 * also pushed to the presenter with setManualMode.
	 */
	private boolean connected      = false;
	/** buttons for antenna adjust */
	private Button opnBtn   = null;
	private Button clsBtn   = null;
	private Button stopBtn  = null;
	private Button upBtn    = null;
	private Button downBtn  = null;
	private Button leftBtn  = null;
	private Button rightBtn = null;
	/**
	 * Supplies the localized string table used for dialog and toast texts; the culture comes from
	 * the presenter's localizer.
	 */
	private AppContext appContainer = null;
	/**
	 * updates the behavior / state of antenna adjustment buttons
	 */
	private void updateButtons() {
		// All seven buttons follow this single flag, so there is no state where only some of them
		// are usable.
		if (connected) {
			HubUtils.enableButton(this, upBtn);
			HubUtils.enableButton(this, downBtn);
			HubUtils.enableButton(this, leftBtn);
			HubUtils.enableButton(this, rightBtn);
			HubUtils.enableButton(this, stopBtn);
			HubUtils.enableButton(this, opnBtn);
			HubUtils.enableButton(this, clsBtn);
		} else {
			HubUtils.disableButton(this, upBtn);
			HubUtils.disableButton(this, downBtn);
			HubUtils.disableButton(this, leftBtn);
			HubUtils.disableButton(this, rightBtn);
			HubUtils.disableButton(this, stopBtn);
			HubUtils.disableButton(this, opnBtn);
			HubUtils.disableButton(this, clsBtn);
		}		
	}
	/**
	 * shows the given messages, one per line, in an error dialog.
	 * 
	 * @param data
	 *            the messages
	 */
	@Override
	protected void onSatelliteList(List data) {
		// Every element is cast to String and followed by "\n", so a two-item list gives "a\nb\n";
		// an empty list shows an empty message.
		String s = "";
		Iterator i = data.iterator();
		while (i.hasNext())
			s += (String) i.next() + "\n";
		HubUtils.showInfoDialog(appContainer.getStrings().getStringForCulture("error",
				presenter.getLocalizer().getCulture()), s, appContainer.getStrings().getStringForCulture(
				"close", presenter.getLocalizer().getCulture()), this);
	}

	/**
	 * resets the session and disables the adjustment buttons.
	 */
	@Override
	protected void onSatelliteUpdating() {
		// The session is reset before the service is marked active, then the flag is cleared and
		// pushed to the presenter so the disabled buttons match its manual mode.
		presenter.resetSession();
		presenter.setServiceActive(true);
		connected = false;
		presenter.setManualMode(connected);
		updateButtons();
	}

	/**
	 * stops the BLE timer.
	 */
	@Override
	protected void onSatelliteReady() {
		// Leaves `connected` and the buttons as they are.
		presenter.stopBleTimer();
	}

	/**
	 * marks the device as connected and enables the adjustment buttons.
	 */
	@Override
	protected void onSatelliteRemoved() {
		// The flag is set before the toast and updateButtons so that the buttons are enabled by
		// the state just stored.
		connected = true;
		presenter.setManualMode(connected);
		HubUtils
				.showToast(presenter.readCurrentPeripheral().getName()
						+ appContainer.getStrings().getStringForCulture("msg_device_connected",
								presenter.getLocalizer().getCulture()), this,
						Toast.LENGTH_LONG);
		updateButtons();
	}

	/**
	 * marks the device as disconnected and disables the adjustment buttons.
	 */
	@Override
	protected void onSatelliteSaved() {
		connected = false;
		presenter.setManualMode(connected);
		String msg = appContainer.getStrings().getStringForCulture("msg_device_disconnected",
				presenter.getLocalizer().getCulture());
		// This text is shown on its own, without a device name in front, so a leading ": " is
		// dropped. Any later ": " stays in the text.
		if (msg.startsWith(": "))
			msg = msg.substring(2);
		HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
		updateButtons();
	}

	/**
	 * shows a popup message received from the satellite.
	 * 
	 * @param message
	 *            the received data
	 */
	@Override
	protected void onInfoReceived(PopupMessage message) {
		// The popup's own duration controls how long the alert stays on screen.
		HubUtils.showTimedAlert(appContainer.getStrings().getStringForCulture("msg_generic_popup_title",
				presenter.getLocalizer().getCulture()), message.getMessage(),
				message.getDuration(), this);
	}

	/**
	 * Handlers below follow one pattern: fetch both localizers, send a single manager command,
	 * then report failures by exception type.
	 */
	public void onClickAntennaAdjustClose(View view) {
		LocalizedStringParser ls = appContainer.getStrings();
		LocalizedStringParser ld = this.presenter.getLocalizer();
		try {
			presenter.getSatManager().close();
		} catch (ChannelException e) {
			HubUtils.showInfoDialog(
					ls.getStringForCulture("error", ld.getCulture()),
					e.getMessage(), ls.getStringForCulture("close",
							ld.getCulture()), this);
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * Down sends the current step as span.
	 */
	public void onClickAntennaAdjustDown(View view) {
		LocalizedStringParser ls = appContainer.getStrings();
		LocalizedStringParser ld = this.presenter.getLocalizer();
		try {
			presenter.getSatManager().setSpan(stepValue);
		} catch (ChannelException e) {
			HubUtils.showInfoDialog(
					ls.getStringForCulture("error", ld.getCulture()),
					e.getMessage(), ls.getStringForCulture("close",
							ld.getCulture()), this);
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * Left sends the current step as beam.
	 */
	public void onClickAntennaAdjustLeft(View view) {
		LocalizedStringParser ls = appContainer.getStrings();
		LocalizedStringParser ld = this.presenter.getLocalizer();
		try {
			presenter.getSatManager().setBeam(stepValue);
		} catch (ChannelException e) {
			HubUtils.showInfoDialog(
					ls.getStringForCulture("error", ld.getCulture()),
					e.getMessage(), ls.getStringForCulture("close",
							ld.getCulture()), this);
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * Open takes no step and starts tracking.
	 */
	public void onClickAntennaAdjustOpen(View view) {
		LocalizedStringParser ls = appContainer.getStrings();
		LocalizedStringParser ld = this.presenter.getLocalizer();
		try {
			presenter.getSatManager().startTracking();
		} catch (ChannelException e) {
			HubUtils.showInfoDialog(
					ls.getStringForCulture("error", ld.getCulture()),
					e.getMessage(), ls.getStringForCulture("close",
							ld.getCulture()), this);
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * Right sends the current step as offset.
	 */
	public void onClickAntennaAdjustRight(View view) {
		LocalizedStringParser ls = appContainer.getStrings();
		LocalizedStringParser ld = this.presenter.getLocalizer();
		try {
			presenter.getSatManager().setOffset(stepValue);
		} catch (ChannelException e) {
			HubUtils.showInfoDialog(
					ls.getStringForCulture("error", ld.getCulture()),
					e.getMessage(), ls.getStringForCulture("close",
							ld.getCulture()), this);
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * Stop sends an acknowledge and takes no step.
	 */
	public void onClickAntennaAdjustStop(View view) {
		LocalizedStringParser ls = appContainer.getStrings();
		LocalizedStringParser ld = this.presenter.getLocalizer();
		try {
			presenter.getSatManager().sendAcknowledge();
		} catch (ChannelException e) {
			HubUtils.showInfoDialog(
					ls.getStringForCulture("error", ld.getCulture()),
					e.getMessage(), ls.getStringForCulture("close",
							ld.getCulture()), this);
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * Up sends the current step as gain.
	 */
	public void onClickAntennaAdjustUp(View view) {
		LocalizedStringParser ls = appContainer.getStrings();
		LocalizedStringParser ld = this.presenter.getLocalizer();
		try {
			presenter.getSatManager().setGain(stepValue);
		} catch (ChannelException e) {
			HubUtils.showInfoDialog(
					ls.getStringForCulture("error", ld.getCulture()),
					e.getMessage(), ls.getStringForCulture("close",
							ld.getCulture()), this);
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSatAntAdjustActivity", e.getMessage(), e);
		}
	}
	
	/**
	 * Called when the activity is created. Localizes the views and sets up
	 * the step spinner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psat_antenna_adjust);
		// Must run before the presenter lookup, which reads from this container.
		appContainer = (AppContext) AppContext.getControllerProvider().getController(); 
		presenter = appContainer.getPortSatController();
		stepValue = 0;
		// Restored from the presenter so that a recreated screen keeps the buttons enabled if
		// manual mode was already on.
		connected = this.presenter.isManualMode();

		TextView title = (TextView) findViewById(R.id.menu_aadj_title_txt);
		TextView step = (TextView) findViewById(R.id.menu_aadj_step_title);
		opnBtn = (Button) findViewById(R.id.menu_aadj_open_btn);
		clsBtn = (Button) findViewById(R.id.menu_aadj_close_btn);
		stopBtn = (Button) findViewById(R.id.menu_aadj_stop_btn);
		upBtn = (Button) findViewById(R.id.menu_aadj_up_btn);
		downBtn = (Button) findViewById(R.id.menu_aadj_down_btn);
		leftBtn = (Button) findViewById(R.id.menu_aadj_left_btn);
		rightBtn = (Button) findViewById(R.id.menu_aadj_right_btn);
		stepSpinner = (Spinner) findViewById(R.id.menu_aadj_step_spinner);
		
		title.setText(presenter.getLocalizer().getString("lbl_ant_adj_title"));
		step.setText(presenter.getLocalizer().getString("lbl_ant_adj_step"));
		opnBtn.setText(presenter.getLocalizer().getString("btn_ant_adj_ant_open"));
		clsBtn.setText(presenter.getLocalizer().getString("btn_ant_adj_ant_close"));
		stopBtn.setText(presenter.getLocalizer().getString("btn_ant_adj_ant_stop"));
		// The spinner entries come from a string-array resource and are parsed as integers in
		// onItemSelected.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.antenne_adjust_step, R.layout.antenna_step_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    stepSpinner.setAdapter(adapter);
	    stepSpinner.setOnItemSelectedListener(this);
	    // Picks the third entry; the listener was registered first so this selection sets
	    // stepValue.
	    stepSpinner.setSelection(2, true);
		// Runs after all buttons are found, because updateButtons passes each button field to
		// HubUtils.
		updateButtons();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		// Reads the spinner's selected item, not pos. An entry "5" gives 5; a non-numeric entry,
		// or a null item whose toString throws, falls back to 1.
		Object obj = stepSpinner.getSelectedItem();
		int v = 0;
		try {
			v = Integer.parseInt(obj.toString());
		} catch (Exception e) {
			v = 1;
		}
		stepValue = v;
	}

	/**
	 * stepValue keeps its last value when nothing is selected.
	 */
	@Override
	public void onNothingSelected(AdapterView arg0) {
		// ignore event...
	}
}
