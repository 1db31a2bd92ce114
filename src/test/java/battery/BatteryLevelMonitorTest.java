/*
 * Runs BatteryLevelMonitor with real en-GB texts from the batt_localizations raw resource and a
 * BatteryNotifier. It reads back every notification Robolectric's NotificationManager recorded, to
 * check when warnings are posted, how they read and which channel they use.
 */
package battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.core.LocalizedStringParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryLevelMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BatteryLevelMonitor monitor(int threshold) throws Exception {
        // Texts are looked up in en-GB to match the expected strings below.
        LocalizedStringParser strings = new LocalizedStringParser(app.getResources().openRawResource(R.raw.batt_localizations));
        strings.setCulture("en-GB");
        return new BatteryLevelMonitor(strings, new BatteryNotifier(app, strings), threshold);
    }

    /** Feeds the level n times and returns the texts of all notifications posted so far. */
    private List<String> feed(BatteryLevelMonitor monitor, int level, int n) {
        for (int i = 0; i < n; i++) {
            monitor.onLevelChanged(level);
        }
        // The list is cumulative: it holds every notification posted since the test began, so the
        // sizes below count all of them.
        List<String> texts = new ArrayList<>();
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    @Test
    public void notifiesBelowTheThresholdThenAtItAndAtFiveLess() throws Exception {
        BatteryLevelMonitor monitor = monitor(30);
        // With threshold 30, a first reading of 25 posts a notice at once.
        assertEquals("[Battery charge 25% is below 30%]", feed(monitor, 25, 1).toString());
        // The next checks run on the 27th reading after the first, then on every 28th.
        assertEquals(1, feed(monitor, 25, 26).size());
        assertEquals("Warning: battery charge 25% is below 30%", feed(monitor, 25, 1).get(1));
        // Readings 29 to 55 post nothing. Reading 56, at 24, is below 30 - 5 = 25, so the third
        // notice uses the recharge text.
        assertEquals(2, feed(monitor, 24, 27).size());
        assertEquals("Battery charge 24% is below 25%: recharge now", feed(monitor, 24, 1).get(2));
        // After that, even 100 readings at 10 add nothing.
        assertEquals(3, feed(monitor, 10, 100).size());
        assertEquals("BATT_SOC_NOT_CHANNEL_ID", shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void staysQuietAtTheThresholdAndRearmsAfterRecovery() throws Exception {
        BatteryLevelMonitor monitor = monitor(20);
        // A level equal to the threshold, 20, is not below it, so 28 readings post nothing.
        assertEquals(0, feed(monitor, 20, 28).size());
        assertEquals(1, feed(monitor, 19, 28).size());
        // Above 20 + 5 the warning is armed at 20 again instead of waiting for 15.
        assertEquals(1, feed(monitor, 26, 28).size());
        assertEquals("Warning: battery charge 19% is below 20%", feed(monitor, 19, 28).get(1));
    }
}
