/*
 * Drives antenna adjustment. Each of seven buttons sends one command to the AsatController's
 * satellite service, and the four direction buttons pass the step size chosen in a spinner.
 * connected is read from the controller's paused flag at creation and changed by the satellite
 * callbacks. Through updateButtonStates it decides whether all seven buttons are enabled or
 * disabled together. A ChannelException from a command is shown in a localized error dialog and
 * logged; any other exception is only logged.
 */
package com.cylavik.app.telecohub.view.autosat;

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
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import messaging.ChannelException;

import java.util.List;

public class ASatAntennaAdjustActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

	private AppContext appComponent;
	private AsatController session;

	private Button upButton;
	private Button downButton;
	private Button leftButton;
	private Button rightButton;
	private Button openButton;
	private Button closeButton;
	private Button stopButton;
	private Spinner stepSpinner;

	/**
	 * The step passed to the direction commands. It stays 0 until the spinner reports a selection,
	 * and becomes 1 when the selected entry is not a number.
	 */
	private double stepSize;
	/**
	 * Mirrors session.isPaused(): it is read from that flag in onCreate and changed together with
	 * it in the satellite callbacks.
	 */
	private boolean connected;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onSatelliteList(java.util.List)
	 */
	@Override
	protected void onSatelliteList(List<String> list) {
		// Each entry is followed by a newline; an empty list gives an empty dialog message.
		String aux = "";
		for (String s : list) {
			aux += s + "\n";
		}
		HubUtils.showInfoDialog(appComponent.getStrings().getStringForCulture(
				"error", session.getLocalizerInstance().getCulture()), aux,
				appComponent.getStrings().getStringForCulture("close",
						session.getLocalizerInstance().getCulture()), this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onSatelliteUpdating()
	 */
	@Override
	protected void onSatelliteUpdating() {
		// After the service is reset, connected and paused are cleared, so updateButtonStates
		// disables every button.
		session.resetSatService();
		session.setServiceActive(true);
		connected = false;
		session.setPaused(false);
		updateButtonStates();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onSatelliteReady()
	 */
	@Override
	protected void onSatelliteReady() {
		session.closeDrawerMenu();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onSatelliteRemoved()
	 */
	@Override
	protected void onSatelliteRemoved() {
		// A peripheral report sets connected and paused together, and all seven buttons are
		// enabled after the toast.
		connected = true;
		session.setPaused(true);
		HubUtils.showToast(
				session.getConnectedPeripheral().getName()
						+ appComponent
								.getStrings()
								.getStringForCulture(
										"msg_device_connected",
										session.getLocalizerInstance()
												.getCulture()), this,
				Toast.LENGTH_LONG);
		updateButtonStates();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onSatelliteSaved()
	 */
	@Override
	protected void onSatelliteSaved() {
		// Clearing connected makes updateButtonStates disable all buttons once the toast is shown.
		connected = false;
		session.setPaused(false);
		String message = appComponent.getStrings().getStringForCulture(
				"msg_device_disconnected",
				session.getLocalizerInstance().getCulture());
		// Here there is no device name in front, so ": Disconnected" becomes "Disconnected". Only
		// the leading ": " is dropped; any later one stays in the text.
		if (message.startsWith(": ")) {
			message = message.substring(2);
		}
		HubUtils.showToast(message, this, Toast.LENGTH_LONG);
		updateButtonStates();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onInfoReceived(app.lannevex.PopupMessage)
	 */
	@Override
	protected void onInfoReceived(PopupMessage message) {
		HubUtils.showTimedAlert(appComponent.getStrings().getStringForCulture(
				"msg_generic_popup_title",
				session.getLocalizerInstance().getCulture()), message
				.getMessage(), message.getDuration(), this);
	}

	/**
	 * Update button states.
	 */
	private void updateButtonStates() {
		// The buttons always change as a group: true enables all seven and false disables all
		// seven; no button is switched on its own.
		if (connected) {
			HubUtils.enableButton(this, upButton);
			HubUtils.enableButton(this, downButton);
			HubUtils.enableButton(this, leftButton);
			HubUtils.enableButton(this, rightButton);
			HubUtils.enableButton(this, stopButton);
			HubUtils.enableButton(this, openButton);
			HubUtils.enableButton(this, closeButton);
		} else {
			HubUtils.disableButton(this, upButton);
			HubUtils.disableButton(this, downButton);
			HubUtils.disableButton(this, leftButton);
			HubUtils.disableButton(this, rightButton);
			HubUtils.disableButton(this, stopButton);
			HubUtils.disableButton(this, openButton);
			HubUtils.disableButton(this, closeButton);
		}
	}

	/**
	 * Close.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickAntennaAdjustClose(View v) {
		// Every click handler follows this pattern. The localized parsers are read before the call
		// so the catch block can build the error dialog, which shows the ChannelException message;
		// other exceptions are only logged.
		LocalizedStringParser sParser = appComponent.getStrings();
		LocalizedStringParser aux = session.getLocalizerInstance();
		try {
			session.getSatService().close();
		} catch (ChannelException ch) {
			HubUtils.showInfoDialog(sParser.getStringForCulture("error",
					aux.getCulture()), ch.getMessage(), sParser
					.getStringForCulture("close", aux.getCulture()), this);
			Log.e("ASatAntAdjustActivity", ch.getMessage(), ch);
		} catch (Exception ex) {
			Log.e("ASatAntAdjustActivity", ex.getMessage(), ex);
		}

	}

	/**
	 * Down.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickAntennaAdjustDown(View v) {
		LocalizedStringParser sParser = appComponent.getStrings();
		LocalizedStringParser aux = session.getLocalizerInstance();
		try {
			// stepSize is whatever the spinner last set, so a press before any selection has been
			// reported sends 0.
			session.getSatService().setAzimuth(stepSize);
		} catch (ChannelException ch) {
			HubUtils.showInfoDialog(sParser.getStringForCulture("error",
					aux.getCulture()), ch.getMessage(), sParser
					.getStringForCulture("close", aux.getCulture()), this);
			Log.e("ASatAntAdjustActivity", ch.getMessage(), ch);
		} catch (Exception ex) {
			Log.e("ASatAntAdjustActivity", ex.getMessage(), ex);
		}

	}

	/**
	 * Left.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickAntennaAdjustLeft(View v) {
		LocalizedStringParser sParser = appComponent.getStrings();
		LocalizedStringParser aux = session.getLocalizerInstance();
		try {
			session.getSatService().setElevation(stepSize);
		} catch (ChannelException ch) {
			HubUtils.showInfoDialog(sParser.getStringForCulture("error",
					aux.getCulture()), ch.getMessage(), sParser
					.getStringForCulture("close", aux.getCulture()), this);
			Log.e("ASatAntAdjustActivity", ch.getMessage(), ch);
		} catch (Exception ex) {
			Log.e("ASatAntAdjustActivity", ex.getMessage(), ex);
		}

	}

	/**
	 * Open.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickAntennaAdjustOpen(View v) {
		LocalizedStringParser sParser = appComponent.getStrings();
		LocalizedStringParser aux = session.getLocalizerInstance();
		try {
			// Open, Close and Stop send no step value; only the four direction handlers use
			// stepSize.
			session.getSatService().openConnection();
		} catch (ChannelException ch) {
			HubUtils.showInfoDialog(sParser.getStringForCulture("error",
					aux.getCulture()), ch.getMessage(), sParser
					.getStringForCulture("close", aux.getCulture()), this);
			Log.e("ASatAntAdjustActivity", ch.getMessage(), ch);
		} catch (Exception ex) {
			Log.e("ASatAntAdjustActivity", ex.getMessage(), ex);
		}

	}

	/**
	 * Right.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickAntennaAdjustRight(View v) {
		LocalizedStringParser sParser = appComponent.getStrings();
		LocalizedStringParser aux = session.getLocalizerInstance();
		try {
			session.getSatService().setTilt(stepSize);
		} catch (ChannelException ch) {
			HubUtils.showInfoDialog(sParser.getStringForCulture("error",
					aux.getCulture()), ch.getMessage(), sParser
					.getStringForCulture("close", aux.getCulture()), this);
			Log.e("ASatAntAdjustActivity", ch.getMessage(), ch);
		} catch (Exception ex) {
			Log.e("ASatAntAdjustActivity", ex.getMessage(), ex);
		}
	}

	/**
	 * Stop.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickAntennaAdjustStop(View v) {
		LocalizedStringParser sParser = appComponent.getStrings();
		LocalizedStringParser aux = session.getLocalizerInstance();
		try {
			session.getSatService().startMotors();
		} catch (ChannelException ch) {
			HubUtils.showInfoDialog(sParser.getStringForCulture("error",
					aux.getCulture()), ch.getMessage(), sParser
					.getStringForCulture("close", aux.getCulture()), this);
			Log.e("ASatAntAdjustActivity", ch.getMessage(), ch);
		} catch (Exception ex) {
			Log.e("ASatAntAdjustActivity", ex.getMessage(), ex);
		}

	}

	/**
	 * Up.
	 * 
	 * @param v
	 *            the v
	 */
	public void onClickAntennaAdjustUp(View v) {
		LocalizedStringParser sParser = appComponent.getStrings();
		LocalizedStringParser aux = session.getLocalizerInstance();
		try {
			// As in the other direction handlers, the value is passed on as it is; its sign and
			// range are not checked here.
			session.getSatService().setSpeedRatio(stepSize);
		} catch (ChannelException ch) {
			HubUtils.showInfoDialog(sParser.getStringForCulture("error",
					aux.getCulture()), ch.getMessage(), sParser
					.getStringForCulture("close", aux.getCulture()), this);
			Log.e("ASatAntAdjustActivity", ch.getMessage(), ch);
		} catch (Exception ex) {
			Log.e("ASatAntAdjustActivity", ex.getMessage(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asat_antenna_adjust);
		appComponent = (AppContext) AppContext.getControllerProvider()
				.getController();
		session = appComponent.getAutoSatController();
		// stepSize stays 0 until onItemSelected runs for the spinner selection made below.
		stepSize = 0;
		connected = session.isPaused();
		session.attachActivity(this);
		session.setUiListener(satellitePoster);
		session.setViewListener(modulePoster);

		TextView titleTxt = (TextView) findViewById(R.id.menu_aadj_title_txt);
		TextView stepTitleTxt = (TextView) findViewById(R.id.menu_aadj_step_title);
		openButton = (Button) findViewById(R.id.menu_aadj_open_btn);
		closeButton = (Button) findViewById(R.id.menu_aadj_close_btn);
		stopButton = (Button) findViewById(R.id.menu_aadj_stop_btn);
		upButton = (Button) findViewById(R.id.menu_aadj_up_btn);
		downButton = (Button) findViewById(R.id.menu_aadj_down_btn);
		leftButton = (Button) findViewById(R.id.menu_aadj_left_btn);
		rightButton = (Button) findViewById(R.id.menu_aadj_right_btn);
		stepSpinner = (Spinner) findViewById(R.id.menu_aadj_step_spinner);

		// These labels come from the localizer's getString without a culture argument. The four
		// direction buttons get no text from code.
		titleTxt.setText(session.getLocalizerInstance().getString(
				"lbl_ant_adj_title"));
		stepTitleTxt.setText(session.getLocalizerInstance().getString(
				"lbl_ant_adj_step"));
		openButton.setText(session.getLocalizerInstance().getString(
				"btn_ant_adj_ant_open"));
		closeButton.setText(session.getLocalizerInstance().getString(
				"btn_ant_adj_ant_close"));
		stopButton.setText(session.getLocalizerInstance().getString(
				"btn_ant_adj_ant_stop"));

		// The step entries come from the antenne_asat_adjust_step array resource, with a custom
		// item layout and the platform dropdown layout.
		ArrayAdapter<CharSequence> stepAdapter = ArrayAdapter
				.createFromResource(this,
						R.array.antenne_asat_adjust_step,
						R.layout.antenna_step_spinner_item);
		stepAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stepSpinner.setAdapter(stepAdapter);
		stepSpinner.setOnItemSelectedListener(this);
		// Index 4, the fifth entry, is the default. The listener is registered first so that it
		// can receive this selection and set stepSize.
		stepSpinner.setSelection(4, true);
		// The buttons start enabled or disabled according to the connected value read from
		// isPaused.
		updateButtonStates();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The value is read from the selected item rather than from position. An entry "0.5" gives
		// 0.5, while a non-numeric entry, or a null selection that raises an exception, gives 1.
		Object o = stepSpinner.getSelectedItem();
		try {
			stepSize = Double.parseDouble(o.toString());
		} catch (Exception e) {
			stepSize = 1;
		}
	}

	/**
	 * Nothing happens when the selection is cleared, so stepSize keeps its last value.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
