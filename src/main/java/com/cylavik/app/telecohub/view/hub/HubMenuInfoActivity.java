/*
 * Shows app information and a five-row list of module versions for the hub, antenna, clima,
 * generator and battery. It also keeps the shared HubController's connection flags in step with
 * the satellite callbacks from BaseActivity. onCreate builds the rows in a fixed order, and the
 * onDevice callbacks overwrite rows 0, 1, 3 and 4 by index, so those indexes depend on that order.
 * The connected flag decides in onResume whether requestDeviceData asks the units for fresh data.
 * The side drawer opens only through onMenuClick.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import app.bootloader.HubController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.PopupMessage;
import app.VersionItem;
import device.peripherals.GeneratorInfo;
import device.peripherals.MeterInfo;
import device.peripherals.AntennaInfo;
import device.peripherals.StatusFrame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HubMenuInfoActivity extends BaseActivity {
    private int logoClickCount;
    private VersionAdapter adapter;
    private List menuItems;
    /**
     * Set from isAutoReconnect in onCreate, set true by onSatelliteRemoved and false by
     * onSatelliteUpdating and onSatelliteSaved.
     */
    private boolean connected;
    private AppContext app;
    private HubController hubManager;
    @Override
    protected void onSatelliteCleared() {
        // Requests data whether or not connected is set, unlike onResume.
        requestDeviceData();
    }

    /**
     * Each request has its own try block, so an exception from one unit is logged and the
     * remaining requests still run; the onDevice callbacks read their rows from these same data
     * objects.
     */
    private void requestDeviceData() {
        try {
            hubManager.getSessionHub().getMainUnit().refresh();
        } catch (Exception ex) { Log.e("HubMenuInfoActivity", ex.getMessage(), ex);
        }

        try {
            hubManager.getAntennaData().startSearch();
        } catch (Exception ex) { Log.e("HubMenuInfoActivity", ex.getMessage(), ex);
        }

        try {
            hubManager.getGeneratorData().refresh();
        } catch (Exception ex) { Log.e("HubMenuInfoActivity", ex.getMessage(), ex);
        }

        try {
            hubManager.getBatteryData().refresh();
        } catch (Exception ex) { Log.e("HubMenuInfoActivity", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSatelliteList(List skippedModules) {
        // Each name is followed by a newline, so ["A","B"] gives "A\nB\n"; an empty list shows a
        // dialog with empty text.
        String text = "";
        for (Iterator i = skippedModules.iterator(); i.hasNext();)
            text += (String) i.next() + "\n";
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hubManager.getLocalizations().getCulture()), text,
                app.getStrings().getStringForCulture("close", hubManager.getLocalizations().getCulture()), HubMenuInfoActivity.this);
    }

    @Override
    protected void onSatelliteUpdating() {
        // Clearing connected and auto-reconnect makes a later onResume skip requestDeviceData.
        hubManager.resetModules();
        hubManager.setModulesEnabled(true);
        connected = false;
        hubManager.setAutoReconnect(false);
    }

    @Override
    protected void onSatelliteReady() {
        hubManager.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {
        // The toast text is the device name directly followed by the localized message, with no
        // separator added here.
        connected = true;
        hubManager.setAutoReconnect(true);
        HubUtils.showToast(hubManager.getDiscoveredDevice().getName() + app.getStrings().getStringForCulture("msg_device_connected",
                hubManager.getLocalizations().getCulture()), HubMenuInfoActivity.this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        hubManager.setAutoReconnect(false);
        String msg = app.getStrings().getStringForCulture("msg_device_disconnected", hubManager.getLocalizations().getCulture());
        // This message has no device name in front of it, so a leading ": " is dropped; any later
        // ": " stays in the text.
        if (msg.startsWith(": "))
            msg = msg.substring(2);
        HubUtils.showToast(msg, HubMenuInfoActivity.this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onInfoReceived(PopupMessage info) {
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", hubManager.getLocalizations().getCulture()),
                info.getMessage(), info.getDuration(), HubMenuInfoActivity.this);
    }

    @Override
    protected void onDeviceRenamed() {
        // Fills the antenna row (index 1); getMaxRange and getStatus go through %d and must be
        // integral or String.format throws. With id "A", type "B", range 3, status 1, band "C",
        // signal "D", polarity "E" the value is "A-B31-CDE". Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale.
        AntennaInfo ai = hubManager.getAntennaData().getTrackingData();
        ((VersionItem)adapter.getItem(1)).setValue(String.format(Locale.ENGLISH,  "%s-%s%d%d-%s%s%s", ai.getId(), ai.getType(),
                ai.getMaxRange(), ai.getStatus(), ai.getBand(), ai.getSignalStrength(), ai.getPolarity()));
        adapter.refresh();
    }

    @Override
    protected void onDeviceClosed() {
        // Fills the battery row (index 4), e.g. prefix "X" and suffix "Y" give "X-Y".
        MeterInfo mi = hubManager.getBatteryData().getSlot();
        ((VersionItem)adapter.getItem(4)).setValue(String.format(Locale.ENGLISH,  "%s-%s", mi.getPrefix(), mi.getSuffix()));
        adapter.refresh();
    }

    @Override
    protected void onDeviceUpdated() {
        // Fills the generator row (index 3); getDigit0, getDigit1, getDigit4 and getDigit5
        // returning 1, 2, 3 and 4 give "1.2-3.4".
        GeneratorInfo gi = hubManager.getGeneratorData().getLoginResponse();
        ((VersionItem)adapter.getItem(3)).setValue(String.format(Locale.ENGLISH,  "%s.%s-%s.%s", gi.getDigit0(), gi.getDigit1(),
                gi.getDigit4(), gi.getDigit5()));
        adapter.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_info);

        // The controller comes from the shared AppContext, so other screens such as
        // HubMenuLangActivity work on the same HubController and its flags.
        app = (AppContext)AppContext.getControllerProvider().getController();
        hubManager = app.getHubController();
        // Read here only to choose the clima row text; onResume reads the field again after the
        // satellite callbacks may have changed it.
        connected = hubManager.isAutoReconnect();

        // Collegare il navigation drawer
        final DrawerLayout drawerMgr = findViewById(R.id.menu_info_drawer_layout);
        // Locking closed stops the user from swiping the drawer open; openDrawer in onMenuClick
        // still opens it.
        drawerMgr.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigation = findViewById(R.id.menu_info_nav_view);
        navigation.setNavigationItemSelectedListener(hubManager.initDrawerMenu(this, drawerMgr));

        TextView txt_title = findViewById(R.id.menu_info_title_txt);
        TextView txt_title_app = findViewById(R.id.menu_info_logo_title_txt);
        TextView txt_app_vers = findViewById(R.id.menu_info_logo_vers_txt);
        TextView txt_app_dev = findViewById(R.id.menu_info_logo_cr_txt);
        TextView txt_desc = findViewById(R.id.menu_info_desc_txt);
        TextView txt_vers = findViewById(R.id.menu_info_versions_txt);

        txt_title.setText(hubManager.getLocalizations().getString("txt_menu_info_title"));
        txt_title_app.setText(hubManager.getLocalizations().getString("lbl_appname"));
        txt_app_vers.setText(HubUtils.getAppVersion(HubMenuInfoActivity.this));
        txt_app_dev.setText(hubManager.getLocalizations().getString("lbl_cfg_info_cr"));
        txt_desc.setText(hubManager.getLocalizations().getString("lbl_cfg_info_desc"));
        txt_vers.setText(hubManager.getLocalizations().getString("lbl_cfg_dev_vers"));

        // Building the list of module versions
        menuItems = new ArrayList();

        // Row order fixes the indexes used by the onDevice callbacks: 0 hub, 1 antenna, 2 clima, 3
        // generator, 4 battery. The hub row is always enabled; the others take their unit's
        // enabled flag.
        menuItems.add(new VersionItem(true, "Hub", ""));
        menuItems.add(new VersionItem(hubManager.getAntennaData().getEnabled(), hubManager.getLocalizations().getString("tile_antenna_title"), ""));
        // Row 2 gets its only value here, a localized default when connected; no callback in this
        // class updates it.
        if (connected)
            menuItems.add(new VersionItem(hubManager.getClimaData().getEnabled(), hubManager.getLocalizations().getString("tile_clima_title"),
                hubManager.getLocalizations().getString("lbl_info_clima_ver_default")));
        else
            menuItems.add(new VersionItem(hubManager.getClimaData().getEnabled(), hubManager.getLocalizations().getString("tile_clima_title"), ""));
        menuItems.add(new VersionItem(hubManager.getGeneratorData().getEnabled(), hubManager.getLocalizations().getString("tile_generator_title"), ""));
        menuItems.add(new VersionItem(hubManager.getBatteryData().getEnabled(), hubManager.getLocalizations().getString("tile_battery_title"), ""));

        // Getting a reference to the versions ListView
        ListView lstVersions = findViewById(R.id.menu_info_versions_list);

        // Setting the adapter on the ListView
        adapter = new VersionAdapter(HubMenuInfoActivity.this, R.layout.list_row_vers, menuItems);
        lstVersions.setAdapter(adapter);
        lstVersions.smoothScrollToPosition(0);

        logoClickCount = 0;
    }

    /**
     * Taps have no time limit: taps one to three do nothing, and the fourth resets the count and
     * starts HubAntennaAdjustActivity, as the eighth does again.
     */
    public void onLogoClick(View caller) {
        // Four taps on the logo open the antenna adjustment screen
        logoClickCount++;
        if (logoClickCount == 4) {
            logoClickCount = 0;
            startActivity(new Intent(this, HubAntennaAdjustActivity.class));
        }
    }

    /**
     * Titles are set from the current localizations on every open, so a language chosen in
     * HubMenuLangActivity shows the next time the drawer opens.
     */
    public void onMenuClick(View caller) {
        final DrawerLayout mDrawerLayout = findViewById(R.id.menu_info_drawer_layout);
        mDrawerLayout.openDrawer(GravityCompat.START);
        NavigationView navigationView = findViewById(R.id.menu_info_nav_view);
        Menu menu = navigationView.getMenu();

        LocalizedStringParser loc = hubManager.getLocalizations();
        menu.findItem(R.id.nav_hub_close).setTitle(loc.getString("menu_main"));
        menu.findItem(R.id.nav_hub_list).setTitle(loc.getString("menu_hub_list"));
        menu.findItem(R.id.nav_hub_sms).setTitle(loc.getString("menu_sms_config"));
        menu.findItem(R.id.nav_hub_aux).setTitle(loc.getString("menu_io_config"));
        menu.findItem(R.id.nav_hub_notify).setTitle(loc.getString("menu_alarms"));
        menu.findItem(R.id.nav_hub_langs).setTitle(loc.getString("menu_lang"));
        menu.findItem(R.id.nav_hub_info).setTitle(loc.getString("menu_info"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared controller is pointed at this activity and its posters on every resume,
        // because other screens register themselves with it the same way.
        hubManager.setActivity(HubMenuInfoActivity.this);
        hubManager.setStateListener(this.satellitePoster);
        hubManager.setHubListener(this.devicePoster);

        if (connected)
            requestDeviceData();
    }

    @Override
    protected void onDeviceUnlocked() {
        // Fills the hub row (index 0) from the main unit's status frame; readFourth, readSecond,
        // readThirdByte, readFirstInt and readSecondInt go through %d and must be integral. Third
        // "A", fourth 1, first "B", second 2, thirdByte 3, firstInt 4, secondInt 5 give
        // "A1-B2.3-4.5".
        StatusFrame f = hubManager.getSessionHub().getMainUnit().getStatusFrame();
        ((VersionItem)adapter.getItem(0)).setValue(String.format(Locale.ENGLISH,  "%s%d-%s%d.%d-%d.%d", f.readThird(), f.readFourth(), f.readFirst(),
                f.readSecond(), f.readThirdByte(), f.readFirstInt(), f.readSecondInt()));
        adapter.refresh();
    }
}
