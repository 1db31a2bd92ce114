/*
 * Shows app details and one tile describing the connected antenna. onCreate fills the static
 * texts; the title uses the current peripheral's name only when manual mode was on at creation.
 * onResume registers this activity for satellite events and the sensor callback, and when
 * connected it asks the antenna for its data. Sensor callbacks then rebuild the tile from the
 * satellite manager's tracking settings and header. The connected flag follows the satellite
 * callbacks and decides whether the next resume sends those requests.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.antenna.AntennaHeader;
import app.antenna.TrackingSettings;
import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.psat.PSatController;
import app.lannevex.PopupMessage;
import app.VersionItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PSatMenuInfoActivity extends BaseActivity {

    private AppContext app;
    private PSatController controller;
    /**
     * Holds a single VersionItem; updateInfoTile overwrites the value at index 0.
     */
    private List versionItems;
    private VersionListAdapter versionAdapter;
    /**
     * Starts as the manual-mode state and is then changed by the removed, saved and updating
     * callbacks.
     */
    private boolean connected;

    private void refreshSatelliteData() {
        try{
            // Two requests are sent in this order. A failure is only logged, so onResume still
            // completes.
            controller.getSatManager().sendSearchStart();
            controller.getSatManager().requestSatelliteInfo();
        }
        catch(Exception ex){
            Log.e("PSatMenuInfoActivity", ex.getMessage(), ex);
        }
    }

    /**
     * Synchronized on the activity, so two sensor callbacks cannot interleave their writes to the
     * tile. The value is set on the calling thread, and only the redraw goes to the UI thread.
     */
    private synchronized void updateInfoTile(){
        TrackingSettings trackingSettings = controller.getSatManager().getTrackingSettings();
        AntennaHeader antennaHeader = controller.getSatManager().getHeader();
        // Locale.ENGLISH keeps the digits ASCII on any device locale. Numbers are not padded or
        // separated, so side "L", limit 3, mode "A", band 1, range 2, start 4 and end 5 give
        // "L3-A12-45".
        String trackingMode = String.format(Locale.ENGLISH, "%s%d-%s%d%d-%d%d",
                trackingSettings.getSide(), trackingSettings.getLimit(),
                trackingSettings.getMode(), trackingSettings.getBand(),
                trackingSettings.getRange(), trackingSettings.getStart(),
                trackingSettings.getEnd());
        String antennaType = String.format(Locale.ENGLISH, "%s-%s", antennaHeader.getType(), antennaHeader.getBody());
        VersionItem item = (VersionItem) versionItems.get(0);
        item.setValue(String.format(Locale.ENGLISH, "%s %s: %s %s", controller.getDeviceName(), controller.getFirmwareVersion(), trackingMode, antennaType));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                versionAdapter.refresh();
            }
        });
    }

    @Override
    protected void onSensorCalibrated(){
        // Calibration and busy events both just rebuild the tile from the manager's current state.
        updateInfoTile();
    }

    @Override
    protected void onSatelliteCleared() {
        // Sends the search-start and info requests again.
        refreshSatelliteData();
    }

    @Override
    protected void onSatelliteList(List errors) {
        String message = "";
        Iterator it = errors.iterator();
        while(it.hasNext()) message += ((String) it.next()) + "\n";
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()), message, app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {
        // Resets the session and turns service and manual mode off. connected is cleared, so the
        // next resume sends no requests.
        controller.resetSession();
        controller.setServiceActive(false);
        connected = false;
        controller.setManualMode(false);
    }

    @Override
    protected void onSatelliteReady() {
        // Only stops the BLE timer; the tile is not touched.
        controller.stopBleTimer();
    }

    @Override
    protected void onSatelliteRemoved() {
        // The next resume will query the antenna; nothing is requested now.
        connected = true;
        controller.setManualMode(true);
        HubUtils.showToast(controller.readCurrentPeripheral().getName() + app.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        controller.setManualMode(false);
        String disconnect = app.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizer().getCulture());
        HubUtils.showToast(disconnect.startsWith(": ") ? disconnect.substring(2) : disconnect, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onInfoReceived(PopupMessage message) {
        // The alert stays up for the duration carried in the message.
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", controller.getLocalizer().getCulture()), message.getMessage(), message.getDuration(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psat_menu_info);

        app = (AppContext)AppContext.getControllerProvider().getController();
        controller = app.getPortSatController();
        // Taken before the title is built, so the title reflects the state at creation.
        connected = controller.isManualMode();

        DrawerLayout drawerLayout = findViewById(R.id.menu_info_drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = findViewById(R.id.menu_info_nav_view);
        navigationView.setNavigationItemSelectedListener(controller.attachDrawer(this, drawerLayout));

        TextView titleTxt = findViewById(R.id.menu_info_title_txt);
        TextView logoTitleTxt = findViewById(R.id.menu_info_logo_title_txt);
        TextView logoVersTxt = findViewById(R.id.menu_info_logo_vers_txt);
        TextView logoCrTxt = findViewById(R.id.menu_info_logo_cr_txt);
        TextView descTxt = findViewById(R.id.menu_info_desc_txt);
        TextView versTxt = findViewById(R.id.menu_info_versions_txt);

        titleTxt.setText(controller.getLocalizer().getString("txt_menu_info_title"));
        // Fills the "%mSat" placeholder with the connected peripheral's name, or with a fixed name
        // otherwise.
        logoTitleTxt.setText(connected ?
                controller.getLocalizer().getString("lbl_appname").replace("%mSat", controller.readCurrentPeripheral().getName()) :
                controller.getLocalizer().getString("lbl_appname").replace("%mSat", "PortableSat"));
        logoVersTxt.setText(HubUtils.getAppVersion(this));
        logoCrTxt.setText(controller.getLocalizer().getString("lbl_cfg_info_cr"));
        descTxt.setText(controller.getLocalizer().getString("lbl_cfg_info_desc"));
        versTxt.setText(controller.getLocalizer().getString("lbl_cfg_dev_vers"));

        versionItems = new ArrayList();
        // The tile shows the "querying" text until a sensor callback calls updateInfoTile.
        versionItems.add(new VersionItem(controller.getSatManager().getEnabled(), controller.getLocalizer().getString("tile_antenna_title"), app.getStrings().getStringForCulture("querying", controller.getLocalizer().getCulture())));
        final ListView lv = findViewById(R.id.menu_info_versions_list);
        versionAdapter = new VersionListAdapter(this, R.layout.list_row_vers, versionItems);
        lv.setAdapter(versionAdapter);
        lv.smoothScrollToPosition(0);
    }

    public void onMenuClick(View view) {
        // Titles are set from the localizer each time the drawer opens. The debug entry stays
        // hidden.
        DrawerLayout drawerLayout = findViewById(R.id.menu_info_drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        NavigationView navigationView = findViewById(R.id.menu_info_nav_view);
        Menu menu = navigationView.getMenu();
        LocalizedStringParser strings = controller.getLocalizer();

        menu.findItem(R.id.nav_psat_close).setTitle(strings.getString("menu_main"));
        menu.findItem(R.id.nav_psat_sat_list).setTitle(strings.getString("menu_sat_list"));
        menu.findItem(R.id.nav_psat_smart).setTitle(strings.getString("menu_smart"));
        menu.findItem(R.id.nav_psat_list).setTitle(strings.getString("menu_psat_list"));
        menu.findItem(R.id.nav_psat_lang).setTitle(strings.getString("menu_lang"));
        menu.findItem(R.id.nav_psat_update).setTitle(strings.getString("menu_update"));
        menu.findItem(R.id.nav_psat_info).setTitle(strings.getString("menu_info"));
        MenuItem debugMenuItem = menu.findItem(R.id.nav_psat_debug);
        debugMenuItem.setTitle(strings.getString("menu_debug"));
        debugMenuItem.setVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, so events return to this screen after another
        // screen has attached itself. Requests are sent only while connected.
        controller.attachActivity(this);
        controller.setListener(satellitePoster);
        controller.setCallback(sensorPoster);
        if(connected) refreshSatelliteData();
    }

    @Override
    protected void onSensorBusy() {
        updateInfoTile();
    }
}
