/*
 * Lets the user pick the language from a fixed list of five culture codes, and keeps the
 * highlighted row in step with the stored app language and with the value the main unit reports. A
 * tap saves the code in the HubDataController store and switches the shared localizations to it.
 * When connected, the tap also sends the code to the main unit. onResume highlights the stored
 * language, registers this activity as status listener and asks a connected main unit to
 * reconnect. refresh, reached through Refreshable, highlights the unit's value, and onStop clears
 * the controller's data source.
 */
package com.cylavik.app.telecohub.view.hub;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.Refreshable;
import app.bootloader.HubController;
import app.bootloader.HubDataController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.ui.LanguageAdapter;
import messaging.ChannelException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HubMenuLangActivity extends BaseActivity implements AdapterView.OnItemClickListener, Refreshable {
    private LanguageAdapter adapter;
    private List languages;
    /**
     * Re-read from isAutoReconnect on every resume; it decides whether a tap is sent to the main
     * unit and whether onResume reconnects.
     */
    private boolean connected;
    private AppContext app;
    private HubController hubManager;

    @Override
    protected void onSatelliteList(List skippedModules) {
        String text = "";
        for (Iterator i = skippedModules.iterator(); i.hasNext();)
            text += (String) i.next() + "\n";
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hubManager.getLocalizations().getCulture()), text,
                app.getStrings().getStringForCulture("close", hubManager.getLocalizations().getCulture()), HubMenuLangActivity.this);
    }

    @Override
    protected void onSatelliteUpdating() {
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
        connected = true;
        hubManager.setAutoReconnect(true);
        HubUtils.showToast(hubManager.getDiscoveredDevice().getName() + app.getStrings().getStringForCulture("msg_device_connected",
                hubManager.getLocalizations().getCulture()), HubMenuLangActivity.this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        hubManager.setAutoReconnect(false);
        String msg = app.getStrings().getStringForCulture("msg_device_disconnected", hubManager.getLocalizations().getCulture());
        // A leading ": " is dropped because no device name precedes this message; any later ": "
        // stays in the text.
        if (msg.startsWith(": "))
            msg = msg.substring(2);
        HubUtils.showToast(msg, HubMenuLangActivity.this, Toast.LENGTH_LONG);
    }

    @Override
    public void refresh() {
        // The main unit's getVersion value is matched against the culture codes on the calling
        // thread, while the adapter refresh is posted with runOnUiThread because the caller's
        // thread is not assumed to be the UI thread.
        selectLanguage(hubManager.getSessionHub().getMainUnit().getVersion());
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.refresh();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_lang);

        app = (AppContext)AppContext.getControllerProvider().getController();
        hubManager = app.getHubController();

        // Collegare il navigation drawer
        final DrawerLayout drawerMgr = findViewById(R.id.menu_lang_drawer_layout);
        drawerMgr.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigation = findViewById(R.id.menu_lang_nav_view);
        navigation.setNavigationItemSelectedListener(hubManager.initDrawerMenu(this, drawerMgr));

        TextView txt_title = findViewById(R.id.menu_lang_title_txt);
        txt_title.setText(app.getStrings().getStringForCulture("txt_cfg_lang_title", hubManager.getLocalizations().getCulture()));

        // Building the list of supported languages
        languages = new ArrayList();

        // List order is row order: selectLanguage and onItemClick map positions to these codes, so
        // stored and reported values must match them exactly, case included.
        languages.add("it-IT");
        languages.add("en-GB");
        languages.add("fr-FR");
        languages.add("de-DE");
        languages.add("nl-NL");

        // Getting a reference to the languages ListView
        ListView lstLanguages = findViewById(R.id.menu_lang_list);
        lstLanguages.setOnItemClickListener(this);

        // Setting the adapter on the ListView
        adapter = new LanguageAdapter(this, R.layout.list_row_lang, languages);
        lstLanguages.setAdapter(adapter);
        lstLanguages.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        try {
            // When not connected only the app's language changes. If setLanguage throws
            // ChannelException the later steps are skipped, so selection, store and culture stay
            // unchanged and a dialog shows the message; any other exception is only logged.
            if (connected)
                hubManager.getSessionHub().getMainUnit().setLanguage((String)languages.get(position));
            adapter.setSelectedPosition(position);

            // Localizzazione aggiornata
            HubDataController store = hubManager.getStore();
            store.setAppLang((String)languages.get(position));
            // The culture is read back from the store after writing, so the title and toast below
            // already use the new language.
            hubManager.getLocalizations().setCulture(store.getAppLang());

            TextView txt_title = findViewById(R.id.menu_lang_title_txt);
            txt_title.setText(app.getStrings().getStringForCulture("txt_cfg_lang_title", hubManager.getLocalizations().getCulture()));
            HubUtils.showToast(app.getStrings().getStringForCulture("msg_cfg_lang", hubManager.getLocalizations().getCulture()),
                    HubMenuLangActivity.this, Toast.LENGTH_SHORT);
            adapter.refresh();
        } catch (ChannelException cnxEx) {
            HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hubManager.getLocalizations().getCulture()), cnxEx.getMessage(),
                    app.getStrings().getStringForCulture("close", hubManager.getLocalizations().getCulture()), HubMenuLangActivity.this);
            Log.e("HubMenuLangActivity", cnxEx.getMessage(), cnxEx);
        }
        catch (Exception ex) { Log.e("HubMenuLangActivity", ex.getMessage(), ex); }
    }

    public void onMenuClick(View caller) {
        final DrawerLayout mDrawerLayout = findViewById(R.id.menu_lang_drawer_layout);
        mDrawerLayout.openDrawer(GravityCompat.START);
        NavigationView navigationView = findViewById(R.id.menu_lang_nav_view);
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
        // Highlights the locally stored language first; refresh may later move the highlight to
        // the unit's value.
        selectLanguage(hubManager.getStore().getAppLang());
        hubManager.setActivity(HubMenuLangActivity.this);
        hubManager.setStateListener(this.satellitePoster);
        // No hub listener is kept for this screen; registering as status listener is what routes
        // calls to refresh.
        hubManager.clearHubListener();
        hubManager.setStatusListener(this);

        connected = hubManager.isAutoReconnect();
        if (connected) {
            try {
                // A failing reconnect is only logged, and connected stays true.
                hubManager.getSessionHub().getMainUnit().reconnect();
            }
            catch (Exception ex) { Log.e("HubMenuLangActivity", ex.getMessage(), ex); }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs each time the screen stops, not only when it is destroyed.
        hubManager.clearDataSource();
    }

    private void selectLanguage(String lang) {
        // Linear search for an exact match; a null or unlisted code such as "es-ES" leaves -1,
        // which is passed to the adapter as the selected position.
        int selected = -1;
        for (int i = 0; i < languages.size(); i++) {
            if (((String)languages.get(i)).equals(lang)) {
                selected = i;
                break;
            }
        }
        adapter.setSelectedPosition(selected);
    }
}
