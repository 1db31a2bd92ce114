/*
 * Admin login page tied to the shared PSatController. onCreate attaches this activity to the
 * controller, labels the views in the controller's culture and pre-fills the last username.
 * onLoginClick then either runs LoginTask against ServerApi or, when the controller already holds
 * login settings, opens PSatPrivatePageActivity directly. A successful admin login stores the
 * LoginResponse as the controller's settings and opens the private page with request code 221,
 * whose result onActivityResult either passes back to this activity's caller or uses to clear the
 * settings. The overridden satellite callbacks switch manual mode and show toasts or dialogs while
 * the page is open.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.psat.PSatController;
import app.update.ServerApi;
import app.lannevex.PopupMessage;
import satellitedata.LoginResponse;
import satellitedata.ProtocolException;

import java.util.List;

public class PSatAdminPageActivity extends BaseActivity {

    /**
     * Spinner dialog that back presses and outside taps cannot cancel; shown while LoginTask runs
     * and dismissed in onLoginResult or onSensorTimeout.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared controller taken from the app state; this activity attaches itself to it in onCreate.
     */
    private PSatController presenter;

    private AppContext appState;

    /**
     * Starts as the controller's manual mode and then follows it: set true where manual mode is
     * turned on and false where it is turned off.
     */
    private boolean connected;

    /**
     * Disabled while a login runs; re-enabled when the login finishes, when the private page
     * returns, and on sensor timeout if a last message exists.
     */
    private Button unlockButton;

    @Override
    protected void onSatelliteList(List info) {

        // Joins the string form of every entry, each followed by a newline, so entries a and b
        // give a, newline, b, newline; an empty list gives an empty message.
        String msg = "";
        for (Object m : info)
            msg += m + "\n";
        HubUtils.showInfoDialog(appState.getStrings().getStringForCulture("error", presenter.getLocalizer().getCulture()), msg,
                appState.getStrings().getStringForCulture("close", presenter.getLocalizer().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {
        presenter.resetSession();
        presenter.setServiceActive(true);
        connected = false;
        presenter.setManualMode(false);
        presenter.stopBleTimer();
    }

    @Override
    protected void onSatelliteReady() {
        presenter.stopBleTimer();
    }

    @Override
    protected void onSatelliteRemoved() {
        connected = true;
        presenter.setManualMode(true);
        // The device name is joined directly to the localized text, with no separator added here.
        HubUtils.showToast(presenter.readCurrentPeripheral().getName() + appState.getStrings().getStringForCulture("msg_device_connected", presenter.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        presenter.setManualMode(false);
        String msg = appState.getStrings().getStringForCulture("msg_device_disconnected", presenter.getLocalizer().getCulture());
        // When the text starts with ": ", only that leading ": " is removed, because no device name
        // is put in front of it here. Any later ": " stays in the text.
        if (msg.startsWith(": "))
            msg = msg.substring(2);
        HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onInfoReceived(PopupMessage event) {
        HubUtils.showTimedAlert(appState.getStrings().getStringForCulture("msg_generic_popup_title", presenter.getLocalizer().getCulture()),
                event.getMessage(), event.getDuration(), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 221 is the request code both private-page launches use. The button is re-enabled for any
        // result code, and after the switch the password field shows the placeholder "valid access
        // token" whenever settings remain, or is emptied otherwise.
        if (requestCode == 221) {
            // result from the private page

            HubUtils.enableButton(this, unlockButton);

            switch (resultCode) {
                // Clears the stored login, hands 222 to this activity's caller and closes the
                // page.
                case 222:
                    presenter.setSettings(null);
                    setResult(222);
                    finish();
                    break;

                // Clears the login and forwards the "custom_flash" extra to the caller under the
                // same key; data must be non-null for this result, or getStringExtra throws.
                case 223:
                    presenter.setSettings(null);
                    String firmware = data.getStringExtra("custom_flash");

                    Intent intent = new Intent();
                    intent.putExtra("custom_flash", firmware);
                    setResult(223, intent);
                    finish();
                    break;

                // Passes 224 on and closes, but unlike 222 and 223 it keeps the stored settings.
                case 224:
                    setResult(224);
                    finish();
                    break;

                // The login is cleared but the page stays open, so the next click logs in again.
                case Activity.RESULT_OK:
                    presenter.setSettings(null);
                    break;
                // Any other code, such as RESULT_CANCELED, keeps the settings, so the next login
                // click reopens the private page without a server call.
                default:
                    break;
            }

            // refresh password field
            ((EditText) findViewById(R.id.admin_password_edt)).setText(presenter.getSettings() != null ? "valid access token" : "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psat_adminpage);

        appState = (AppContext) AppContext.getControllerProvider().getController();
        presenter = appState.getPortSatController();

        connected = presenter.isManualMode();

        presenter.attachActivity(this);
        presenter.clearListener();
        presenter.setCallback(sensorPoster);
        presenter.clearLocationListener();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        TextView titleText = (TextView) findViewById(R.id.admin_title_txt);
        TextView textUsername = (TextView) findViewById(R.id.admin_username_txt);
        TextView textPassword = (TextView) findViewById(R.id.admin_password_txt);
        TextView textForgotPassword = (TextView) findViewById(R.id.admin_forgot_password_lnk);
        unlockButton = (Button) findViewById(R.id.admin_unlock_btn);

        titleText.setText(appState.getStrings().getStringForCulture("txt_admin_title", presenter.getLocalizer().getCulture()));
        textUsername.setText(appState.getStrings().getStringForCulture("txt_admin_username", presenter.getLocalizer().getCulture()));
        textPassword.setText(appState.getStrings().getStringForCulture("txt_admin_password", presenter.getLocalizer().getCulture()));

        String linkLabel = appState.getStrings().getStringForCulture("btn_admin_forgot_pwd", presenter.getLocalizer().getCulture());
        String linkUrl = appState.getStrings().getString("btn_admin_forgot_pwd_link");
        // Builds an HTML anchor from the localized label and the link URL; the URL is looked up
        // without a culture, and LinkMovementMethod lets a tap open the link.
        CharSequence spanned = HtmlCompat.fromHtml(String.format("<a href=\"%s\">%s</a>", linkUrl, linkLabel), Html.FROM_HTML_MODE_COMPACT);

        textForgotPassword.setText(spanned);
        textForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());

        unlockButton.setText(appState.getStrings().getStringForCulture("btn_admin_login", presenter.getLocalizer().getCulture()));

        // Only a non-null, non-empty stored username is put into the field; otherwise the field
        // keeps its layout value.
        String lastUsername = presenter.getPreferences().getUsername();
        if (lastUsername != null && lastUsername.length() > 0) {
            EditText editUsername = (EditText) findViewById(R.id.admin_username_edt);
            editUsername.setText(lastUsername);
        }
    }

    /**
     * Both fields are trimmed, so " admin " is sent as "admin". With no stored settings a login
     * runs only when a network is connected, and otherwise a warning dialog appears. With settings
     * already stored, the private page opens without asking the server and the typed values are
     * ignored.
     */
    public void onLoginClick(View target) {

        EditText editUsername = (EditText) findViewById(R.id.admin_username_edt);
        EditText editPassword = (EditText) findViewById(R.id.admin_password_edt);

        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString().trim();

        if (presenter.getSettings() == null) {
            if (HubUtils.isNetworkConnected(this)) {
                progressDialog.setTitle(appState.getStrings().getStringForCulture("msg_prog_login", presenter.getLocalizer().getCulture()));
                progressDialog.show();
                // Disabling the button before starting the task keeps further taps from launching
                // a second login while the first is running.
                HubUtils.disableButton(this, unlockButton);
                new PSatAdminPageActivity.LoginTask(this, username, password).execute();
            }
            else {
                // No connection available: shows error
                HubUtils.showInfoDialog(appState.getStrings().getStringForCulture("warn", presenter.getLocalizer().getCulture()),
                        appState.getStrings().getStringForCulture("err_no_connection_available", presenter.getLocalizer().getCulture()),
                        appState.getStrings().getStringForCulture("close", presenter.getLocalizer().getCulture()), this);
            }
        }
        else {
            // opens the private page
            startActivityForResult(new Intent(this, PSatPrivatePageActivity.class), 221);
        }
    }

    /**
     * The button comes back only when the satellite manager holds a non-empty last message; with
     * null or empty it stays as it was.
     */
    @Override
    protected void onSensorTimeout() {

        // closes progress if needed
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // enables login button
        String token = presenter.getSatManager().getLastMessage();
        if (token != null && token.length() > 0)
            HubUtils.enableButton(this, unlockButton);
    }

    /**
     * doInBackground runs login on a worker thread, and onPostExecute hands the result to
     * onLoginResult on the UI thread. As an inner class it reads the activity's dialog, button,
     * presenter and app state directly.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        private String username, password;
        private Activity activity;

        private LoginTask(Activity aActivity, String aUsername, String aPassword) {
            activity = aActivity;

            username = aUsername;
            password = aPassword;
        }

        /**
         * Any exception from the server call becomes null, which onLoginResult reports as an admin
         * server error without sending a log.
         */
        protected String login(Void... params) {
            try {
                return ServerApi.getInstance().login(username, password);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The dialog is dismissed and the button re-enabled before branching, so every outcome
         * leaves the page usable. A non-null result is parsed as a LoginResponse; a
         * ProtocolException in that block logs LOGIN-ERROR with the typed username and shows the
         * wrong-login dialog.
         */
        protected void onLoginResult(final String result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            HubUtils.enableButton(PSatAdminPageActivity.this, unlockButton);

            if (result != null) {
                try {
                    LoginResponse response = new LoginResponse(result);

                    // Admin access stores the response as the controller's settings and its
                    // username in preferences, opens the private page with request code 221 and
                    // logs LOGIN-OK with the account's name, email and group ids.
                    if (response.hasAdminAccess()) {
                        presenter.setSettings(response);
                        presenter.getPreferences().setUsername(response.getUsername());
                        Intent intent = new Intent(activity, PSatPrivatePageActivity.class);
                        startActivityForResult(intent, 221);
                        HubUtils.sendLogAsync(response.getUsername(), response.getName(), response.getEmail(),
                                response.getGroupIds(), presenter.readCurrentPeripheral().getUnit(),
                                presenter.getSatManager().getLastMessage(),
                                "LOGIN-OK", null, activity);
                    }
                    else {
                        // Without admin access nothing is stored; the log uses "NA" for name,
                        // email and groups, and a wrong-login warning is shown.
                        HubUtils.sendLogAsync(response.getUsername(), "NA", "NA", "NA",
                                presenter.readCurrentPeripheral().getUnit(),
                                presenter.getSatManager().getLastMessage(),
                                "LOGIN-ACCESS-DENIED", null, activity);

                        HubUtils.showInfoDialog(appState.getStrings().getStringForCulture("warn", presenter.getLocalizer().getCulture()),
                                appState.getStrings().getStringForCulture("err_wrong_login", presenter.getLocalizer().getCulture()),
                                appState.getStrings().getStringForCulture("close", presenter.getLocalizer().getCulture()), activity);
                    }
                } catch (ProtocolException e) {
                    // shows error
                    HubUtils.sendLogAsync(username, "NA", "NA", "NA",
                            presenter.readCurrentPeripheral().getUnit(),
                            presenter.getSatManager().getLastMessage(),
                            "LOGIN-ERROR", null, activity);

                    // Shown under the error title, unlike the warning title used when access is
                    // denied.
                    HubUtils.showInfoDialog(appState.getStrings().getStringForCulture("error", presenter.getLocalizer().getCulture()),
                            appState.getStrings().getStringForCulture("err_wrong_login", presenter.getLocalizer().getCulture()),
                            appState.getStrings().getStringForCulture("close", presenter.getLocalizer().getCulture()), activity);
                }
            }
            else {
                // shows error
                HubUtils.showInfoDialog(appState.getStrings().getStringForCulture("error", presenter.getLocalizer().getCulture()),
                        appState.getStrings().getStringForCulture("err_admin_server", presenter.getLocalizer().getCulture()),
                        appState.getStrings().getStringForCulture("close", presenter.getLocalizer().getCulture()), activity);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            onLoginResult(result);
        }
    }
}
