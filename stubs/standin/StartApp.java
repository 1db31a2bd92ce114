// The README's start command (not a test): starts the app under Robolectric with the stand-ins and prints its Home screen.
package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylavik.app.telecohub.view.AppStart;
import com.cylavik.app.telecohub.view.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric builds the manifest's Application (AppManager, through TestApplication); this
 * launches the MAIN/LAUNCHER activity, lets its posted tasks run (the version check against the
 * update-server stand-in among them) and prints each label and whether each button is enabled.
 * The five device stand-ins are in range, so a module opened from Home finds its device.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BleStandIn.add(new HubStandIn());
        BleStandIn.add(new AutoSatStandIn());
        BleStandIn.add(new PSatStandIn());
        BleStandIn.add(new BatteryStandIn());
        BleStandIn.add(new SolarStandIn());
        HomeActivity home = AppStart.launch();
        StringBuilder screen = new StringBuilder("\n=== " + home.getTitle() + ": "
                + home.getClass().getSimpleName() + " ===\n");
        print(home.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static String name(View view) {
        return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    }

    private static void print(View view, StringBuilder screen) {
        if (view instanceof Button) {
            screen.append(String.format("%-22s [%s] %s%n", name(view), ((Button) view).getText(),
                    view.isEnabled() ? "enabled" : "disabled"));
        } else if (view instanceof TextView) {
            screen.append(String.format("%-22s %s%n", name(view), ((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
