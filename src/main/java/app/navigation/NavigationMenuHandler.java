/*
 * Handles drawer menu choices by switching between the ASat screens. The constructor fixes the
 * activity that starts new screens, and attach records the screen now showing plus its drawer;
 * until attach is called, a choice only returns true. For a known item whose screen is not already
 * showing, the current screen is finished unless it is the main one, and the target is started
 * from the host activity. The drawer is then closed whenever one is attached.
 */
package app.navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.autosat.ASatMainActivity;
import com.cylavik.app.telecohub.view.autosat.ASatMenuDebugActivity;
import com.cylavik.app.telecohub.view.autosat.ASatMenuDeviceListActivity;
import com.cylavik.app.telecohub.view.autosat.ASatMenuInfoActivity;
import com.cylavik.app.telecohub.view.autosat.ASatMenuLangActivity;
import com.cylavik.app.telecohub.view.autosat.ASatMenuSatListActivity;
import com.cylavik.app.telecohub.view.autosat.ASatMenuSmartActivity;
import com.cylavik.app.telecohub.view.autosat.ASatMenuUpdateActivity;

public class NavigationMenuHandler implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawerLayout;
    /**
     * hostActivity starts every new screen, while currentActivity is the screen that is checked
     * and finished, and the two may differ.
     */
    private Activity hostActivity;
    private Activity currentActivity;

    public NavigationMenuHandler(Activity activity) {
        hostActivity = activity;
    }

    /**
     * Call again whenever another screen takes over the drawer, so the checks compare against that
     * screen.
     */
    public void attach(Activity activity, DrawerLayout drawer) {
        currentActivity = activity;
        drawerLayout = drawer;
    }

    public void finishIfNotMain() {
        // Needs attach first: with no current activity this throws NullPointerException. The main
        // screen is kept, so it stays beneath the new screen.
        if (!(currentActivity instanceof ASatMainActivity)) {
            currentActivity.finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        // Both activities must be set, otherwise no screen changes, though the drawer still closes
        // if one is attached.
        if (hostActivity != null) {
            if (currentActivity != null) {
                switch (id) {
                    case R.id.nav_asat_debug: {
                        // Choosing the screen already shown starts nothing and only closes the
                        // drawer; e.g. from the info screen, picking debug finishes info and
                        // starts debug, while from the main screen, main stays open under debug.
                        if (!(currentActivity instanceof ASatMenuDebugActivity)) {
                            finishIfNotMain();
                            intent = new Intent(hostActivity, ASatMenuDebugActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    } break;
                    case R.id.nav_asat_info: {
                        if (!(currentActivity instanceof ASatMenuInfoActivity)) {
                            finishIfNotMain();
                            intent = new Intent(hostActivity, ASatMenuInfoActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    } break;
                    case R.id.nav_asat_lang: {
                        if (!(currentActivity instanceof ASatMenuLangActivity)) {
                            finishIfNotMain();
                            intent = new Intent(hostActivity, ASatMenuLangActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    } break;
                    case R.id.nav_asat_list: {
                        if (!(currentActivity instanceof ASatMenuDeviceListActivity)) {
                            finishIfNotMain();
                            intent = new Intent(hostActivity, ASatMenuDeviceListActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    } break;
                    case R.id.nav_asat_sat_list: {
                        if (!(currentActivity instanceof ASatMenuSatListActivity)) {
                            finishIfNotMain();
                            intent = new Intent(hostActivity, ASatMenuSatListActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    } break;
                    case R.id.nav_asat_smart: {
                        if (!(currentActivity instanceof ASatMenuSmartActivity)) {
                            finishIfNotMain();
                            intent = new Intent(hostActivity, ASatMenuSmartActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    } break;
                    case R.id.nav_asat_update: {
                        if (!(currentActivity instanceof ASatMenuUpdateActivity)) {
                            finishIfNotMain();
                            intent = new Intent(hostActivity, ASatMenuUpdateActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    } break;
                    default: {
                        // An unrecognised item starts nothing but still finishes the current
                        // screen unless it is main.
                        finishIfNotMain();
                    }
                }
            }
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        // Always true, which tells NavigationView to show the item as selected.
        return true;
    }
}
