/*
 * Lets the user pick one of five fixed culture codes for the app and, when connected, for the
 * device. On resume, the row saved in preferences is selected, and the activity registers as the
 * controller's ready listener. When connected, it also asks the device for its mode. refresh,
 * called through that listener, moves the selection to the antenna's reported code. A tap stores
 * the language, switches the localizer and redraws the title. onStop removes the ready listener.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import messaging.ChannelException;
import app.psat.PSatController;
import app.lorlatra.AbsLorlaTraController;
import app.ui.LanguageAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PSatMenuLangActivity extends BaseActivity implements AdapterView.OnItemClickListener, Refreshable {

    private AppContext app;
    private PSatController controller;
    /**
     * Row order comes from the order codes are added in onCreate. The adapter is built over this
     * list.
     */
    private List languageCodes;
    private LanguageAdapter languageAdapter;
    private boolean connected;


    /**
     * Uses a linear exact match, so "fr-FR" selects row 2. An unknown or null code gives -1, which
     * leaves no row selected.
     */
    private void selectLanguage(String code){
        int index = -1;
        for(int i = 0; i < languageCodes.size(); i++){
            if(((String)languageCodes.get(i)).equals(code)) {
                index = i;
                break;
            }
        }
        languageAdapter.setSelectedPosition(index);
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
        // Resets the session and turns service and manual mode off. connected is cleared, so taps
        // stop sending codes to the device.
        controller.resetSession();
        controller.setServiceActive(false);
        connected = false;
        controller.setManualMode(false);
    }

    @Override
    protected void onSatelliteReady() {
        // Only stops the BLE timer.
        controller.stopBleTimer();
    }

    @Override
    protected void onSatelliteRemoved() {
        // From here on, taps also send the chosen code to the device.
        connected = true;
        controller.setManualMode(true);
        HubUtils.showToast(controller.readCurrentPeripheral().getName() + app.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        // Later taps change only the app language.
        connected = false;
        controller.setManualMode(false);
        String disconnect = app.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizer().getCulture());
        HubUtils.showToast(disconnect.startsWith(": ") ? disconnect.substring(2) : disconnect, this, Toast.LENGTH_LONG);
    }

    @Override
    public void refresh() {
        // The selection follows the code reported by the antenna, which may differ from the app
        // preference chosen in onResume. The redraw is run on the UI thread.
        selectLanguage(controller.getSatManager().getAntennaCode());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                languageAdapter.refresh();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psat_menu_lang);

        app = (AppContext)AppContext.getControllerProvider().getController();
        controller = app.getPortSatController();

        DrawerLayout drawerLayout = findViewById(R.id.menu_lang_drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = findViewById(R.id.menu_lang_nav_view);
        navigationView.setNavigationItemSelectedListener(controller.attachDrawer(this, drawerLayout));

        TextView titleTxt = findViewById(R.id.menu_lang_title_txt);
        // The title is fetched for the current culture; onItemClick fetches it again after a
        // change.
        titleTxt.setText(app.getStrings().getStringForCulture("txt_cfg_lang_title", controller.getLocalizer().getCulture()));

        languageCodes = new ArrayList();
        // Index order here is the row order the adapter shows and selectLanguage searches.
        languageCodes.add("it-IT");
        languageCodes.add("en-GB");
        languageCodes.add("fr-FR");
        languageCodes.add("de-DE");
        languageCodes.add("nl-NL");

        final ListView lv = findViewById(R.id.menu_lang_list);
        lv.setOnItemClickListener(this);
        languageAdapter = new LanguageAdapter(this, R.layout.list_row_lang, languageCodes);
        lv.setAdapter(languageAdapter);
        lv.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView av, View view, int position, long id) {
        try{
            // Also switch the language on the connected device
            if(connected)controller.getSatManager().sendTleLine((String) languageCodes.get(position));
            languageAdapter.setSelectedPosition(position);
            AbsLorlaTraController pref = controller.getPreferences();
            // The preference is written first, and the localizer then takes its culture back from
            // preferences. This keeps both in agreement.
            pref.setAppLanguage((String)languageCodes.get(position));
            controller.getLocalizer().setCulture(pref.getAppLanguage());
            TextView titleTxt = findViewById(R.id.menu_lang_title_txt);
            titleTxt.setText(app.getStrings().getStringForCulture("txt_cfg_lang_title", controller.getLocalizer().getCulture()));
            // The toast and title use the new culture, so the confirmation appears in the chosen
            // language.
            HubUtils.showToast(app.getStrings().getStringForCulture("msg_cfg_lang", controller.getLocalizer().getCulture()), this, Toast.LENGTH_SHORT);
            languageAdapter.refresh();
        }
        catch(ChannelException cex){
            HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", controller.getLocalizer().getCulture()), cex.getMessage(), app.getStrings().getStringForCulture("close", controller.getLocalizer().getCulture()), this);
            Log.e("PSatMenuLangActivity", cex.getMessage(), cex);
        }
        catch(Exception ex){
            // Other failures are only logged, and steps done before the failure stay applied.
            Log.e("PSatMenuLangActivity", ex.getMessage(), ex);
        }
    }

    public void onMenuClick(View view) {
        // Drawer titles are rebuilt from the localizer each time, so they show the language just
        // chosen.
        DrawerLayout drawerLayout = findViewById(R.id.menu_lang_drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        NavigationView navigationView = findViewById(R.id.menu_lang_nav_view);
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
        // Selection starts from the app preference; a later refresh may move it to the device's
        // code.
        selectLanguage(controller.getPreferences().getAppLanguage());
        controller.attachActivity(this);
        controller.setListener(satellitePoster);
        controller.clearCallback();
        // Set on each resume and cleared in onStop, so refresh is delivered only while this screen
        // is visible.
        controller.setReadyListener(this);
        // Recomputed on each resume. The device is asked for its mode only when connected, and an
        // error is logged without stopping the resume.
        connected = controller.isManualMode();
        if(connected) {
            try {
                controller.getSatManager().sendReadMode();
            } catch (Exception ex) {
                Log.e("PSatMenuLangActivity", ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the screen is stopped, refresh no longer reaches it.
        controller.clearReadyListener();
    }
}
