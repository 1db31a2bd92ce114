/*
 * Shows a localized admin login screen and sends the typed credentials to ServerApi on a
 * background LoginTask. When the parsed LoginResponse grants admin access, it is stored in the
 * shared AsatController and ASatPrivatePageActivity is opened with request code 221.
 * onActivityResult maps that page's result codes onto this activity's own result, and clears the
 * stored settings for most of them. The unlock button starts disabled and is enabled again by each
 * login result, by each return from the private page, and by onModuleReset when the service
 * reports a version. When the controller is already paused at creation, a progress dialog is shown
 * while a serial number is requested, and a 5 second Timer dismisses it.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.lannevex.PopupMessage;
import app.update.ServerApi;
import satellitedata.LoginResponse;
import satellitedata.ProtocolException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class ASatAdminPageActivity.<br>
 * Contains the login interface.
 * 
 */
public class ASatAdminPageActivity extends BaseActivity {

	/** The app component. */
	private AppContext appComponent;

	/** The session. */
	private AsatController session;

	/** The progress dialog. */
	private ProgressDialog progressDialog;

	/** The connected. */
	private boolean connected;

	/** The timer. */
	private Timer timer;

	/** The unlock button. */
	private Button unlockButton;

	/**
	 * Class LoginTask. Does the login on the server.
	 * 
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> {

		/** The username. */
		private String username;

		/** The password. */
		private String password;

		/** The activity. */
		private Activity activity;

		/**
		 * Instantiates a new login task.
		 * 
		 * @param activity
		 *            the activity
		 * @param username
		 *            the username
		 * @param password
		 *            the password
		 */
		private LoginTask(Activity activity, String username, String password) {
			// The activity is kept so onLoginResult can start the private page and show dialogs
			// from it; the credentials are fixed here, so later edits in the text fields do not
			// affect a running task.
			this.activity = activity;

			this.username = username;
			this.password = password;

		}

