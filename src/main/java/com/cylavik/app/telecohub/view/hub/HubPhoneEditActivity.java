/*
 * Edits one phone number picked on the phone list screen and sends it to a hub module. The list
 * type, slot position and current number arrive as intent extras. setPhoneNumber writes the edited
 * text to the main unit when the type is 0 and to the relay otherwise, at the same position.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import messaging.ChannelException;

public class HubPhoneEditActivity extends Activity {

    private EditText phoneField;

    private HubController hub;
    private AppContext app;

    /**
     * 0 selects the main unit and any other value selects the relay. It defaults to 0 when the
     * extra is absent.
     */
    private int listType;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_phone_edit);

        listType = getIntent().getIntExtra("INTENT_PHONE_LIST", 0);
        position = getIntent().getIntExtra("INTENT_PHONE_POS", 0);

        phoneField = findViewById(R.id.menu_phone_edit_num_edt);

        app = ((AppContext) AppContext.getControllerProvider().getController());
        hub = app.getHubController();

        ((TextView) findViewById(R.id.menu_phone_edit_title)).setText(hub.getLocalizations().getString("lbl_cfg_phonenumber"));
        phoneField.setText(getIntent().getStringExtra("INTENT_PHONE_NUM"));
        ((Button) findViewById(R.id.menu_sms_phone_edit_send_btn)).setText(app.getStrings().getStringForCulture("send", hub.getLocalizations().getCulture()));
    }

    /**
     * Does nothing while the hub is not connected, and the screen stays open. Otherwise the
     * finally block closes the screen after the send attempt, whether it succeeded or threw.
     */
    public void setPhoneNumber(View view) {

        if (hub.isAutoReconnect()) {
            try {

                if (listType == 0) {
                    hub.getSessionHub().getMainUnit().setParameter(phoneField.getText().toString(), position);
                } else {
                    hub.getSessionHub().getRelay().setLabel(phoneField.getText().toString(), position);
                }

            } catch (ChannelException exc) {
                Log.e("HubPhoneEditActivity", exc.getMessage(), exc);
            } catch (Exception exc) {

            } finally {
                finish();
            }
        }
    }
}
