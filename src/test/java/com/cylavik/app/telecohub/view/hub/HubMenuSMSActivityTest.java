/*
 * Loads and sends the hub's GSM settings on the SMS screen, then edits a phone through the phone
 * list and the phone editor screens. The number and the APN each have their own send button. The
 * phone editor finishes after it sends. Walking back from the editor to the SMS screen reloads
 * that screen, so a number changed on the hub meanwhile shows up there.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubMenuSMSActivityTest {
    @Test
    public void showsAndSendsTheHubsGsmSettingsAndPhones() throws Exception {
        HubStandIn hub = new HubStandIn();
        HubMainActivity main = HubSession.open(hub, true);
        // The number is set after the session opens but before the screen, so the screen loads
        // this value.
        hub.smsNumber = "+390000000088";
        main.onMenuClick(null);
        HubMenuSMSActivity screen = HubSession.fromDrawer(main, R.id.main_nav_view, R.id.nav_hub_sms, HubMenuSMSActivity.class);
        EditText number = screen.findViewById(R.id.menu_sms_config_num_edt);
        EditText apn = screen.findViewById(R.id.menu_sms_config_loc_apn_edt);
        assertTrue(BleStandIn.waitFor(() -> number.getText().toString().equals("+390000000088")
                && apn.getText().toString().equals("internet.example"), 5000));

        number.setText("+390000000077");
        // Each field is sent with its own button, and both values are then checked on the hub
        // together.
        screen.findViewById(R.id.menu_sms_config_send_btn).performClick();
        apn.setText("web.example");
        screen.findViewById(R.id.menu_sms_config_loc_send_btn).performClick();
        assertTrue(BleStandIn.waitFor(() -> hub.smsNumber.equals("+390000000077") && hub.apn.equals("web.example"), 5000));

        screen.findViewById(R.id.menu_sms_phonelist_list_btn).performClick();
        HubPhoneListActivity list = HubSession.started(screen, HubPhoneListActivity.class);
        ListView rows = list.findViewById(R.id.list_phones);
        // The list must hold more than one phone, because the second row is the one edited.
        assertTrue(BleStandIn.waitFor(() -> rows.getChildCount() > 1 && phone(rows, 0).equals("+390000000001"), 5000));
        // Tapping the second row opens the editor for phone index 1.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        HubPhoneEditActivity edit = HubSession.started(list, HubPhoneEditActivity.class);
        ((EditText) edit.findViewById(R.id.menu_phone_edit_num_edt)).setText("+390000000055");
        edit.findViewById(R.id.menu_sms_phone_edit_send_btn).performClick();
        assertTrue(BleStandIn.waitFor(() -> hub.gsmPhones[1].equals("+390000000055"), 5000));
        // A successful send also closes the editor.
        assertTrue(edit.isFinishing());

        // the hub's number changed meanwhile: the screen shows it on coming back
        hub.smsNumber = "+390000000066";
        // Going back from the editor and then from the list brings the SMS screen to the front
        // again, where it reads the hub anew.
        HubSession.back(edit, list);
        HubSession.back(list, screen);
        assertTrue(BleStandIn.waitFor(() -> number.getText().toString().equals("+390000000066"), 5000));
    }

    private static String phone(ListView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.phone_cell_num)).getText().toString();
    }
}
