/*
 * Handles picks in the battery navigation drawer. attach records the screen now shown and its
 * drawer; a pick then starts the chosen battery screen from the host activity, first finishing the
 * current screen through detach. Picking the screen already shown only closes the drawer. attach
 * must have run before any pick, because the drawer is closed on every path.
 */
package drawer;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.batt.BatteryMainActivity;
import com.cylavik.app.telecohub.view.batt.BatteryMenuDeviceListActivity;
import com.cylavik.app.telecohub.view.batt.BatteryMenuInfoActivity;

/**
 * Opens battery screens through the host activity. The current screen is finished first unless it
 * is BatteryMainActivity.
 */
public class DrawerHelper implements NavigationView.OnNavigationItemSelectedListener {

    private Activity hostActivity;
    private Activity currentActivity;
    private DrawerLayout drawerLayout;

    public DrawerHelper(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    public void attach(Activity currentActivity, DrawerLayout drawerLayout) {
        this.currentActivity = currentActivity;
        this.drawerLayout = drawerLayout;
    }

    /**
     * Keeps BatteryMainActivity open so it stays under the screen started next, while any other
     * battery screen is finished and replaced.
     */
    public void detach() {
        if(!(this.currentActivity instanceof BatteryMainActivity))
            this.currentActivity.finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        // If either activity is missing, nothing is started or finished, but the drawer still
        // closes below.
        if (this.hostActivity != null && this.currentActivity != null) {
            switch (id) {
                case R.id.nav_batt_info:
                    // When the info screen is already the current one, it is neither finished nor
                    // started again.
                    if(!(this.currentActivity instanceof BatteryMenuInfoActivity)) {
                        this.detach();
                        intent = new Intent(this.hostActivity, BatteryMenuInfoActivity.class);
                        this.hostActivity.startActivity(intent);
                    }
                    break;
                case R.id.nav_batt_list:
                    if(!(this.currentActivity instanceof BatteryMenuDeviceListActivity)) {
                        this.detach();
                        intent = new Intent(this.hostActivity, BatteryMenuDeviceListActivity.class);
                        this.hostActivity.startActivity(intent);
                    }
                    break;
                // Any other item (nav_batt_close) only finishes the current screen, and only when
                // it is not BatteryMainActivity.
                default:
                    this.detach();
                    break;
            }
        }

        // Returning true tells NavigationView that the pick was handled, so the item is shown as
        // selected.
        this.drawerLayout.closeDrawer(Gravity.START);
        return true;
    }
}
