/*
 * Handles navigation-drawer selections for the PSat menu screens. Each menu id starts its activity
 * from hostActivity unless that activity is already the current one. Before starting, it finishes
 * the current activity unless that is PSatMainActivity, so the main screen stays beneath the menu
 * screens. attach records the current activity and the drawer. Selections do nothing while no
 * current activity is set, and the drawer is closed after each one.
 */
package app.drawer;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.portsat.PSatMainActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMenuDebugActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMenuDeviceListActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMenuInfoActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMenuLangActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMenuSatListActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMenuSmartActivity;
import com.cylavik.app.telecohub.view.portsat.PSatMenuUpdateActivity;

public class DrawerMenuListener implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * hostActivity is used to start new activities and is never finished here. currentActivity is
     * the one finished, and attach sets it.
     */
    private Activity hostActivity;
    private Activity currentActivity;
    private DrawerLayout drawerLayout;

    public DrawerMenuListener(Activity hostActivity){
        this.hostActivity = hostActivity;
    }

    public void attach(Activity currentActivity, DrawerLayout drawerLayout){
        this.currentActivity = currentActivity;
        this.drawerLayout = drawerLayout;
    }

    /**
     * Finishes the attached activity unless it is PSatMainActivity, the same rule the menu cases
     * apply.
     */
    public void finishCurrent(){
        if(!(currentActivity instanceof  PSatMainActivity)){
            currentActivity.finish();
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent i = null;
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // If either activity is missing, nothing is started or finished, but the drawer still
        // closes and the item still counts as handled.
        if(hostActivity != null && currentActivity != null) {
            switch(id){
                case R.id.nav_psat_list:
                    // Picking the screen already shown does nothing except close the drawer.
                    if(!(currentActivity instanceof PSatMenuDeviceListActivity)){

                        // Menu screens are finished before the next one starts, so they replace
                        // each other above PSatMainActivity instead of piling up.
                        if(!(currentActivity instanceof PSatMainActivity))
                            currentActivity.finish();

                        // Started from hostActivity, which this listener does not finish.
                        i = new Intent(hostActivity, PSatMenuDeviceListActivity.class);
                        hostActivity.startActivity(i);
                    }
                    break;
                case R.id.nav_psat_sat_list:
                    if(!(currentActivity instanceof  PSatMenuSatListActivity)){

                        if(!(currentActivity instanceof PSatMainActivity))
                            currentActivity.finish();

                        i = new Intent(hostActivity, PSatMenuSatListActivity.class);
                        hostActivity.startActivity(i);
                    }
                    break;
                case R.id.nav_psat_info:
                    if(!(currentActivity instanceof  PSatMenuInfoActivity)){

                        if(!(currentActivity instanceof PSatMainActivity))
                            currentActivity.finish();

                        i = new Intent(hostActivity, PSatMenuInfoActivity.class);
                        hostActivity.startActivity(i);
                    }
                    break;
                case R.id.nav_psat_debug:
                    if(!(currentActivity instanceof  PSatMenuDebugActivity)){

                        if(!(currentActivity instanceof PSatMainActivity))
                            currentActivity.finish();

                        i = new Intent(hostActivity, PSatMenuDebugActivity.class);
                        hostActivity.startActivity(i);
                    }
                    break;
                case R.id.nav_psat_lang:
                    if(!(currentActivity instanceof  PSatMenuLangActivity)){

                        if(!(currentActivity instanceof PSatMainActivity))
                            currentActivity.finish();

                        i = new Intent(hostActivity, PSatMenuLangActivity.class);
                        hostActivity.startActivity(i);
                    }
                    break;
                case R.id.nav_psat_update:
                    if(!(currentActivity instanceof  PSatMenuUpdateActivity)){

                        if(!(currentActivity instanceof PSatMainActivity))
                            currentActivity.finish();

                        i = new Intent(hostActivity, PSatMenuUpdateActivity.class);
                        hostActivity.startActivity(i);
                    }
                    break;
                // Same pattern as the cases above: skip when already shown, otherwise finish a
                // non-main current activity and start the smart screen.
                case R.id.nav_psat_smart:
                    if(!(currentActivity instanceof  PSatMenuSmartActivity)){
                        if(!(currentActivity instanceof PSatMainActivity))
                            currentActivity.finish();

                        i = new Intent(hostActivity, PSatMenuSmartActivity.class);
                        hostActivity.startActivity(i);
                    }
                    break;
                // An id without a case opens nothing. It only finishes the current activity unless
                // that is PSatMainActivity.
                default:
                    if(!(currentActivity instanceof PSatMainActivity))
                        currentActivity.finish();
                    break;
            }
        }

        // Closes the drawer for every selection, ignored ones included. Returning true marks the
        // item as handled, so the NavigationView shows it as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

}
