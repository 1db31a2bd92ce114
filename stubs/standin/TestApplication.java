// Stand-in for the phone the app runs on: the app's own AppManager, started after the phone stand-ins (Bluetooth, sensors) are installed; not a part of the real app.
package standin;

import com.cylavik.app.telecohub.AppManager;

/**
 * Named in src/test/resources/robolectric.properties, so Robolectric starts the manifest's AppManager
 * through it: the Bluetooth LE and phone (Phone: sensors, location) stand-ins are in place before
 * AppManager builds the AppContext.
 */
public class TestApplication extends AppManager {
    @Override
    public void onCreate() {
        BleStandIn.install(this);
        Phone.install(this);
        super.onCreate();
    }
}
