/*
 * Handles drawer selections for the solar screens. The info and device-list items open their
 * activity from hostActivity unless it is already showing, first finishing the current screen if
 * it is not SolarMainActivity, and other items only do that finishing. attach must supply the
 * showing activity and its drawer before any selection.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.solar.SolarMainActivity;
import com.cylavik.app.telecohub.view.solar.SolarMenuDeviceListActivity;
import com.cylavik.app.telecohub.view.solar.SolarMenuInfoActivity;

public class DrawerNavigationListener implements NavigationView.OnNavigationItemSelectedListener {

    private Activity hostActivity;
    /**
     * Screen whose drawer was used; its type decides what is finished and whether to navigate.
     */
    private Activity currentActivity;
    private DrawerLayout drawerLayout;

    public DrawerNavigationListener(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    public void attach(Activity currentActivity, DrawerLayout drawerLayout) {
        this.currentActivity = currentActivity;
        this.drawerLayout = drawerLayout;
    }

    /**
     * The main screen is never finished here.
     */
    public void finishCurrentIfNotMain() {
        if(!(this.currentActivity instanceof SolarMainActivity))
            this.currentActivity.finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        // Without a host or current activity no navigation happens, but the drawer below is still
        // closed.
        if (this.hostActivity != null && this.currentActivity != null) {
            switch (id) {
                case R.id.nav_solar_info:
                    // Selecting the screen already shown does nothing; e.g. from the info screen,
                    // choosing the list finishes info and opens the list.
                    if(!(this.currentActivity instanceof SolarMenuInfoActivity)) {
                        if(!(this.currentActivity instanceof SolarMainActivity))
                            this.finishCurrentIfNotMain();
                        intent = new Intent(this.hostActivity, SolarMenuInfoActivity.class);
                        this.hostActivity.startActivity(intent);
                    }
                    break;
                case R.id.nav_solar_list:
                    if(!(this.currentActivity instanceof SolarMenuDeviceListActivity)) {
                        if(!(this.currentActivity instanceof SolarMainActivity))
                            this.finishCurrentIfNotMain();
                        intent = new Intent(this.hostActivity, SolarMenuDeviceListActivity.class);
                        this.hostActivity.startActivity(intent);
                    }
                    break;
                default:
                    this.finishCurrentIfNotMain();
                    break;
            }
        }

        this.drawerLayout.closeDrawer(Gravity.START);
        // Returning true marks the item as selected in the NavigationView.
        return true;
    }
}
