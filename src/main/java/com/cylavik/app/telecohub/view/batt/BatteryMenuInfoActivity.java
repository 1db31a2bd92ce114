/*
 * Shows app details and a one-row version list for the controller's current battery. onCreate
 * fills in the texts and seeds the row with a querying placeholder. onResume points the shared
 * controller at this activity's listener and refresh callback and, when connected, asks the
 * transport for status. onRefreshRequested then replaces the row's value with the transport's flag
 * description. The connected flag follows the satellite callbacks, which also set the controller's
 * suspended state, and several of them detach the drawer.
 */
package com.cylavik.app.telecohub.view.batt;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import app.VersionItem;
import battery.BatteryController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Menu Battery Info Activity
public class BatteryMenuInfoActivity extends BaseActivity
{
    // Appcontext and controller objects
    private AppContext appComponent;
    private BatteryController presenter;

    // Private variables
    private List versions;
    private VersionListAdapter versionAdapter;
    /**
     * Seeded from the controller's suspended flag in onCreate, then changed alongside it. It
     * becomes true on onSatelliteRemoved and false on onSatelliteSaved and onSatelliteUpdating.
     * onResume queries only when it is true.
     */
    private boolean connected;

    /**
     * Failures from the status request are logged with their stack trace and not rethrown, so
     * onResume carries on past them.
     */
    private void queryVersions()
    {
        try {
          this.presenter.getTransport().requestStatus();
        }
        catch (Exception ex) { Log.e("BattMenuInfoActivity", ex.getMessage(), ex); }
    }

    @Override
    protected void onRefreshRequested(){
        // Row 0 is the only row, added in onCreate. The %s format turns the flag description into
        // its string form.
        VersionItem fw = (VersionItem) this.versions.get(0);
        fw.setValue(String.format(Locale.ENGLISH, "%s", this.presenter.getTransport().describeFlags()));
        this.versionAdapter.refresh();
    }

    @Override
    protected void onSatelliteCleared() { ; }

    @Override
    protected void onSatelliteList(List list)
    {
        // Joins the entries, each ending in a newline, and shows them under the localized error
        // title.
        String msg = "";
        for(Object o : list){
            String current = (String) o;
            msg += current + "\n";
        }

        HubUtils.showInfoDialog(this.appComponent.getStrings().getStringForCulture("error", this.presenter.getLocalizer().getCulture()),
                msg,
                this.appComponent.getStrings().getStringForCulture("close", this.presenter.getLocalizer().getCulture()),
                this
        );
    }

    @Override
    protected void onSatelliteUpdating() {
        // Resets the transport and marks the screen disconnected before the drawer is detached.
        this.presenter.resetTransport();
        this.connected = false;
        this.presenter.setSuspended(false);
        this.presenter.detachDrawer();
    }

    @Override
    protected void onSatelliteReady() { this.presenter.detachDrawer(); }

    @Override
    protected void onSatelliteRemoved() {
      // The current battery must be non-null here, since its name starts the toast.
      this.connected = true;
      this.presenter.setSuspended(true);
      LocalizedStringParser strings = this.appComponent.getStrings();
      String msg  = this.presenter.getCurrentBattery().getName() +
                    strings.getStringForCulture("msg_device_connected", this.presenter.getLocalizer().getCulture());
      HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
      this.connected = false;
      this.presenter.setSuspended(false);
      LocalizedStringParser strings = this.appComponent.getStrings();
      String msg  = strings.getStringForCulture("msg_device_disconnected", this.presenter.getLocalizer().getCulture());
      // Only the leading ": " is dropped; any later one stays in the text.
      HubUtils.showToast(msg.startsWith(": ") ? msg.substring(2) : msg, this, Toast.LENGTH_LONG);
      this.presenter.detachDrawer();
    }

    @Override
    protected void onInfoReceived(PopupMessage message)
    {
        LocalizedStringParser strings = this.appComponent.getStrings();
        // The alert's duration comes from the message itself; only the title is localized here.
        HubUtils.showTimedAlert(strings.getStringForCulture("msg_generic_popup_title", this.presenter.getLocalizer().getCulture()),
                                  message.getMessage(),
                                  message.getDuration(),
                                  this
                                 );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batt_menu_info);

        // Application context
        this.appComponent = (AppContext) AppContext.getControllerProvider().getController();
        this.presenter = this.appComponent.getBatteryController();
        // Read before any satellite callback, so the first onResume knows whether to query.
        this.connected = this.presenter.isSuspended();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_info_drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_info_nav_view);
        navigationView.setNavigationItemSelectedListener(this.presenter.setupDrawer(this, drawer));

        // Title bar
        TextView btnMenu = (TextView) findViewById(R.id.menu_info_title_txt);
        // Appinfo
        TextView logoTxt = (TextView) findViewById(R.id.menu_info_logo_title_txt);
        TextView logoVers = (TextView) findViewById(R.id.menu_info_logo_vers_txt);
        TextView logoCr = (TextView) findViewById(R.id.menu_info_logo_cr_txt);
        TextView descTxt = (TextView) findViewById(R.id.menu_info_desc_txt);
        // Versions
        TextView versionsTxt = (TextView) findViewById(R.id.menu_info_versions_txt);

        // Set texts
        btnMenu.setText(this.presenter.getLocalizer().getString("txt_menu_info_title"));
        // App info
        logoTxt.setText(this.presenter.getLocalizer().getString("lbl_appname"));
        logoVers.setText(HubUtils.getAppVersion(this));
        logoCr.setText(this.presenter.getLocalizer().getString("lbl_cfg_info_cr"));
        descTxt.setText(this.presenter.getLocalizer().getString("lbl_cfg_info_desc"));
        // Versions
        versionsTxt.setText(this.presenter.getLocalizer().getString("lbl_cfg_dev_vers"));

        this.versions = new ArrayList();
        // With a suspended controller this reads as the short app name, a colon and the battery
        // name. Otherwise the name part is empty, leaving just the label and the colon.
        String deviceName = String.format("%s: %s",
                                            this.presenter.getLocalizer().getString("lbl_appname_short"),
                                            this.presenter.isSuspended() ? this.presenter.getCurrentBattery().getName() : "");
        // The value starts as the localized querying text and is replaced in onRefreshRequested.
        this.versions.add(new VersionItem(
                this.presenter.getTransport().getEnabled(),
                deviceName,
                this.appComponent.getStrings().getStringForCulture("querying", this.presenter.getLocalizer().getCulture())
        ));

        ListView list = (ListView) findViewById(R.id.menu_info_versions_list);
        this.versionAdapter = new VersionListAdapter(this, R.layout.list_row_vers, this.versions);
        list.setAdapter(this.versionAdapter);
        list.smoothScrollToPosition(0);
    }

    public void onMenuClick(View v)
    {
        // Open side menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_info_drawer_layout);
        drawer.openDrawer(8388611);

        // Set navigation menu voice
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_info_nav_view);
        Menu menu = navigationView.getMenu();
        LocalizedStringParser strings = this.presenter.getLocalizer();
        // Titles are set on every open from the controller's localizer.
        menu.findItem(R.id.nav_batt_close).setTitle(strings.getString("menu_main"));
        menu.findItem(R.id.nav_batt_list).setTitle(strings.getString("menu_battery_list"));
        menu.findItem(R.id.nav_batt_info).setTitle(strings.getString("menu_info"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registration runs on every resume, so coming back here points the shared controller at
        // this activity again.
        this.presenter.setActivity(this);
        this.presenter.setListener(this.satellitePoster);
        this.presenter.setCallback(this.refreshPoster);

        if(this.connected)
          this.queryVersions();
    }
}
