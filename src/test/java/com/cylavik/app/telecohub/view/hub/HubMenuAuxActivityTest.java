/*
 * Opens the aux screen from the hub drawer and edits input 1 and output 2 through their own
 * screens, checking the result on the hub. Each detail screen is launched from the aux screen and
 * loads the hub's settings before its send button is enabled. The test waits for that load before
 * it edits anything.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubMenuAuxActivityTest {
    @Test
    public void editsAnInputAndAnOutputOfTheHub() throws Exception {
        HubStandIn hub = new HubStandIn();
        HubMainActivity main = HubSession.open(hub, true);
        // The drawer is opened on main first, and fromDrawer then fires the aux item and returns
        // the started screen.
        main.onMenuClick(null);
        HubMenuAuxActivity aux = HubSession.fromDrawer(main, R.id.main_nav_view, R.id.nav_hub_aux, HubMenuAuxActivity.class);
        assertEquals("Door", ((TextView) aux.findViewById(R.id.menu_aux_in0_txt)).getText().toString());
        assertEquals("Pump", ((TextView) aux.findViewById(R.id.menu_aux_out1_txt)).getText().toString());

        aux.findViewById(R.id.menu_aux_in0_view).performClick();
        // The input screen is built from the intent that the click recorded.
        HubMenuAuxInActivity input = HubSession.started(aux, HubMenuAuxInActivity.class);
        CheckBox low = input.findViewById(R.id.menu_aux_in_low_alarm_chk);
        CheckBox high = input.findViewById(R.id.menu_aux_in_high_alarm_chk);
        // the hub alarms on the rising edge of input 1
        assertTrue(BleStandIn.waitFor(() -> high.isChecked() && input.findViewById(R.id.menu_aux_in_send_btn).isEnabled(), 5000));
        // The low and high alarm boxes are exclusive, so checking low unchecks high.
        low.performClick();
        assertFalse(high.isChecked());
        // typed over the whole name: the 12-byte limit counts the text that is replaced
        EditText name = input.findViewById(R.id.menu_aux_in_name_edt);
        assertEquals("Door", name.getText().toString());
        // replace over the whole length changes the name in a single edit.
        name.getText().replace(0, name.length(), "Front door");
        input.findViewById(R.id.menu_aux_in_send_btn).performClick();
        // The new name is stored at ioNames[0][0], and the alarm setting at index 1 of the hub's
        // alarm string must change to 'f'.
        assertTrue(BleStandIn.waitFor(() -> hub.ioNames[0][0].equals("Front door") && hub.alarmConfig.charAt(1) == 'f', 5000));

        aux.findViewById(R.id.menu_aux_out1_view).performClick();
        HubMenuAuxOutActivity output = HubSession.started(aux, HubMenuAuxOutActivity.class);
        EditText action = output.findViewById(R.id.menu_aux_out_high_action_edt);
        // The output screen fills its action field from the hub, and the text typed next must not
        // be overwritten by that load.
        assertTrue(BleStandIn.waitFor(() -> action.getText().toString().equals("Run"), 5000));
        action.setText("Start");
        output.findViewById(R.id.menu_aux_out_send_btn).performClick();
        // The high action of output 2 lands at ioNames[3][4] on the hub.
        assertTrue(BleStandIn.waitFor(() -> hub.ioNames[3][4].equals("Start"), 5000));
    }
}
