/*
 * Changes the hub's alarm settings on the notify screen and sends them. It then shows that a
 * notify screen opened with Bluetooth off keeps the sent values. The screen loads the hub's
 * settings before its send button is enabled, and the test waits for that. After the send, both
 * the hub's alarm string and the app's store must reflect the change.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubMenuNotifyActivityTest {
    @Test
    public void sendsTheAlarmSettingsAndShowsThemAgainOffline() throws Exception {
        HubStandIn hub = new HubStandIn();
        HubMainActivity main = HubSession.open(hub, true);
        main.onMenuClick(null);
        HubMenuNotifyActivity screen = HubSession.fromDrawer(main, R.id.main_nav_view, R.id.nav_hub_notify, HubMenuNotifyActivity.class);
        CheckBox alarm = screen.findViewById(R.id.menu_notify_config_alarm_chk);
        Spinner volts = screen.findViewById(R.id.menu_notify_config_vbatt_spin);
        // The screen starts with the alarm checked and "11.9 V" selected, as read from the hub.
        assertTrue(BleStandIn.waitFor(() -> alarm.isChecked() && volts.getSelectedItem().toString().equals("11.9 V")
                && screen.findViewById(R.id.menu_notify_send_btn).isEnabled(), 5000));

        // The alarm box is unchecked and the voltage box toggled before a single send carries
        // both.
        alarm.performClick();
        screen.findViewById(R.id.menu_notify_config_vbatt_chk).performClick();
        screen.findViewById(R.id.menu_notify_send_btn).performClick();
        // The hub's string must start with "0" and hold "619" at indices 12 to 14. The app's store
        // must also read the alarm as off.
        assertTrue(BleStandIn.waitFor(() -> hub.alarmConfig.startsWith("0") && hub.alarmConfig.substring(12, 15).equals("619")
                && !AppStart.appContext().getHubController().getStore().isAlarmStatus(), 5000));

        BleStandIn.setBluetoothEnabled(false);
        assertTrue(BleStandIn.waitFor(() -> "Bluetooth is off.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // This second screen is built while Bluetooth is off, so it can only show what the app
        // stored from the send.
        HubMenuNotifyActivity offline = Robolectric.buildActivity(HubMenuNotifyActivity.class).setup().get();
        assertFalse(((CheckBox) offline.findViewById(R.id.menu_notify_config_alarm_chk)).isChecked());
    }
}
