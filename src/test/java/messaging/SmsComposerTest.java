/*
 * Runs commands through the hub controller under Robolectric. Each one is expected to start an
 * ACTION_SENDTO intent to the stored hub number, with an sms_body made of a localized description
 * and the command code in brackets. Before any number is stored, the command throws
 * NoNumberException. The intents are read from the shadow of the activity handed to setActivity.
 */
package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppContext;
import app.bootloader.HubController;
import device.peripherals.IoPoint;

@RunWith(RobolectricTestRunner.class)
public class SmsComposerTest {
    @Test
    public void commandsGoAsLocalizedSmsToTheHubNumberWhenBleIsDown() throws Exception {
        AppContext app = (AppContext) AppContext.getControllerProvider().getController();
        app.showHub(RuntimeEnvironment.getApplication());
        HubController hub = app.getHubController();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SMS intents are started from this activity, so its shadow is where the asserts find
        // them.
        hub.setActivity(activity);

        try {
            hub.getClimaData().powerOff();
            fail("no hub number stored yet");
        } catch (NoNumberException expected) {
        }
        // The number set here becomes the sms: URI of every later message.
        hub.getStore().setHubSmsNum("+390000000001");

        hub.getClimaData().powerOff();
        // getNextStartedActivity removes the intent it returns, so each later assert sees only the
        // message of the call just before it.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+390000000001", sms.getDataString());
        assertEquals("Air conditioner off (700324400000)", sms.getStringExtra("sms_body"));

        hub.getClimaData().setFanLevel(22);
        assertEquals("Air conditioner to 22 degrees (700322470000)",
                shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));

        hub.getSessionHub().getRelay().getState().setActive(true);
        // pulse() with the relay state active sends the alarm-settings message.
        hub.getSessionHub().getRelay().pulse();
        assertEquals("Set alarm settings (40041" + "0".repeat(21) + ")",
                shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));

        hub.getSessionHub().getTracker().setDirection(IoPoint.Direction.Input, -1);
        assertEquals("Send inputs/outputs status (2200)",
                shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
    }
}
