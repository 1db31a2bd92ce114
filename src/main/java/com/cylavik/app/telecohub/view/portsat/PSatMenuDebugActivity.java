package com.cylavik.app.telecohub.view.portsat;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import satellitedata.SatelliteInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * represents the debug menu activity.
 */
public class PSatMenuDebugActivity extends BaseActivity {
	private PSatController presenter = null; 
	private SatelliteInfo deviceInfo = null;
	/**
	 * Gates the scan, send and factory reset handlers. It is kept equal to the presenter's manual
	 * mode.
	 */
	private boolean connected = false;
	private TextView barcodeLabel = null;
	private ProgressDialog progressDialog = null;
	private EditText barcodeInput = null;
	private Button scanButton = null;
	private Button sendButton = null;
	/**
	 * Holds only the most recently scheduled timer; cancelTimer acts on that one.
	 */
	private Timer dismissTimer = null;
	private AppContext appContainer = null;
	/**
	 * requests the serial number of satellite (for debug only).
	 */
	private void requestSerialNumber() {
		// Timeline: the dialog is shown on the main looper at once and the request goes out 1000
		// ms later. The dismiss timer then allows 5000 ms more, so without a reply the dialog
		// closes about 6 s after this call.
		new Handler(getMainLooper()).post(new Runnable() { // run on ui thread...
					@Override
					public void run() {
						progressDialog.setTitle(appContainer.getStrings().getStringForCulture(
							    "progress_debug_serialnumber", presenter.getLocalizer().getCulture()));
						progressDialog.setMessage(appContainer.getStrings().getStringForCulture(
								"progress_debug_serialnumber_get", presenter.getLocalizer().getCulture()));
						progressDialog.show();
					}
				});
		// delayed request...
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					PSatMenuDebugActivity.this.presenter.getSatManager().clearMessage();
					// add a dismiss timer...
					PSatMenuDebugActivity.this.scheduleDismissTimer();
				} catch (Exception e) {
					Log.e("PSatMenuDebugActivity", e.getMessage(), e);
				}
			}
		}, 1000);
	}
	/**
	 * sets the serial number of satellite (only for debug).
	 */
	private void setSerialNumber(final String str) {
		// Timeline from the call: at 0 ms the dialog is shown and the write is posted. At 500 ms
		// the message switches to the read text, and at 1000 ms the serial number is requested
		// back. At about 6000 ms the dismiss timer closes the dialog if nothing else has.
		new Handler(getMainLooper()).post(new Runnable() { // run on ui thread...
			@Override
			public void run() {
				progressDialog.setTitle(appContainer.getStrings().getStringForCulture(
					    "progress_debug_serialnumber", presenter.getLocalizer().getCulture()));
				progressDialog.setMessage(appContainer.getStrings().getStringForCulture(
						"progress_debug_serialnumber_set", presenter.getLocalizer().getCulture()));
				progressDialog.show();
			}
		});
		// The write is posted, so it goes out after this method returns. str is final because the
		// anonymous Runnable captures it.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					PSatMenuDebugActivity.this.presenter.getSatManager().setTargetNameField(str);
				} catch (Exception e) {
					Log.e("PSatMenuDebugActivity", e.getMessage(), e);
				}
			}
		});
		// change text of progress dialog...
		new Handler(getMainLooper()).postDelayed(new Runnable() { // run on ui thread...
					@Override
					public void run() {
						progressDialog.setMessage(appContainer.getStrings().getStringForCulture(
								"progress_debug_serialnumber_get", presenter.getLocalizer().getCulture()));
					}
				}, 500);
		// read the serial number back after a delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					PSatMenuDebugActivity.this.presenter.getSatManager().clearMessage();
					// add a dismiss timer...
					PSatMenuDebugActivity.this.scheduleDismissTimer();
				} catch (Exception e) {
					Log.e("PSatMenuDebugActivity", e.getMessage(), e);
				}
			}
		}, 1000);
	}
	/**
	 * schedules the timer to dismiss the progress dialog after 5 seconds even if no
	 * response has been received
	 */
	private void scheduleDismissTimer() {
		// Each call creates a new Timer with its own thread. Because the timer fires off the UI
		// thread, the dismissal is posted back with runOnUiThread.
		final Timer timer = new Timer();
		dismissTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// run on ui thread...
				PSatMenuDebugActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						// Cancelling after the single run ends the timer's thread.
						timer.cancel();
					}
				});
			}
		}, 5000);
	}
	/**
	 * cancels the dismiss timer...
	 */
	private void cancelTimer() {
		if (dismissTimer != null)
			dismissTimer.cancel();
	}
	/**
	 * dismisses the progress dialog and requests the serial number again.
	 */
	@Override
	protected void onSensorLost() {
		// Both lost and error start a new request, and each request schedules another dismiss
		// timer, so repeated failures keep retrying.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		requestSerialNumber();
	}
	
	/**
	 * dismisses the progress dialog and requests the serial number again.
	 */
	@Override
	protected void onSensorError() {
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		requestSerialNumber();	
	}
	
	/**
	 * dismisses the progress dialog and shows the current serial number.
	 */
	@Override
	protected void onSensorTimeout() {	
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		// Fills the #SN# placeholder with whatever getSerialNumber() holds. onCreate fills it with
		// an empty string until a value is read.
		barcodeLabel.setText(this.appContainer.getStrings().getStringForCulture(
				"txt_debug_code_title", this.presenter.getLocalizer().getCulture())
				.replace("#SN#", this.presenter.getSatManager().getLastMessage()));	
	}
	
	/**
	 * shows the given messages, one per line, in an error dialog.
	 * 
	 * @param data
	 *            the messages
	 */
	@Override
	protected void onSatelliteList(List data) {
		String s = "";
		Iterator i = data.iterator();
		while (i.hasNext())
			s += (String) i.next() + "\n";
		HubUtils .showInfoDialog(appContainer.getStrings().getStringForCulture("error",
				presenter.getLocalizer().getCulture()), s, appContainer.getStrings().getStringForCulture(
				"close", presenter.getLocalizer().getCulture()), this);
	}

	/**
	 * marks the device as disconnected and stops the BLE timer.
	 */
	@Override
	protected void onSatelliteUpdating() {
		connected = false;
		presenter.setManualMode(connected);
		presenter.setServiceActive(false);
		// The dialog is not cancelable by the user, so it is closed here, where no reply is
		// expected anymore.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		presenter.stopBleTimer();
	}

	/**
	 * stops the BLE timer.
	 */
	@Override
	protected void onSatelliteReady() {
		presenter.stopBleTimer();
	}

	/**
	 * marks the device as connected.
	 */
	@Override
	protected void onSatelliteRemoved() {
		connected = true;
		presenter.setManualMode(connected);
		HubUtils.showToast(presenter.readCurrentPeripheral().getName() + appContainer.getStrings()
		.getStringForCulture("msg_device_connected",	presenter.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
	}

	/**
	 * marks the device as disconnected and stops the BLE timer.
	 */
	@Override
	protected void onSatelliteSaved() {
		connected = false;
		presenter.setManualMode(connected);
		String msg = appContainer.getStrings().getStringForCulture("msg_device_disconnected",
				presenter.getLocalizer().getCulture());
		if (msg.startsWith(": "))
			msg = msg.substring(2);
		HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		presenter.stopBleTimer();
	}

	/**
	 * shows a popup message received from the satellite.
	 * 
	 * @param message
	 *            the received data
	 */
	@Override
	protected void onInfoReceived(PopupMessage message) {
		HubUtils.showTimedAlert(appContainer.getStrings().getStringForCulture("msg_generic_popup_title",
				presenter.getLocalizer().getCulture()), message.getMessage(),
				message.getDuration(), this);
	}

	/**
	 * handles the result of the scan operation (if any).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 900 is the request code used in onScanClick. data is read only on RESULT_OK; otherwise
		// the input keeps its text.
		if (requestCode == 900) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				barcodeInput.setText(contents);
			}
		}
	}

	/**
	 * Called when the activity is created. Localizes the views and requests
	 * the serial number if connected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psat_debug);
		appContainer = (AppContext) AppContext.getControllerProvider().getController(); 
		presenter = appContainer.getPortSatController();
		connected = presenter.isManualMode();
		// Listeners are cleared and this screen's callback is set before any serial number request
		// is sent below.
		presenter.attachActivity(this);
		presenter.clearListener();
		presenter.setCallback(sensorPoster);
		presenter.clearLocationListener();
		progressDialog = new ProgressDialog(this);
		// The user cannot cancel it; it closes only through the dismiss timer or the callbacks
		// that dismiss it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Read only when connected; it stays null otherwise.
		deviceInfo = connected ? presenter.readCurrentPeripheral().getUnit() : null;
		// Resource the text views
		TextView title = (TextView) findViewById(R.id.txt_debug_title);
		barcodeLabel = (TextView) findViewById(R.id.debug_barcode_txt);
		barcodeInput = (EditText) findViewById(R.id.debug_barcode_edt);
		scanButton = (Button) findViewById(R.id.debug_barcode_scan_btn);
		sendButton = (Button) findViewById(R.id.debug_barcode_send_btn);
		TextView labelReset = (TextView) findViewById(R.id.debug_factory_reset_txt);
		Button buttonReset = (Button) findViewById(R.id.debug_factory_reset_btn);
		// localize some elements...
		title.setText(appContainer.getStrings().getStringForCulture(
				"txt_debug_title", presenter.getLocalizer().getCulture()));
		String barText = appContainer.getStrings().
				getStringForCulture("txt_debug_code_title", presenter.getLocalizer().getCulture()).replace("#SN#", "");
		barcodeLabel.setText(barText);
		barcodeInput.setText("");
		scanButton.setText(appContainer.getStrings().
				getStringForCulture("btn_debug_barcode_scan", presenter.getLocalizer().getCulture()));
		sendButton.setText(appContainer.getStrings().
				getStringForCulture("btn_debug_barcode_send", presenter.getLocalizer().getCulture()));
		labelReset.setText(appContainer.getStrings().
				getStringForCulture("txt_private_factory_reset_title", presenter.getLocalizer().getCulture()));
		buttonReset.setText(appContainer.getStrings().
				getStringForCulture("btn_private_factory_reset", presenter.getLocalizer().getCulture()));
		// check if async process is running...
		if (presenter.getSatManager().isSearching()) {
			progressDialog.setMessage(presenter.getLocalizer().getString("msg_upd_async_running"));
			progressDialog.show();
		} else if (connected)
			requestSerialNumber();
	}

	/**
	 * Handles click on the factory reset button.
	 * 
	 * @param view
	 *            requires the current view
	 */
	public void onFactoryResetClick(View view) {
		if (connected) {
			LocalizedStringParser ls = appContainer.getStrings();
			LocalizedStringParser ld = this.presenter.getLocalizer();
			try {
				// The confirmation appears only if sendLock() returns without throwing. The
				// session reset and finish() run only after the user confirms.
				presenter.getSatManager().sendLock();
				// show successful message and finish this activity with result
				// (factory reset)
				HubUtils.showNeutralDialog(ls.getStringForCulture("info",
						ld.getCulture()),
						ls.getStringForCulture("msg_factory_sent",
								ld.getCulture()), ls.getStringForCulture("ok",
								ld.getCulture()), this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								presenter.resetSession();
								presenter.setServiceActive(true);
								connected = false;
								presenter.setManualMode(connected);
								// send return code to the parent activity
								setResult(222);
								finish();
							}
						});
			} catch (ChannelException e) {
				HubUtils.showInfoDialog(
						ls.getStringForCulture("error", ld.getCulture()),
						e.getMessage(),
						ls.getStringForCulture("close", ld.getCulture()), this);
				Log.e("PSatMenuDebugActivity", e.getMessage(), e);
			} catch (Exception e) {
				Log.e("PSatMenuDebugActivity", e.getMessage(), e);
			}
		}
	}

	/**
	 * Handles click on the serial number scanner button.
	 * 
	 * @param view
	 *            requires the current view
	 */
	public void onScanClick(View view) {
		if (connected) {
			try {
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "PRODUCT_MODE"); // constrains scan
																// to be on 1d
																// code only.
				intent.putExtra("SCAN_FORMATS", "CODE_39");
				// This request code must match the check in onActivityResult.
				startActivityForResult(intent, 900);
			} catch (Exception e) {
				// Reached when no installed app handles the scan intent; the store page of the
				// scanner app is opened instead.
				Uri marketUri = Uri
						.parse("market://details?id=com.google.zxing.client.android");
				startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
			}
		}
	}

	/**
	 * Handles click on the serial number send button.
	 * 
	 * @param view
	 *            requires the current view
	 */
	public void onSendClick(View view) {
		if (connected) {
			// The input is cleared right away, while the write itself runs later from the posted
			// handler.
			setSerialNumber(barcodeInput.getText().toString());
			// clear input
			barcodeInput.setText("");
		}
	}
}
