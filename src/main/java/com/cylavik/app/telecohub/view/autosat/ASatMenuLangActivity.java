/*
 * Lets the user pick the app language from a fixed list of five culture codes, keeping the list
 * highlight in sync with the stored setting and with the connected device. A tap sends the code to
 * the device first when one is connected, and only then stores it, switches the localizer culture
 * and retitles the screen. While the activity is between onResume and onStop, it is the
 * controller's connect listener, and its refresh method highlights the code reported by the
 * satellite service. onResume also stops device tracking when a peripheral is connected.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.Refreshable;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lorlatra.AbsLorlaTraController;
import app.ui.LanguageAdapter;
import messaging.ChannelException;

import java.util.ArrayList;
import java.util.List;

public class ASatMenuLangActivity extends BaseActivity implements AdapterView.OnItemClickListener, Refreshable {
    private AsatController coreManager;
    private AppContext appInstance;
    /**
     * Copy of the controller's paused flag, read again on every resume and changed by the connect
     * and disconnect callbacks; it decides whether a tap is sent to the device.
     */
    private boolean connected;
    /**
     * Culture codes whose order matches the adapter rows, so a list position indexes straight into
     * this list.
     */
    private List languageCodes;
    private LanguageAdapter languageAdapter;

    /**
     * Linear search for the first equal code; an unknown or null code passes -1 to the adapter.
     */
    private void selectLanguage(String lang) {
        int pos = -1;
        for (int i = 0; i < languageCodes.size(); i++) {
            if (((String) languageCodes.get(i)).equals(lang)) {
                pos = i;
                break;
            }
        }
        languageAdapter.setSelectedPosition(pos);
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
        // Resets the satellite service, marks it inactive and records the disconnected state both
        // here and in the controller.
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
        // Marks the peripheral as connected in both places and toasts its name followed by the
        // localized connected text.
        connected = true;
        coreManager.setPaused(true);
        String msgConn = coreManager.getConnectedPeripheral().getName()
                + appInstance.getStrings().getStringForCulture("msg_device_connected",coreManager.getLocalizerInstance().getCulture());
        HubUtils.showToast(msgConn, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        // Records the disconnected state; the localized message loses a leading ": " before it is
        // shown.
        connected = false;
        coreManager.setPaused(false);
        String msgDisc = appInstance.getStrings().getStringForCulture("msg_device_disconnected",coreManager.getLocalizerInstance().getCulture());
        if (msgDisc.startsWith(": ")) msgDisc = msgDisc.substring(2);
        HubUtils.showToast(msgDisc, this, Toast.LENGTH_LONG);
    }

    @Override
    public void refresh() {
        selectLanguage(coreManager.getSatService().getSerialNumber());
        runOnUiThread(new Runnable() {
            public void run() {
                languageAdapter.refresh();
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_menu_lang);
        appInstance = (AppContext) AppContext.getControllerProvider().getController();
        coreManager = appInstance.getAutoSatController();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_lang_drawer_layout);
        // Swipe opening is locked; only onMenuClick opens the drawer.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_lang_nav_view);
        navigationView.setNavigationItemSelectedListener(coreManager.createDrawer(this, drawer));
        TextView titleTxt = (TextView) findViewById(R.id.menu_lang_title_txt);
        titleTxt.setText(appInstance.getStrings().getStringForCulture("txt_cfg_lang_title", coreManager.getLocalizerInstance().getCulture()));
        // The order here sets the rows, for example position 2 maps to "fr-FR".
        languageCodes = new ArrayList<String>();
        languageCodes.add("it-IT");
        languageCodes.add("en-GB");
        languageCodes.add("fr-FR");
        languageCodes.add("de-DE");
        languageCodes.add("nl-NL");
        ListView languageList = (ListView) findViewById(R.id.menu_lang_list);
        languageList.setOnItemClickListener(this);
        languageAdapter = new LanguageAdapter(this, R.layout.list_row_lang, languageCodes);
        languageList.setAdapter(languageAdapter);
        languageList.smoothScrollToPosition(0);
    }

    public void onItemClick(AdapterView parent, View v, int spinnerPosition, long lid) {
        try {
            // The device is updated first, so a ChannelException here skips every local change
            // below and shows its message in a dialog.
            if (connected) coreManager.getSatService().setPassword((String) languageCodes.get(spinnerPosition));
            languageAdapter.setSelectedPosition(spinnerPosition);
            AbsLorlaTraController data = coreManager.getDataStore();
            // The stored language is written before the culture is set from it, so the title and
            // toast below already use the new culture.
            data.setAppLanguage((String) languageCodes.get(spinnerPosition));
            coreManager.getLocalizerInstance().setCulture(data.getAppLanguage());
            TextView titleTxt = (TextView) findViewById(R.id.menu_lang_title_txt);
            titleTxt.setText(appInstance.getStrings().getStringForCulture("txt_cfg_lang_title", coreManager.getLocalizerInstance().getCulture()));
            HubUtils.showToast(
                    appInstance.getStrings().getStringForCulture("msg_cfg_lang",
                    coreManager.getLocalizerInstance().getCulture()),
                    this, Toast.LENGTH_SHORT);
            languageAdapter.refresh();
        } catch (ChannelException e) {
            HubUtils.showInfoDialog(
                    appInstance.getStrings().getStringForCulture("error", coreManager.getLocalizerInstance().getCulture()),
                    e.getMessage(),
                    appInstance.getStrings().getStringForCulture("close",coreManager.getLocalizerInstance().getCulture()), this);
            Log.e("ASatMenuLangActivity", e.getMessage(), e);
        } catch (Exception ex) {
            Log.e("ASatMenuLangActivity", ex.getMessage(), ex);
        }
    }

    /**
     * Titles are set each time the drawer opens, so a language change shows there on the next
     * open; the debug entry stays hidden.
     */
    public void onMenuClick(View view) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_lang_drawer_layout);
        drawer.openDrawer(Gravity.START);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_lang_nav_view);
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
        // The highlight first follows the stored app language, and later device reports may move
        // it through refresh.
        selectLanguage(coreManager.getDataStore().getAppLanguage());
        coreManager.attachActivity(this);
        coreManager.setUiListener(this.satellitePoster);
        // Removes the view listener left by other screens, so module callbacks are not routed
        // here.
        coreManager.clearViewListener();
        coreManager.setConnectListener(this);
        connected = coreManager.isPaused();
        // With a peripheral connected, tracking is stopped while this screen is shown; a failure
        // is only logged.
        if (connected) {
            try {
                coreManager.getSatService().stopTracking();
            } catch (Exception e) {
                Log.e("ASatMenuLangActivity", e.getMessage(), e);
            }
        }
    }

    protected void onStop() {
        super.onStop();
        // Pairs with setConnectListener in onResume, so refresh is not called once the activity is
        // no longer visible.
        coreManager.clearConnectListener();
    }
}
