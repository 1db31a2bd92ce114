/*
 * Lists the phone numbers held by the hub's main unit (list type 0, ten slots) or by its relay
 * (any other type, four slots), and opens the edit screen for a tapped row. onResume registers the
 * matching listener on the module, fills the list with empty slots and posts a refresh.
 * requestPhones then asks the module for its numbers and starts a 5 s timeout. Each reply from
 * onFault or onChange replaces the list and counts toward the slot total. The spinner closes when
 * the count reaches that total or when the timeout fires. onStop removes both listeners and
 * cancels the timeout.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import device.peripherals.MainUnit;
import device.peripherals.RelayDevice;
import messaging.ChannelException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HubPhoneListActivity extends BaseActivity implements AdapterView.OnItemClickListener, MainUnit.FaultListener, RelayDevice.RelayChangeListener {

    private SwipeRefreshLayout refreshLayout;
    private PhoneAdapter adapter;
    /**
     * Shared with PhoneAdapter. A row's position is passed to the edit screen as the slot index.
     */
    private List phones;

    private HubController hub;
    private AppContext app;

    /**
     * Read from the INTENT_PHONE_LIST extra: 0 means the main unit and any other value means the
     * relay. The same value is passed on to the edit screen.
     */
    private int listType;

    private Timer refreshTimer;
    private boolean connected;

    /**
     * Replies received since the last request. It is reset by requestPhones and again whenever it
     * reaches the slot total.
     */
    private int responseCount;

    private void refreshPhones() {
        requestPhones();
    }

    /**
     * When connected, resets the reply count, sends load or toggle to the selected module and
     * starts the timeout only if that send did not throw. When disconnected, it only stops the
     * spinner.
     */
    private void requestPhones() {
        if (connected) {
            responseCount = 0;
            try {

                if (listType == 0) {
                    hub.getSessionHub().getMainUnit().load();
                } else {
                    hub.getSessionHub().getRelay().toggle();
                }

                scheduleTimeout();

            } catch (ChannelException exc) {
                Log.e("HubMenuLangActivity", exc.getMessage(), exc);
            } catch (Exception exc) {

            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fires once after 5000 ms (5 s) unless every reply has arrived first. It stops the spinner
     * and redraws whatever the list holds.
     */
    private void scheduleTimeout() {
        cancelTimeout();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    HubPhoneListActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            adapter.refresh();
                        }
                    });
                } catch (Exception exc) {
                    Log.e("HubMenuLangActivity", exc.getMessage(), exc);
                }
            }
        }, 5000);
    }

    private void cancelTimeout() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    protected void onSatelliteList(List connected) {

        // Builds one newline-terminated line per name; an empty list gives an empty body. Each
        // element is cast to String.
        String devices = "";
        Iterator iter = connected.iterator();

        while (iter.hasNext()) {
            devices += ((String) iter.next()) + "\n";
        }

        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hub.getLocalizations().getCulture()), devices, app.getStrings().getStringForCulture("close", hub.getLocalizations().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {

        // This is the only callback here that calls resetModules, and it runs before modules are
        // re-enabled. Clearing the list also removes the empty slots that onResume added.
        refreshLayout.setRefreshing(false);

        hub.resetModules();
        hub.setModulesEnabled(true);

        connected = false;
        hub.setAutoReconnect(false);
        phones.clear();
        adapter.refresh();
    }

    @Override
    protected void onSatelliteReady() {

        hub.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {

        // Only the flag and auto-reconnect change. Nothing is reloaded until the next swipe or
        // resume.
        connected = true;
        hub.setAutoReconnect(true);
    }

    @Override
    protected void onSatelliteSaved() {

        connected = false;
        hub.setAutoReconnect(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_phonelist);

        listType = getIntent().getIntExtra("INTENT_PHONE_LIST", 0);

        app = ((AppContext) AppContext.getControllerProvider().getController());
        hub = app.getHubController();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.phone_swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPhones();
            }
        });

        phones = new ArrayList<>();

        responseCount = 0;

        ListView list = findViewById(R.id.list_phones);
        list.setOnItemClickListener(this);

        adapter = new PhoneAdapter(this, R.layout.list_row_phone, phones);
        list.setAdapter(adapter);
        list.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, final int position, long id) {

        // Passes the list type, the row's current number and its position, so the edit screen
        // writes back to the same slot of the same module.
        Intent intent = new Intent(this, HubPhoneEditActivity.class);

        intent.putExtra("INTENT_PHONE_LIST", listType);
        intent.putExtra("INTENT_PHONE_NUM", (String) phones.get(position));
        intent.putExtra("INTENT_PHONE_POS", position);

        startActivity(intent);
    }

    public void onMenuClick(View view) {

        // The drawer opens first. Its item listener and localized titles are then set on every tap
        // of the menu button.
        DrawerLayout drawer = findViewById(R.id.phone_drawer_layout);
        drawer.openDrawer(GravityCompat.START);

        NavigationView nav = findViewById(R.id.phone_nav_view);
        nav.setNavigationItemSelectedListener(hub.initDrawerMenu(this, drawer));
        Menu navMenu = nav.getMenu();
        LocalizedStringParser locStrings = hub.getLocalizations();

        navMenu.findItem(R.id.nav_hub_close).setTitle(locStrings.getString("menu_main"));
        navMenu.findItem(R.id.nav_hub_list).setTitle(locStrings.getString("menu_hub_list"));
        navMenu.findItem(R.id.nav_hub_sms).setTitle(locStrings.getString("menu_sms_config"));
        navMenu.findItem(R.id.nav_hub_aux).setTitle(locStrings.getString("menu_io_config"));
        navMenu.findItem(R.id.nav_hub_notify).setTitle(locStrings.getString("menu_alarms"));
        navMenu.findItem(R.id.nav_hub_langs).setTitle(locStrings.getString("menu_lang"));
        navMenu.findItem(R.id.nav_hub_info).setTitle(locStrings.getString("menu_info"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        hub.setActivity(this);
        hub.setStateListener(satellitePoster);
        // Clears the hub listener, so phone replies arrive only through the module listener added
        // below.
        hub.clearHubListener();

        TextView tv = (TextView) findViewById(R.id.txt_phones_title);

        // Cleared before the placeholders are added, so returning from the edit screen does not
        // append a second set.
        phones.clear();

        if (listType == 0) {

            tv.setText(hub.getLocalizations().getString("lbl_cfg_gsm_phonenumbers_title"));
            hub.getSessionHub().getMainUnit().addFaultListener(this);

            // Ten empty rows for the main unit, matching the 10 replies that onFault waits for.
            for (int index = 0; index < 10; ++index) {
                phones.add("");
            }

        } else {

            tv.setText(hub.getLocalizations().getString("lbl_cfg_notify_phonenumbers_title"));
            hub.getSessionHub().getRelay().addChangeListener(this);

            // Four empty rows for the relay, matching the 4 replies that onChange waits for.
            for (int index = 0; index < 4; ++index) {
                phones.add("");
            }

        }

        connected = hub.isAutoReconnect();

        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(true);
                refreshPhones();
            }
        });
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Both removals run whatever the list type. Only the listener added in onResume is
        // registered at this point.
        hub.getSessionHub().getMainUnit().removeFaultListener(this);
        hub.getSessionHub().getRelay().removeChangeListener(this);

        cancelTimeout();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Each notify reply replaces the whole list with the module's current numbers and redraws it.
     * Only the 4th reply cancels the timeout and stops the spinner. For example, replies 1 to 3
     * refill phones, and reply 4 resets the count to 0 and closes the spinner.
     */
    @Override
    public void onChange() {
        showReplies(hub.getSessionHub().getRelay().getSensors(), 4);
    }

    /**
     * The GSM counterpart of onChange. The spinner closes once 10 replies have come in, and the
     * count then restarts at 0.
     */
    @Override
    public void onFault() {
        showReplies(hub.getSessionHub().getMainUnit().getSensors(), 10);
    }

    /**
     * The module's list is copied on the callback thread, then shown on the UI thread. The spinner
     * closes only once every one of the module's slots has answered.
     */
    private void showReplies(List<String> sensors, final int slots) {

        final List<String> list = new ArrayList<>(sensors);

        HubPhoneListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                phones.clear();

                for (String phone : list) {
                    phones.add(phone);
                }
                adapter.refresh();

                // responseCount is shared by onChange and onFault. Only one phone listener is
                // registered at a time, so only one callback advances it.
                ++responseCount;

                if (responseCount >= slots) {
                    responseCount = 0;

                    cancelTimeout();
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
