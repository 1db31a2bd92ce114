/*
 * Shows an information screen: localized titles, the app version, a description, and a one-row
 * list describing the selected device. The row is built once in onCreate from the controller's
 * auto-connect flag and selected device. onResume makes this screen the controller's activity,
 * listener and callback so that events are handled here. The event handlers update the connected
 * field, toggle auto-connect, show toasts and close the drawer, and onInfoReceived shows a timed
 * popup.
 */
package com.cylavik.app.telecohub.view.solar;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.readyevents.SolarController;
import app.lannevex.PopupMessage;
import app.VersionItem;

import java.util.ArrayList;
import java.util.List;

public class SolarMenuInfoActivity extends BaseActivity {
    
    private AppContext application;
    
    private SolarController deviceManager;
    
    /**
     * Starts from isAutoConnect. It becomes true after onSatelliteRemoved and false after
     * onSatelliteUpdating or onSatelliteSaved.
     */
    private boolean connected;
    
    private List versionRows;
    
    private VersionListAdapter versionAdapter;
    
    @Override
    protected void onSatelliteList(List messages) {
        StringBuilder buffer = new StringBuilder();
        for (Object s : messages) {
            buffer.append((String) s).append("\n");
        }
        
        HubUtils.showInfoDialog(application.getStrings().getStringForCulture("error",
                deviceManager.getLocalizationsFile().getCulture()),
                buffer.toString(),
                application.getStrings().getStringForCulture("close",
                        deviceManager.getLocalizationsFile().getCulture()),
                this);
    }
    
    @Override
    protected void onSatelliteCleared() {}
    
    @Override
    protected void onSatelliteUpdating() {
        // Resets the controller's protocol data before marking the screen disconnected.
        deviceManager.resetProtocol();
        connected = false;
        
        deviceManager.setAutoConnect(false);
        
        deviceManager.closeDrawer();
    }
    
    @Override
    protected void onSatelliteReady() {
        
        deviceManager.closeDrawer();
    }
    
    @Override
    protected void onSatelliteRemoved() {
        connected = true;
        deviceManager.setAutoConnect(true);
    
        // getSelectedDevice must return a non-null device. The name and the localized text are
        // joined without a separator.
        HubUtils.showToast(deviceManager.getSelectedDevice().getName() +
                        application.getStrings().getStringForCulture("msg_device_connected",
                                deviceManager.getLocalizationsFile().getCulture()),
                SolarMenuInfoActivity.this,
                Toast.LENGTH_LONG);
    }
    
    @Override
    protected void onSatelliteSaved() {
        connected = false;
        deviceManager.setAutoConnect(false);
        
        String message = application.getStrings().getStringForCulture("msg_device_disconnected",
                deviceManager.getLocalizationsFile().getCulture());
        // Removes the leading ": " from the message.
        if (message.startsWith(": ")) {
            message = message.substring(2);
        }

        HubUtils.showToast(message, SolarMenuInfoActivity.this, Toast.LENGTH_LONG);
        
        deviceManager.closeDrawer();
    }
    
    @Override
    protected void onInfoReceived(PopupMessage msg) {
        // The popup's duration comes straight from the message.
        HubUtils.showTimedAlert(application.getStrings().getStringForCulture("msg_generic_popup_title",
                deviceManager.getLocalizationsFile().getCulture()),
                msg.getMessage(),
                msg.getDuration(),
                this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_solar_menu_info);
        
        application = (AppContext) AppContext.getControllerProvider().getController();
        deviceManager = application.getSolarController();
        connected = deviceManager.isAutoConnect();
        
        DrawerLayout drawerLayout = findViewById(R.id.menu_info_drawer_layout);
        // Locked closed, so the drawer opens only through onMenuClick.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        
        NavigationView navigationView = findViewById(R.id.menu_info_nav_view);
        navigationView.setNavigationItemSelectedListener(
                deviceManager.attachDrawer(this, drawerLayout));
        
        TextView titleTxt = findViewById(R.id.menu_info_title_txt);
        TextView logoTitleTxt = findViewById(R.id.menu_info_logo_title_txt);
        TextView logoVersTxt = findViewById(R.id.menu_info_logo_vers_txt);
        TextView logoCrTxt = findViewById(R.id.menu_info_logo_cr_txt);
        TextView descTxt = findViewById(R.id.menu_info_desc_txt);
        TextView versionsTxt = findViewById(R.id.menu_info_versions_txt);
        
        // Populate the interface with localized strings
        titleTxt.setText(deviceManager.getLocalizationsFile().getString("txt_menu_info_title"));
        logoTitleTxt.setText(deviceManager.getLocalizationsFile().getString("lbl_appname"));
        logoVersTxt.setText(HubUtils.getAppVersion(this));
        logoCrTxt.setText(deviceManager.getLocalizationsFile().getString("lbl_cfg_info_cr"));
        descTxt.setText(deviceManager.getLocalizationsFile().getString("lbl_cfg_info_desc"));
        versionsTxt.setText(deviceManager.getLocalizationsFile().getString("lbl_cfg_dev_vers"));
        
        // Populate the device version list
        versionRows = new ArrayList();
        
        // With auto-connect on and a selected device whose localized name is "Pump", the title
        // reads "<short app name>: Pump". With auto-connect off, it ends in ": " with nothing
        // after it.
        String connectedText = String.format("%s: %s",
                deviceManager.getLocalizationsFile().getString("lbl_appname_short"),
                deviceManager.isAutoConnect() ? deviceManager.getSelectedDevice().getLocalizedName() : "");
        // Availability comes from the protocol's enabled flag. When it is false,
        // VersionListAdapter greys the row and shows its unavailable warning.
        versionRows.add(new VersionItem(
                deviceManager.getProtocol().getEnabled(),
                connectedText,
                application.getStrings().getStringForCulture("querying",
                        deviceManager.getLocalizationsFile().getCulture())));
        ((VersionItem) versionRows.get(0)).setValue("1.0");
        
        ListView listView = (ListView) findViewById(R.id.menu_info_versions_list);
        versionAdapter = new VersionListAdapter(this, R.layout.list_row_vers, versionRows);
        listView.setAdapter(versionAdapter);
        listView.smoothScrollToPosition(0);
    }
    
    /**
     * Unlike the device list screen, this opens the drawer without checking for a running scan.
     */
    public void onMenuClick(View view) {
        DrawerLayout drawerLayout = findViewById(R.id.menu_info_drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        
        // Set menu items
        NavigationView navigationView = findViewById(R.id.menu_info_nav_view);
        Menu drawerMenu = navigationView.getMenu();
        LocalizedStringParser strings = deviceManager.getLocalizationsFile();
        
        drawerMenu.findItem(R.id.nav_solar_close).setTitle(strings.getString("menu_main"));
        drawerMenu.findItem(R.id.nav_solar_list).setTitle(strings.getString("menu_solar_list"));
        drawerMenu.findItem(R.id.nav_solar_info).setTitle(strings.getString("menu_info"));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume rather than onCreate makes this screen the controller's target
        // again on each return, for example after the device list screen has cleared the callback.
        deviceManager.setActivity(this);
        deviceManager.setListener(satellitePoster);
        deviceManager.setCallback(readyPoster);
    }
}
