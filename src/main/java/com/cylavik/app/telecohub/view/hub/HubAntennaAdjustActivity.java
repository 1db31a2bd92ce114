/*
 * Screen that sends antenna commands to a hub and mirrors the hub's connection state in its
 * buttons. onCreate binds views, sets localized labels, reads the starting connected state and
 * loads the step spinner. onResume registers this activity and the inherited posters with the hub
 * controller so its callbacks land here. The connection callbacks set connected and auto-reconnect
 * together, then refresh all command buttons at once. Each click handler issues one antenna call.
 * If no hub SMS number is set, it prompts for one and stores it; if the channel fails, it shows
 * and logs the error.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.DialogInterface;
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
import app.bootloader.HubController;
import app.core.BaseActivity;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import messaging.ChannelException;
import messaging.NoNumberException;

import java.util.Iterator;
import java.util.List;

/**
 * Remote antenna controls. Each button sends one command through getAntennaData, and the step
 * spinner sets the move size.
 */
public class HubAntennaAdjustActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Shared controller from the app context; every command, localization and stored setting goes
	 * through it.
	 */
	private HubController hubController;
	private AppContext app;
	private Spinner stepSpinner;
	private Button openButton;
	private Button closeButton;
	private Button stopButton;
	private Button upButton;
	private Button downButton;
	private Button leftButton;
	private Button rightButton;
	/**
	 * Kept equal to the controller's auto-reconnect flag: onCreate copies it, and each callback
	 * that changes one sets the other to the same value.
	 */
	private boolean connected;
	/**
	 * Move size for the direction buttons: 0 until the spinner reports a selection, and 1 when the
	 * selected entry does not parse.
	 */
	private int step;

	/**
	 * All seven command buttons switch together, so this must run after every change to connected.
	 */
	private void updateButtons(){
		
		if(this.connected){
			
			HubUtils.enableButton(this, this.upButton);
			HubUtils.enableButton(this, this.downButton);
			HubUtils.enableButton(this, this.leftButton);
			HubUtils.enableButton(this, this.rightButton);
			HubUtils.enableButton(this, this.stopButton);
			HubUtils.enableButton(this, this.openButton);
			HubUtils.enableButton(this, this.closeButton);
		}
		else{

			HubUtils.disableButton(this, this.upButton);
			HubUtils.disableButton(this, this.downButton);
			HubUtils.disableButton(this, this.leftButton);
			HubUtils.disableButton(this, this.rightButton);
			HubUtils.disableButton(this, this.stopButton);
			HubUtils.disableButton(this, this.openButton);
			HubUtils.disableButton(this, this.closeButton);
		}
	}
	
	/**
	 * Joins the items, each followed by a newline, e.g. ["A","B"] gives "A\nB\n", and shows them
	 * under a localized "error" title; any non-String element throws ClassCastException.
	 */
	@Override
	protected void onSatelliteList(List devices) {
		String devicesString = "";

		Iterator it = devices.iterator();

		while(it.hasNext()){

			devicesString += (String)it.next()+"\n";
		}
		
		HubUtils.showInfoDialog(
				this.app.getStrings().getStringForCulture("error", this.hubController.getLocalizations().getCulture()), 
				devicesString, 
				this.app.getStrings().getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
				this);

	}

	/**
	 * Resets and re-enables the modules, then marks disconnected with auto-reconnect off before
	 * greying out the buttons.
	 */
	@Override
	protected void onSatelliteUpdating() {
		
		this.hubController.resetModules();
		this.hubController.setModulesEnabled(true);
		this.connected = false;
		this.hubController.setAutoReconnect(false);
		this.updateButtons();
	}

	/**
	 * Only opens the drawer; connection state and buttons stay as they are.
	 */
	@Override
	protected void onSatelliteReady() {
		
		this.hubController.showDrawer();
	}

	/**
	 * Marks connected with auto-reconnect on; the toast is the discovered device's name followed
	 * directly by the localized suffix, so a discovered device must exist here.
	 */
	@Override
	protected void onSatelliteRemoved() {
		
		this.connected = true;
		this.hubController.setAutoReconnect(true);
		
		String message = this.hubController.getDiscoveredDevice().getName() + this.app.getStrings().getStringForCulture("msg_device_connected", this.hubController.getLocalizations().getCulture());
		
		HubUtils.showToast(message, this, Toast.LENGTH_LONG);
		this.updateButtons();
	}

	/**
	 * Marks disconnected with auto-reconnect off, then shows a toast and disables the buttons.
	 */
	@Override
	protected void onSatelliteSaved() {
		
		this.connected = false;
		this.hubController.setAutoReconnect(false);
		
		String message = this.app.getStrings().getStringForCulture("msg_device_disconnected", this.hubController.getLocalizations().getCulture());
		
		// Only the leading ": " is removed, e.g. ": Disconnected" becomes
		// "Disconnected".
		if(message.startsWith(": ")){
			message = message.substring(2);
		}
		
		HubUtils.showToast(message, this, Toast.LENGTH_LONG);
		this.updateButtons();
	}

	/**
	 * Only the title is localized; the message text and its duration pass through unchanged.
	 */
	@Override
	protected void onInfoReceived(PopupMessage message) {
				
		HubUtils.showTimedAlert(
				this.app.getStrings().getStringForCulture("msg_generic_popup_title", this.hubController.getLocalizations().getCulture()), 
				message.getMessage(), 
				message.getDuration(), 
				this);
	}
	
	/**
	 * Sends close; the other six handlers share this error handling. NoNumberException opens an
	 * input dialog with a sample number as hint. ChannelException shows its message in an error
	 * dialog and logs it with its stack trace. The command itself is not resent after a number is
	 * saved.
	 */
	public void onClickAntennaAdjustClose(View view){
		
		final LocalizedStringParser strings = this.app.getStrings();
		final LocalizedStringParser localizations = this.hubController.getLocalizations();

		try {			
			this.hubController.getAntennaData().close();
		} catch (NoNumberException e) {
			
			HubUtils.showHintInputDialog(
					localizations.getString("dialog_input_sms"), 
					"+390000000000", 
					this, 
					strings.getStringForCulture("save", localizations.getCulture()),
					strings.getStringForCulture("cancel", localizations.getCulture()), 
					new EditTextDialogListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								String newNumber = this.getEditText().getText().toString().trim();
								
								if(newNumber.length() > 0){
									HubAntennaAdjustActivity.this.hubController.getStore().setHubSmsNum(newNumber);
								}
							}
							catch(Exception error){
								Log.e("HubAntAdjustActivity", error.getMessage());
							}
						}
					});
		} catch (ChannelException e) {
			
			HubUtils.showInfoDialog(
					strings.getStringForCulture("error", localizations.getCulture()), 
					e.getMessage(), 
					strings.getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
					this);
			
			Log.e("HubAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * Sends setSatelliteSlot with the current step, handling errors as the close button does.
	 */
	public void onClickAntennaAdjustDown(View view){

		final LocalizedStringParser strings = this.app.getStrings();
		final LocalizedStringParser localizations = this.hubController.getLocalizations();
		
		try {
			this.hubController.getAntennaData().setSatelliteSlot(this.step);
		} catch (NoNumberException e) {
			
			HubUtils.showHintInputDialog(
					localizations.getString("dialog_input_sms"), 
					"+390000000000", 
					this, 
					strings.getStringForCulture("save", localizations.getCulture()),
					strings.getStringForCulture("cancel", localizations.getCulture()), 
					new EditTextDialogListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								String newNumber = this.getEditText().getText().toString().trim();
								
								if(newNumber.length() > 0){
									HubAntennaAdjustActivity.this.hubController.getStore().setHubSmsNum(newNumber);
								}
							}
							catch(Exception error){
								Log.e("HubAntAdjustActivity", error.getMessage());
							}
						}
					});
		} catch (ChannelException e) {

			HubUtils.showInfoDialog(
					strings.getStringForCulture("error", localizations.getCulture()), 
					e.getMessage(), 
					strings.getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
					this);
			
			Log.e("HubAntAdjustActivity", e.getMessage(), e);
		}
	}
	
	/**
	 * Sends setAzimuth with the current step.
	 */
	public void onClickAntennaAdjustLeft(View view){

		final LocalizedStringParser strings = this.app.getStrings();
		final LocalizedStringParser localizations = this.hubController.getLocalizations();
		
		try {
			this.hubController.getAntennaData().setAzimuth(this.step);;
		} catch (NoNumberException e) {
			
			HubUtils.showHintInputDialog(
					localizations.getString("dialog_input_sms"), 
					"+390000000000", 
					this, 
					strings.getStringForCulture("save", localizations.getCulture()),
					strings.getStringForCulture("cancel", localizations.getCulture()), 
					new EditTextDialogListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								String newNumber = this.getEditText().getText().toString().trim();
								
								if(newNumber.length() > 0){
									HubAntennaAdjustActivity.this.hubController.getStore().setHubSmsNum(newNumber);
								}
							}
							catch(Exception error){
								Log.e("HubAntAdjustActivity", error.getMessage());
							}
						}
					});
		} catch (ChannelException e) {

			HubUtils.showInfoDialog(
					strings.getStringForCulture("error", localizations.getCulture()), 
					e.getMessage(), 
					strings.getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
					this);
			
			Log.e("HubAntAdjustActivity", e.getMessage(), e);
		}
	}
	
	/**
	 * Sends startParking; no step is involved.
	 */
	public void onClickAntennaAdjustOpen(View view){
		
		final LocalizedStringParser strings = this.app.getStrings();
		final LocalizedStringParser localizations = this.hubController.getLocalizations();
		
		try{
			this.hubController.getAntennaData().startParking();
		}
		catch (NoNumberException noNumber) {
			HubUtils.showHintInputDialog(
					localizations.getString("dialog_input_sms"), 
					"+390000000000", 
					this, 
					strings.getStringForCulture("save", localizations.getCulture()),
					strings.getStringForCulture("cancel", localizations.getCulture()), 
					new EditTextDialogListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								String newNumber = this.getEditText().getText().toString().trim();
								
								if(newNumber.length() > 0){
									HubAntennaAdjustActivity.this.hubController.getStore().setHubSmsNum(newNumber);
								}
							}
							catch(Exception error){
								Log.e("HubAntAdjustActivity", error.getMessage());
							}
						}
					});
		}
		catch(ChannelException channelError){

			HubUtils.showInfoDialog(
					strings.getStringForCulture("error", localizations.getCulture()), 
					channelError.getMessage(), 
					strings.getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
					this);
			
			Log.e("HubAntAdjustActivity", channelError.getMessage(), channelError);
		}
	}
	
	/**
	 * Sends setMotorSpeed with the current step.
	 */
	public void onClickAntennaAdjustRight(View view){

		final LocalizedStringParser strings = this.app.getStrings();
		final LocalizedStringParser localizations = this.hubController.getLocalizations();
		
		try {
			this.hubController.getAntennaData().setMotorSpeed(this.step);
		} catch (NoNumberException e) {
			
			HubUtils.showHintInputDialog(
					localizations.getString("dialog_input_sms"), 
					"+390000000000", 
					this, 
					strings.getStringForCulture("save", localizations.getCulture()),
					strings.getStringForCulture("cancel", localizations.getCulture()), 
					new EditTextDialogListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								String newNumber = this.getEditText().getText().toString().trim();
								
								if(newNumber.length() > 0){
									HubAntennaAdjustActivity.this.hubController.getStore().setHubSmsNum(newNumber);
								}
							}
							catch(Exception error){
								Log.e("HubAntAdjustActivity", error.getMessage());
							}
						}
					});
		} catch (ChannelException e) {

			HubUtils.showInfoDialog(
					strings.getStringForCulture("error", localizations.getCulture()), 
					e.getMessage(), 
					strings.getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
					this);
			
			Log.e("HubAntAdjustActivity", e.getMessage(), e);
		}
	}
	
	/**
	 * Sends cancel; no step is involved.
	 */
	public void onClickAntennaAdjustStop(View view){

		final LocalizedStringParser strings = this.app.getStrings();
		final LocalizedStringParser localizations = this.hubController.getLocalizations();
		
		try {
			this.hubController.getAntennaData().cancel();
		} catch (NoNumberException e) {
			
			HubUtils.showHintInputDialog(
					localizations.getString("dialog_input_sms"), 
					"+390000000000", 
					this, 
					strings.getStringForCulture("save", localizations.getCulture()),
					strings.getStringForCulture("cancel", localizations.getCulture()), 
					new EditTextDialogListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								String newNumber = this.getEditText().getText().toString().trim();
								
								if(newNumber.length() > 0){
									HubAntennaAdjustActivity.this.hubController.getStore().setHubSmsNum(newNumber);
								}
							}
							catch(Exception error){
								Log.e("HubAntAdjustActivity", error.getMessage());
							}
						}
					});
		} catch (ChannelException e) {

			HubUtils.showInfoDialog(
					strings.getStringForCulture("error", localizations.getCulture()), 
					e.getMessage(), 
					strings.getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
					this);
			
			Log.e("HubAntAdjustActivity", e.getMessage(), e);
		}
	}
	
	/**
	 * Sends setElevation with the current step.
	 */
	public void onClickAntennaAdjustUp(View view){

		final LocalizedStringParser strings = this.app.getStrings();
		final LocalizedStringParser localizations = this.hubController.getLocalizations();
		
		try {
			this.hubController.getAntennaData().setElevation(this.step);
		} catch (NoNumberException e) {
			HubUtils.showHintInputDialog(
					localizations.getString("dialog_input_sms"), 
					"+390000000000", 
					this, 
					strings.getStringForCulture("save", localizations.getCulture()),
					strings.getStringForCulture("cancel", localizations.getCulture()), 
					new EditTextDialogListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{							
								String newNumber = this.getEditText().getText().toString().trim();
								
								if(newNumber.length() > 0){
									HubAntennaAdjustActivity.this.hubController.getStore().setHubSmsNum(newNumber);
								}
							}
							catch(Exception error){
								Log.e("HubAntAdjustActivity", error.getMessage());
							}
						}
					});
		} catch (ChannelException e) {

			HubUtils.showInfoDialog(
					strings.getStringForCulture("error", localizations.getCulture()), 
					e.getMessage(), 
					strings.getStringForCulture("close", this.hubController.getLocalizations().getCulture()), 
					this);
			
			Log.e("HubAntAdjustActivity", e.getMessage(), e);
		}
	}

	/**
	 * The layout must be set before any findViewById, and app and hubController are assigned
	 * before the labels and updateButtons use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_hub_antenna_adjust);
		
		this.app = (AppContext)AppContext.getControllerProvider().getController();
		this.hubController = this.app.getHubController();
		this.step = 0;
		// The initial connected state comes from isAutoReconnect, and updateButtons at the end
		// applies it to the controls.
		this.connected = this.hubController.isAutoReconnect();

		final TextView menuTitle = (TextView)this.findViewById(R.id.menu_aadj_title_txt);
		final TextView stepTitle = (TextView)this.findViewById(R.id.menu_aadj_step_title);
		
		this.openButton = (Button)this.findViewById(R.id.menu_aadj_open_btn);
		this.closeButton = (Button)this.findViewById(R.id.menu_aadj_close_btn);
		this.stopButton = (Button)this.findViewById(R.id.menu_aadj_stop_btn);
		
		this.upButton = (Button)this.findViewById(R.id.menu_aadj_up_btn); 
		this.downButton = (Button)this.findViewById(R.id.menu_aadj_down_btn);
		this.leftButton = (Button)this.findViewById(R.id.menu_aadj_left_btn);
		this.rightButton = (Button)this.findViewById(R.id.menu_aadj_right_btn);

		this.stepSpinner = (Spinner)this.findViewById(R.id.menu_aadj_step_spinner);
		
		// Only the title, step label and open, close and stop buttons get localized text; the four
		// direction buttons keep the text from the layout.
		menuTitle.setText(this.hubController.getLocalizations().getString("lbl_ant_adj_title"));
		stepTitle.setText(this.hubController.getLocalizations().getString("lbl_ant_adj_step"));
		this.openButton.setText(this.hubController.getLocalizations().getString("btn_ant_adj_ant_open"));
		this.closeButton.setText(this.hubController.getLocalizations().getString("btn_ant_adj_ant_close"));
		this.stopButton.setText(this.hubController.getLocalizations().getString("btn_ant_adj_ant_stop"));
		
		// Spinner entries come from a string-array resource, and onItemSelected parses each entry
		// as an integer.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.antenne_adjust_step, R.layout.antenna_step_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.stepSpinner.setAdapter(adapter);
		this.stepSpinner.setOnItemSelectedListener(this);
		// Index 2 is the third entry, so the array needs at least three items; the selection
		// listener then sets step from that entry.
		this.stepSpinner.setSelection(2, true);
		
		// Applies the connected state read above once all buttons are found.
		this.updateButtons();
	}

	/**
	 * Re-registers on each resume so hub callbacks target this instance even after another screen
	 * took them over.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.hubController.setActivity(this);
		this.hubController.setStateListener(this.satellitePoster);
		this.hubController.setHubListener(this.devicePoster);
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {

		// The step comes from the selected entry's text, not from position, e.g. "5" gives 5; any
		// entry that fails to parse sets 1.
		Object selectedStep = this.stepSpinner.getSelectedItem();

		try{
			this.step = Integer.parseInt(selectedStep.toString());
		}
		catch(Exception error){
			this.step = 1;
		}
	}

	/**
	 * Nothing to do; step keeps its last value.
	 */
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
