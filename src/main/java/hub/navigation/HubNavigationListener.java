/*
 * Routes drawer menu selections among the hub screens. Each handled menu id maps to one screen
 * activity. Choosing the screen already showing does nothing. Choosing from the main screen starts
 * the new screen on top of it, and choosing from any other screen first finishes that screen. The
 * host activity given at construction starts every intent, while attach supplies the current
 * screen and its drawer. Selections start or finish nothing until both activities are non-null.
 * After any selection the drawer is closed if one was attached.
 */
package hub.navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.hub.HubMainActivity;
import com.cylavik.app.telecohub.view.hub.HubMenuAuxActivity;
import com.cylavik.app.telecohub.view.hub.HubMenuHubListActivity;
import com.cylavik.app.telecohub.view.hub.HubMenuInfoActivity;
import com.cylavik.app.telecohub.view.hub.HubMenuLangActivity;
import com.cylavik.app.telecohub.view.hub.HubMenuNotifyActivity;
import com.cylavik.app.telecohub.view.hub.HubMenuSMSActivity;

public class HubNavigationListener implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Context used to build and start every intent; it is set once and, unlike the current screen,
     * is not replaced by attach.
     */
    private Activity hostActivity;

    /**
     * Screen that currently shows the drawer; its type decides whether a selection is ignored,
     * stacked or preceded by a finish.
     */
    private Activity currentActivity;
    private DrawerLayout drawer;

    public HubNavigationListener(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    /**
     * Call this from each screen that shows the drawer, so later selections compare against and
     * finish the right activity; a later call replaces the earlier screen and drawer.
     */
    public void attach(Activity activity, DrawerLayout drawer) {
        this.currentActivity = activity;
        this.drawer = drawer;
    }
    /**
     * Requires attach to have set the current activity, which is dereferenced directly; on the
     * main screen this does nothing.
     */
    public void finishIfNotMain() {
        if (!(this.currentActivity instanceof HubMainActivity)) {
            this.currentActivity.finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Intent intent;
        // If either activity is missing, the switch is skipped but the drawer is still closed and
        // true returned.
        if (hostActivity != null && currentActivity != null) {

            switch (id)
            {
                // Each case follows the same pattern: on an info screen, choosing languages
                // finishes info and then starts languages, so back no longer returns to info; on a
                // languages screen the choice is ignored.
                case R.id.nav_hub_langs:
                    if (!(currentActivity instanceof HubMenuLangActivity)) {
                        if (currentActivity instanceof HubMainActivity) {
                            intent = new Intent(hostActivity, HubMenuLangActivity.class);
                            hostActivity.startActivity(intent);
                        } else {
                            // The finish comes before the start, and the new screen is launched
                            // from hostActivity rather than from the finishing screen.
                            currentActivity.finish();
                            intent = new Intent(hostActivity, HubMenuLangActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    }
                    break;

                case R.id.nav_hub_info:
                    if (!(currentActivity instanceof HubMenuInfoActivity)) {
                        if (currentActivity instanceof HubMainActivity) {
                            intent = new Intent(hostActivity, HubMenuInfoActivity.class);
                            hostActivity.startActivity(intent);
                        } else {
                            currentActivity.finish();
                            intent = new Intent(hostActivity, HubMenuInfoActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    }
                    break;

                case R.id.nav_hub_notify:
                    if (!(currentActivity instanceof HubMenuNotifyActivity)) {
                        if (currentActivity instanceof HubMainActivity) {
                            intent = new Intent(hostActivity, HubMenuNotifyActivity.class);
                            hostActivity.startActivity(intent);
                        } else {
                            currentActivity.finish();
                            intent = new Intent(hostActivity, HubMenuNotifyActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    }
                    break;

                case R.id.nav_hub_list:
                    if (!(currentActivity instanceof HubMenuHubListActivity)) {
                        if (currentActivity instanceof HubMainActivity) {
                            intent = new Intent(hostActivity, HubMenuHubListActivity.class);
                            hostActivity.startActivity(intent);
                        } else {
                            currentActivity.finish();
                            intent = new Intent(hostActivity, HubMenuHubListActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    }
                    break;

                case R.id.nav_hub_sms:
                    if (!(currentActivity instanceof HubMenuSMSActivity)) {
                        if (currentActivity instanceof HubMainActivity) {
                            intent = new Intent(hostActivity, HubMenuSMSActivity.class);
                            hostActivity.startActivity(intent);
                        } else {
                            currentActivity.finish();
                            intent = new Intent(hostActivity, HubMenuSMSActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    }
                    break;

                case R.id.nav_hub_aux:
                    if (!(currentActivity instanceof HubMenuAuxActivity)) {
                        if (currentActivity instanceof HubMainActivity) {
                            intent = new Intent(hostActivity, HubMenuAuxActivity.class);
                            hostActivity.startActivity(intent);
                        } else {
                            currentActivity.finish();
                            intent = new Intent(hostActivity, HubMenuAuxActivity.class);
                            hostActivity.startActivity(intent);
                        }
                    }
                    break;

                // Any unlisted item finishes a non-main screen, showing the activity beneath it,
                // and does nothing on the main screen.
                default:
                    if (!(currentActivity instanceof HubMainActivity)) {
                        currentActivity.finish();
                    }
                    break;
            }
        }

        if (drawer != null) {
            // Closes the drawer anchored at the start edge whether or not a screen changed.
            drawer.closeDrawer(GravityCompat.START);
        }
        // Returning true marks the item as the selected one in the navigation view.
        return true;
    }
}