		/**
		 * Login.
		 * 
		 * @param params
		 *            the params
		 * @return the string
		 */
		protected String login(Void... params) {
			// Runs on the AsyncTask worker thread through doInBackground. Any exception from
			// ServerApi is turned into null, which onLoginResult reports as a server error rather
			// than as a wrong login.
			try {
				return ServerApi.getInstance().login(username, password);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * On login result.
		 * 
		 * @param result
		 *            the result
		 */
		protected void onLoginResult(String result) {
			// Runs on the UI thread through onPostExecute. The dialog and the button that
			// onLoginClick disabled are restored first, so every outcome below leaves the screen
			// usable.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			HubUtils.enableButton(ASatAdminPageActivity.this, unlockButton);
			if (result != null) {
				try {
					// Parsing can throw ProtocolException, which is handled below as a login
					// error; only a parsed response that grants admin access is stored in the
					// session.
					LoginResponse settings = new LoginResponse(result);
					if (settings.hasAdminAccess()) {
						session.setSettings(settings);
						// Saving the username lets onCreate prefill the username field next time.
						session.getDataStore().setUsername(
								settings.getUsername());
						Intent i = new Intent(activity,
								ASatPrivatePageActivity.class);
						// Request code 221 is the one onActivityResult checks before reading the
						// private page's result code.
						startActivityForResult(i, 221);
						HubUtils.sendLogAsync(settings.getUsername(),
								settings.getName(), settings.getEmail(),
								settings.getGroupIds(), session
										.getConnectedPeripheral().getUnit(),
								session.getSatService().getVersion(),
								"LOGIN-OK", null, activity);
					} else {
						// A valid response without admin access is logged with "NA" in the name,
						// email and group fields, and is shown as a wrong login.
						HubUtils.sendLogAsync(settings.getUsername(), "NA",
								"NA", "NA", session.getConnectedPeripheral()
										.getUnit(), session.getSatService()
										.getVersion(),
								"LOGIN-ACCESS-DENIED", null, activity);
						HubUtils.showInfoDialog(
								appComponent
										.getStrings()
										.getStringForCulture(
												"warn",
												session.getLocalizerInstance()
														.getCulture()),
								appComponent
										.getStrings()
										.getStringForCulture(
												"err_wrong_login",
												session.getLocalizerInstance()
														.getCulture()),
								appComponent.getStrings().getStringForCulture(
										"close",
										session.getLocalizerInstance()
												.getCulture()), activity);
					}
				} catch (ProtocolException ex) {
					// No LoginResponse exists when parsing fails, so the username passed to the
					// constructor is logged instead.
					HubUtils.sendLogAsync(username, "NA", "NA", "NA", session
							.getConnectedPeripheral().getUnit(), session
							.getSatService().getVersion(),
							"LOGIN-ERROR", null, activity);
					HubUtils.showInfoDialog(
							appComponent
									.getStrings()
									.getStringForCulture(
											"error",
											session.getLocalizerInstance()
													.getCulture()),
							appComponent.getStrings().getStringForCulture(
									"err_wrong_login",
									session.getLocalizerInstance().getCulture()),
							appComponent.getStrings().getStringForCulture(
									"close",
									session.getLocalizerInstance()
											.getCulture()), activity);
				}
			} else {
				// A null result, from an exception in login or a null reply, shows the server
				// error text.
				HubUtils.showInfoDialog(
						appComponent
								.getStrings()
								.getStringForCulture("error",
										session.getLocalizerInstance()
												.getCulture()),
						appComponent
								.getStrings()
								.getStringForCulture("err_admin_server",
										session.getLocalizerInstance()
												.getCulture()),
						appComponent.getStrings().getStringForCulture("close",
								session.getLocalizerInstance().getCulture()),
						activity);
			}

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(Void... params) {
			return login(params);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			onLoginResult(result);
		}

	}

	/**
	 * Show progress dialog.
	 */
	private void showProgressDialog() {
		// The dialog is set up and shown through a Handler on the main looper, so this part runs
		// on the UI thread whichever thread calls the method.
		Handler h = new Handler(getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				progressDialog
						.setTitle(appComponent
								.getStrings()
								.getStringForCulture(
										"progress_debug_serialnumber",
										session.getLocalizerInstance()
												.getCulture()));
				progressDialog
						.setMessage(appComponent
								.getStrings()
								.getStringForCulture(
										"progress_debug_serialnumber_get",
										session.getLocalizerInstance()
												.getCulture()));
				progressDialog.show();
			}
		});

		// This Handler uses the calling thread's looper, which is the main thread when called from
		// onCreate; the serial number request is delayed 1000 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// The dismiss timer starts only after the request returns. If the request
					// throws, the error is logged and the dialog stays until onModuleReset or a
					// login result dismisses it.
					session.getSatService().requestSerialNumber();
					startDismissTimer();
				} catch (Exception e) {
					Log.e("ASatAdminUpdateAct", e.getMessage(), e);
				}
			}
		}, 1000);
	}

	/**
	 * Start dismiss timer.
	 */
	private void startDismissTimer() {
		// Each call stores a new Timer, whose single task fires once after 5000 ms on the Timer's
		// own thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The dialog is touched only on the UI thread, so the dismissal is moved there
				// with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Cancelling ends the Timer's thread once its only task has run.
						stopDismissTimer();
					}
				});
			}

		}, 5000);
	}

	/**
	 * Cancel dismiss timer.
	 */
	private void stopDismissTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onModuleReset()
	 */
	@Override
	protected void onModuleReset() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The unlock button is enabled only when the satellite service reports a non-empty
		// version; a null or empty value leaves it as it was.
		String accessToken = session.getSatService().getVersion();
		if (accessToken != null && accessToken.length() > 0) {
			HubUtils.enableButton(ASatAdminPageActivity.this, unlockButton);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onSatelliteList(java.util.List)
	 */
	@Override
	protected void onSatelliteList(List<String> list) {
		// Each entry is followed by a newline, so ["A","B"] gives "A\nB\n"; an empty list gives an
		// empty message under the error title.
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
		// connected and the session's paused flag are cleared together, which keeps connected
		// equal to isPaused() as read in onCreate.
		session.resetSatService();
		session.setServiceActive(true);
		connected = false;
		session.setPaused(false);
		session.closeDrawerMenu();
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
		connected = true;
		session.setPaused(true);
		// The localized message is appended directly to the peripheral's name, so any separator
		// has to come from the string itself.
		HubUtils.showToast(
				session.getConnectedPeripheral().getName()
						+ appComponent
								.getStrings()
								.getStringForCulture(
										"msg_device_connected",
										session.getLocalizerInstance()
												.getCulture()), this,
				Toast.LENGTH_LONG);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * app.core.BaseActivity#onSatelliteSaved()
	 */
	@Override
	protected void onSatelliteSaved() {
		connected = false;
		session.setPaused(false);
		String message = appComponent.getStrings().getStringForCulture(
				"msg_device_disconnected",
				session.getLocalizerInstance().getCulture());
		// The same string is appended to the device name in onSatelliteRemoved, so it may begin
		// with a separator. With no name here, ": Disconnected" becomes "Disconnected". Only the
		// leading ": " is dropped; any later one stays in the text.
		if (message.startsWith(": ")) {
			message = message.substring(2);
		}
		HubUtils.showToast(message, this, Toast.LENGTH_LONG);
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only returns from the page started with code 221 are handled here, and the button is
		// enabled again whatever result came back.
		if (requestCode == 221) {
			HubUtils.enableButton(ASatAdminPageActivity.this, unlockButton);
			// Result 222 clears the stored settings, passes 222 to this activity's caller and
			// closes this page.
			if (resultCode == 222) {
				session.setSettings(null);
				setResult(222);
				finish();
			} else if (resultCode == 223) {
				// Custom flash
				session.setSettings(null);
				// A new Intent carries only the custom_flash filename on to the caller, with
				// result 223.
				Intent data2 = new Intent();
				String customFilename = data.getStringExtra("custom_flash");
				data2.putExtra("custom_flash", customFilename);
				setResult(223, data2);
				finish();
			} else if (resultCode == 224) {
				// Result 224 is passed on without clearing the settings, unlike 222 and 223.
				setResult(224);
				finish();
			} else if (resultCode == RESULT_OK) {
				// RESULT_OK clears the settings but keeps this page open, so the next unlock needs
				// a new login. Any other result leaves the settings in place.
				session.setSettings(null);

			}
			EditText passwordEdt = (EditText) findViewById(R.id.admin_password_edt);
			// The password field shows the fixed text "valid access token" while settings are
			// stored, and is cleared otherwise. onLoginClick skips the server while settings are
			// stored, so this text is not sent.
			passwordEdt
					.setText(session.getSettingsHolder() != null ? "valid access token"
							: "");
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
		setContentView(R.layout.activity_asat_adminpage);

		appComponent = (AppContext) AppContext.getControllerProvider()
				.getController();
		session = appComponent.getAutoSatController();
		connected = session.isPaused();
		// The activity attaches itself, drops any UI listener set earlier, routes module events to
		// modulePoster and clears the location listener.
		session.attachActivity(this);
		session.clearUiListener();
		session.setViewListener(modulePoster);

		session.clearLocationListener();

		// Back and outside touches cannot cancel the dialog, so it closes only through the dismiss
		// calls in this class.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		TextView titleTxt = (TextView) findViewById(R.id.admin_title_txt);
		TextView usernameTxt = (TextView) findViewById(R.id.admin_username_txt);
		TextView passwordTxt = (TextView) findViewById(R.id.admin_password_txt);
		TextView forgotPwdLink = (TextView) findViewById(R.id.admin_forgot_password_lnk);
		unlockButton = (Button) findViewById(R.id.admin_unlock_btn);

		titleTxt.setText(appComponent.getStrings().getStringForCulture(
				"txt_admin_title", session.getLocalizerInstance().getCulture()));
		usernameTxt.setText(appComponent.getStrings().getStringForCulture(
				"txt_admin_username", session.getLocalizerInstance().getCulture()));
		passwordTxt.setText(appComponent.getStrings().getStringForCulture(
				"txt_admin_password", session.getLocalizerInstance().getCulture()));
		// The link target comes from the unlocalized string btn_admin_forgot_pwd_link and the
		// label is localized. Both are wrapped in an anchor and parsed with HtmlCompat, and
		// LinkMovementMethod makes the link respond to taps.
		String htmlText = String.format("<a href=\"%s\">%s</a>", appComponent
				.getStrings().getString("btn_admin_forgot_pwd_link"),
				appComponent.getStrings().getStringForCulture(
						"btn_admin_forgot_pwd",
						session.getLocalizerInstance().getCulture()));
		forgotPwdLink
				.setText(HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT));
		forgotPwdLink.setMovementMethod(LinkMovementMethod.getInstance());
		unlockButton.setText(appComponent.getStrings().getStringForCulture(
				"btn_admin_login", session.getLocalizerInstance().getCulture()));

		// Prefills the username saved by a previous admin login; a null or empty value leaves the
		// field blank.
		String defaultUsername = session.getDataStore().getUsername();
		if (defaultUsername != null && defaultUsername.length() > 0) {
			EditText et = (EditText) findViewById(R.id.admin_username_edt);
			et.setText(defaultUsername);
		}
		HubUtils.disableButton(this, unlockButton);
		// When the controller is already paused, the serial number request and its progress dialog
		// start at once.
		if (connected) {
			showProgressDialog();
		}
	}

	/**
	 * On login click.
	 * 
	 * @param v
	 *            the v
	 */
	public void onLoginClick(View v) {
		// Both fields are trimmed, so leading or trailing spaces in a password are not sent.
		EditText usernameEdt = (EditText) findViewById(R.id.admin_username_edt);
		EditText passwordEdt = (EditText) findViewById(R.id.admin_password_edt);
		String username = usernameEdt.getText().toString().trim();
		String password = passwordEdt.getText().toString().trim();
		// With no stored settings a server login is needed; otherwise the private page opens
		// directly with the same request code 221.
		if (session.getSettingsHolder() == null) {
			if (HubUtils.isNetworkConnected(this)) {
				progressDialog.setTitle(appComponent.getStrings()
						.getStringForCulture(
								"msg_prog_login",
								session.getLocalizerInstance().getCulture()));
				progressDialog.show();
				// Disabling the button stops a second LoginTask from starting while one runs;
				// onLoginResult enables it again.
				HubUtils.disableButton(this, unlockButton);
				new LoginTask(this, username, password).execute();
			} else {
				HubUtils.showInfoDialog(appComponent.getStrings()
						.getStringForCulture(
								"warn",
								session.getLocalizerInstance().getCulture()),
						appComponent.getStrings().getStringForCulture(
								"err_no_connection_available",
								session.getLocalizerInstance().getCulture()),
						appComponent.getStrings().getStringForCulture("close",
								session.getLocalizerInstance().getCulture()),
						this);
			}
		} else {
			Intent i = new Intent(this, ASatPrivatePageActivity.class);
			startActivityForResult(i, 221);
		}

	}

}
