/*
 * Shows the about/info screen for the AutomaticSat peripheral: a localized header, the app version
 * and a two-row list of device version details. onCreate fills that list with placeholder rows,
 * and onResume registers this activity with the shared AsatController and, when a peripheral is
 * connected, sends the commands that ask it for status and serial data. The module callbacks then
 * rebuild both rows from the controller's satellite service, while the satellite callbacks track
 * connection changes in the controller's paused flag. Four taps on the logo open the antenna
 * adjustment screen.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import app.VersionItem;
import antenna.ConfigRecord;
import antenna.CriteriaRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ASatMenuInfoActivity extends BaseActivity {
    /**
     * Shared controller taken from the application context; every device command, listener
     * registration and localized string lookup goes through it.
     */
    private AsatController coreManager;
    private AppContext appInstance;
    /**
     * Local copy of the controller's paused flag, read once in onCreate and then changed by the
     * connect and disconnect callbacks; it decides whether onResume queries the device.
     */
    private boolean connected;
    /**
     * Taps on the logo since the last reset; it never resets on a timer, so taps spread over any
     * length of time still add up to four.
     */
    private int logoClickCount;
    /**
     * Holds exactly two VersionItem rows from onCreate on: index 0 for the firmware strings and
     * index 1 for the serial number, which updateVersionInfo relies on.
     */
    private List versionItems;
    private VersionListAdapter versionAdapter;

    /**
     * Sends power-on, start-tracking and serial-number requests in that order; the answers arrive
     * later through the module callbacks, which redraw the rows.
     */
    private void refreshDevice() {
        try {
            coreManager.getSatService().sendPowerOn();
            coreManager.getSatService().startTracking();
            coreManager.getSatService().requestSerialNumber();
        } catch (Exception e) {
            // A failure in any request skips the requests after it, and the screen keeps its
            // current rows.
            Log.e("ASatMenuInfoActivity", e.getMessage(), e);
        }
    }

    /**
     * Synchronized because three callbacks can call it, and each rewrites the same two shared
     * rows.
     */
    private synchronized void updateVersionInfo() {
        ConfigRecord app = coreManager.getSatService().getConfigRecord();
        CriteriaRecord btApp = coreManager.getSatService().getSettings();
        // Joins seven config fields into one string, for example zero "A", one 1, two "B", three
        // 2, four 3, six 4, eight 5 gives "A1-B23-45".
        String startv1 = String.format(
                Locale.ENGLISH,
                "%s%d-%s%d%d-%d%d",
                app.getZero(), app.getOne(), app.getTwo(), app.getThree(),
                app.getFour(), app.getSix(), app.getEight());
        // Header and body of the settings record joined with a dash, such as "H-B".
        String startv2 = String.format(Locale.ENGLISH, "%s-%s", btApp.getHeader(), btApp.getBody());
        String satSN = coreManager.getSatService().getVersion();
        VersionItem version = (VersionItem) versionItems.get(0);
        // Row 0 reads as peripheral name, key, then both strings, for example "Dev K1: A1-B23-45
        // H-B".
        version.setValue(String.format(
                Locale.ENGLISH,
                "%s %s: %s %s",
                coreManager.getPeripheralName(),
                coreManager.getPeripheralKey(),
                startv1, startv2));
        version = (VersionItem) versionItems.get(1);
        version.setValue(String.format(Locale.ENGLISH, "SN: %s", satSN));
        // The rows are changed on the calling thread, but the adapter redraw is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                versionAdapter.refresh();
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_menu_info);
        appInstance = (AppContext) AppContext.getControllerProvider().getController();
        coreManager = appInstance.getAutoSatController();
        // The paused flag is read here only once; later changes come through onSatelliteRemoved
        // and onSatelliteSaved.
        connected = coreManager.isPaused();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_info_drawer_layout);
        // The drawer cannot be opened by swipe; only onMenuClick opens it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_info_nav_view);
        navigationView.setNavigationItemSelectedListener(coreManager.createDrawer(this, drawer));
        TextView titleTxt = (TextView) findViewById(R.id.menu_info_title_txt);
        TextView logoTitleTxt = (TextView) findViewById(R.id.menu_info_logo_title_txt);
        TextView logoVersTxt = (TextView) findViewById(R.id.menu_info_logo_vers_txt);
        TextView logoCrTxt = (TextView) findViewById(R.id.menu_info_logo_cr_txt);
        TextView descTxt = (TextView) findViewById(R.id.menu_info_desc_txt);
        TextView versionsTxt = (TextView) findViewById(R.id.menu_info_versions_txt);
        titleTxt.setText(coreManager.getLocalizerInstance().getString("txt_menu_info_title"));
        String mSat = "AutomaticSat";
        // Falls back to "AutomaticSat" when no peripheral is connected, and the name replaces the
        // "%mSat" token in the app name string.
        if (connected) mSat = coreManager.getConnectedPeripheral().getName();
        logoTitleTxt.setText(coreManager.getLocalizerInstance().getString("lbl_appname").replace("%mSat", mSat));
        logoVersTxt.setText(HubUtils.getAppVersion(this));
        logoCrTxt.setText(coreManager.getLocalizerInstance().getString("lbl_cfg_info_cr"));
        descTxt.setText(coreManager.getLocalizerInstance().getString("lbl_cfg_info_desc"));
        versionsTxt.setText(coreManager.getLocalizerInstance().getString("lbl_cfg_dev_vers"));
        versionItems = new ArrayList<>();
        // Both rows start with the "querying" text in the current culture until the first update
        // replaces it; row 1 has an empty label.
        versionItems.add(new VersionItem(coreManager.getSatService().getEnabled().booleanValue(), coreManager.getLocalizerInstance().getString("tile_antenna_title"), appInstance.getStrings().getStringForCulture("querying",coreManager.getLocalizerInstance().getCulture())));
        versionItems.add(new VersionItem(coreManager.getSatService().getEnabled().booleanValue(), "", appInstance.getStrings().getStringForCulture("querying",coreManager.getLocalizerInstance().getCulture())));
        ListView versionsList = (ListView) findViewById(R.id.menu_info_versions_list);
        versionAdapter = new VersionListAdapter(this, R.layout.list_row_vers, versionItems);
        versionsList.setAdapter(versionAdapter);
        versionsList.smoothScrollToPosition(0);
        logoClickCount = 0;
    }

    /**
     * Wired to the logo view; on the fourth tap the counter goes back to zero and the adjust
     * screen starts, so taps 1 to 3 do nothing and tap 8 opens it again.
     */
    public void onLogoClick(View view) {
        logoClickCount++;
        if(logoClickCount==4){
            logoClickCount = 0;
            startActivity(new Intent(this, ASatAntennaAdjustActivity.class));
        }
    }

    /**
     * Titles are set each time the drawer opens, so they follow the current culture, and the debug
     * entry is hidden again every time.
     */
    public void onMenuClick(View view) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_info_drawer_layout);
        drawer.openDrawer(Gravity.START);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_info_nav_view);
        Menu menu = navigationView.getMenu();
        LocalizedStringParser localizer = coreManager.getLocalizerInstance();
        menu.findItem(R.id.nav_asat_close).setTitle(localizer.getString("menu_main"));
        menu.findItem(R.id.nav_asat_sat_list).setTitle(localizer.getString("menu_sat_list"));
        menu.findItem(R.id.nav_asat_smart).setTitle(localizer.getString("menu_smart"));
        menu.findItem(R.id.nav_asat_list).setTitle(localizer.getString("menu_asat_list"));
        menu.findItem(R.id.nav_asat_lang).setTitle(localizer.getString("menu_lang"));
        menu.findItem(R.id.nav_asat_update).setTitle(localizer.getString("menu_update"));
        menu.findItem(R.id.nav_asat_info).setTitle(localizer.getString("menu_info"));
        MenuItem debugItem = menu.findItem(R.id.nav_asat_debug);
        debugItem.setTitle(localizer.getString("menu_debug"));
        debugItem.setVisible(false);
    }

    protected void onResume() {
        super.onResume();
        // Registers this activity and its two posters with the controller on each resume, so
        // callbacks reach the screen that is showing.
        coreManager.attachActivity(this);
        coreManager.setUiListener(this.satellitePoster);
        coreManager.setViewListener(this.modulePoster);
        if(connected) refreshDevice();
    }

    @Override
    protected void onModuleBusy() {
        updateVersionInfo();
    }

    @Override
    protected void onModuleReset() {
        updateVersionInfo();
    }

    @Override
    protected void onModuleIdle() {
        updateVersionInfo();
    }

    @Override
    protected void onSatelliteCleared() {
        refreshDevice();
    }

    @Override
    protected void onSatelliteList(List result) {
        String content = "";
        for (Object code : result) {
            content += (String) code + "\n";
        }
        HubUtils.showInfoDialog(appInstance.getStrings().getStringForCulture("error",coreManager.getLocalizerInstance().getCulture()), content, appInstance.getStrings().getStringForCulture("close",coreManager.getLocalizerInstance().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {
        coreManager.resetSatService();
        coreManager.setServiceActive(false);
        connected = false;
        coreManager.setPaused(false);
    }

    @Override
    protected void onSatelliteReady() {
        coreManager.closeDrawerMenu();
    }

    @Override
    protected void onSatelliteRemoved() {
        connected = true;
        coreManager.setPaused(true);
        String msgConn = coreManager.getConnectedPeripheral().getName()
                + appInstance.getStrings().getStringForCulture("msg_device_connected",coreManager.getLocalizerInstance().getCulture());
        HubUtils.showToast(msgConn, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        coreManager.setPaused(false);
        String msgDisc = appInstance.getStrings().getStringForCulture("msg_device_disconnected",coreManager.getLocalizerInstance().getCulture());
        // When the text begins with ": ", only that leading ": " is removed; any later one stays.
        if (msgDisc.startsWith(": ")) msgDisc = msgDisc.substring(2);
        HubUtils.showToast(msgDisc, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onInfoReceived(PopupMessage message) {
        HubUtils.showTimedAlert(
                appInstance.getStrings().getStringForCulture("msg_generic_popup_title",
                        coreManager.getLocalizerInstance().getCulture()),
                message.getMessage(),
                message.getDuration(), this);
    }
}
