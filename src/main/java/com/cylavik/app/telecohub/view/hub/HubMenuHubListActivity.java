/*
 * Lists hubs found by scanning, with the hub the controller already knows as the first row, and
 * lets the user rename that hub or mark any row as the pending device. A refresh clears the list
 * down to the current hub and registers this screen as the controller's menu listener. Scan
 * results then arrive through loadAll, which keeps TelecoHUB devices, sorts them and appends new
 * ones on the main thread, and load stops the refresh spinner. The hubs list is the same list the
 * adapter shows, so each change to it here is followed by adapter.refresh. The connection
 * callbacks and onResume start a new refresh, while a lost link empties the list.
 */
package com.cylavik.app.telecohub.view.hub;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import app.Loadable;
import app.bootloader.HubController;
import app.core.BaseActivity;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.LocalizedLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Selección de Hub al que conectarse.
 */
public class HubMenuHubListActivity extends BaseActivity implements AdapterView.OnItemClickListener, Loadable {

    private boolean refreshing;
    private AppContext app;
    private HubController hub;
    private DeviceAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Row 0 is the current hub when it has a key; the later rows are scan results, unique by key.
     */
    private List<LocalizedLabel> hubs;

    // region ***** INTERNAL LOGIC *****

    private void addCurrentHub() {
        // Adds the controller's current hub as the first row and selects it. With no current hub,
        // or one without a key, nothing is added and the selection is cleared with -1.
        final LocalizedLabel current = hub.getDiscoveredDevice();

        if (current != null && current.getKey() != null) {
            hubs.add(current);
            adapter.setSelected(0);
        }
        else {
            adapter.setSelected(-1);
        }
    }

    private void requestHubList() {
        // Clears the list before registering for results, so loadAll and load deliver the new
        // scan's results into a list that holds only the current hub.
        refreshing = true;
        resetHubList();
        adapter.refresh();
        hub.setMenuListener(this);
    }

    private void refreshHubList() {
        // Posted to the refresh layout so the spinner is shown and the list requested on the main
        // thread.
        refreshing = false;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                requestHubList();
            }
        });
    }

    private boolean hasHub(LocalizedLabel hub) {

        // Matches by key only, so two devices with the same name and different keys both stay
        // listed.
        for (LocalizedLabel each : hubs) {
            if (each.getKey().equals(hub.getKey())) {
                return true;
            }
        }

        return false;
    }

    private void resetHubList() {
        // Clears everything, then puts the current hub back as row 0.
        hubs.clear();
        addCurrentHub();
    }

    // endregion

    // region ***** SATELLITE/HUB CALLBACKS *****

    @Override
    protected void onSatelliteList(List<String> errors) {
        String errorMessage = "";
        StringBuilder errorBuffer = new StringBuilder();

        // One line per error, each ended by a newline; an empty list gives an empty dialog body.
        for (String error : errors) {
            errorBuffer.append(error).append("\n");
        }

        errorMessage = errorBuffer.toString();
        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hub.getLocalizations().getCulture()), errorMessage, app.getStrings().getStringForCulture("close", hub.getLocalizations().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {
        // Link lost: the spinner stops and the list is emptied completely, current hub included,
        // rather than reset.
        refreshLayout.setRefreshing(false);
        refreshing = false;
        hub.setAutoReconnect(false);
        hub.setModulesEnabled(true);
        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", hub.getLocalizations().getCulture()), this, 1);
        hubs.clear();
        adapter.refresh();
    }

    @Override
    protected void onSatelliteReady() {
        // Each of these state changes rebuilds the list with a fresh scan.
        refreshHubList();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Turning auto-reconnect back on is also what allows renaming the first row in
        // onItemClick.
        hub.setAutoReconnect(true);
        HubUtils.showToast(hub.getDiscoveredDevice().getName() + app.getStrings().getStringForCulture("msg_device_connected", hub.getLocalizations().getCulture()), this, 1);
        refreshHubList();
    }

    @Override
    protected void onSatelliteSaved() {
        hub.setAutoReconnect(false);
        String message = app.getStrings().getStringForCulture("msg_device_disconnected", hub.getLocalizations().getCulture());
        // Drops a leading ": "; any later ": " stays in the text.
        HubUtils.showToast(message.startsWith(": ") ? message.substring(2) : message, this, 1);
        refreshHubList();
    }

    // endregion

    // region ***** VIEW EVENTS *****

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_hublist);

        // region ***** VAR. INIT. *****

        app = (AppContext) AppContext.getControllerProvider().getController();
        hub = app.getHubController();
        hub.setActivity(this);
        hub.setStateListener(satellitePoster);
        // Clears the hub listener instead of setting one; this screen works from state callbacks
        // and the menu listener set by requestHubList.
        hub.clearHubListener();
        DrawerLayout drawerLayout = findViewById(R.id.menu_hublist_drawer_layout);
        // Locked closed so the drawer does not open by swipe; onMenuClick opens it from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = findViewById(R.id.menu_hublist_nav_view);
        navigationView.setNavigationItemSelectedListener(hub.initDrawerMenu(this, drawerLayout));
        TextView title = findViewById(R.id.menu_hl_title_txt);
        title.setText(hub.getLocalizations().getString("txt_view_list_title"));
        refreshLayout = findViewById(R.id.menu_hublist_refresh);

        // A pull-to-refresh calls requestHubList directly, since the layout already shows its own
        // spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestHubList();
            }
        });

        // Created before the adapter, which is given this same list.
        hubs = new ArrayList<>();
        ListView deviceList = findViewById(R.id.menu_hl_list);
        deviceList.setOnItemClickListener(this);
        deviceList.setAdapter(adapter = new DeviceAdapter(this, R.layout.list_row_device, hubs));
        deviceList.smoothScrollToPosition(0);

        // endregion
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, final int index, long id) {
        // Any tap on a row first stops the spinner and the scan.
        refreshLayout.setRefreshing(false);
        hub.stopScan();

        // The first row is the current hub: while connected, it can be renamed
        if (index == 0 && hub.isAutoReconnect()) {
            LocalizedStringParser strings = app.getStrings();

            HubUtils.showNumberInputDialog(hub.getLocalizations().getString("lbl_cfg_info_hubname"), this, strings.getStringForCulture("ok", hub.getLocalizations().getCulture()), strings.getStringForCulture("cancel", hub.getLocalizations().getCulture()), 1, new EditTextDialogListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The name is trimmed and an empty or blank entry is ignored. Any other
                        // name is stored for the current hub's key, and the list is redrawn on the
                        // main thread.
                        String newName = getEditText().getText().toString().trim();

                        if (newName.length() > 0) {
                            hub.getStore().setHubName(newName, hub.getDiscoveredDevice().getKey());
                            Handler handler = new Handler(HubMenuHubListActivity.this.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.refresh();
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        // Logs only the message of any failure while saving the name.
                        Log.e("HubMenuHubListActivity", e.getMessage());
                    }
                }
            });
        }
        else {
            // Any other row, or row 0 while auto-reconnect is off, is handed to the controller as
            // the pending device before the drawer is shown.
            hub.setPendingDevice(hubs.get(index));
            hub.showDrawer();
        }
    }

    public void onMenuClick(View view) {
        DrawerLayout drawer = findViewById(R.id.menu_hublist_drawer_layout);
        // The item titles are set from the current localization on each open, so a language change
        // shows on the next open.
        drawer.openDrawer(GravityCompat.START);
        NavigationView navView = findViewById(R.id.menu_hublist_nav_view);
        Menu drawerMenu = navView.getMenu();
        LocalizedStringParser localization = hub.getLocalizations();
        drawerMenu.findItem(R.id.nav_hub_close).setTitle(localization.getString("menu_main"));
        drawerMenu.findItem(R.id.nav_hub_list).setTitle(localization.getString("menu_hub_list"));
        drawerMenu.findItem(R.id.nav_hub_sms).setTitle(localization.getString("menu_sms_config"));
        drawerMenu.findItem(R.id.nav_hub_aux).setTitle(localization.getString("menu_io_config"));
        drawerMenu.findItem(R.id.nav_hub_notify).setTitle(localization.getString("menu_alarms"));
        drawerMenu.findItem(R.id.nav_hub_langs).setTitle(localization.getString("menu_lang"));
        drawerMenu.findItem(R.id.nav_hub_info).setTitle(localization.getString("menu_info"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on every resume so callbacks come back here after another screen has
        // registered with the same controller, then rescans.
        hub.setActivity(this);
        hub.setStateListener(satellitePoster);
        refreshHubList();
    }

    // endregion

    // region ***** LOADABLE *****

    @Override
    public void load() {
        // End of a scan: the spinner is stopped on the main thread.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                refreshing = false;
            }
        });
    }

    @Override
    public void loadAll(Collection<LocalizedLabel> items) {
        // Keeps only items whose name starts with TelecoHUB, dropping items with no name, and
        // sorts them by name with String.compareTo. So "TelecoHUB-B" goes after "TelecoHUB-A", and
        // upper case sorts before lower case.
        final ArrayList<LocalizedLabel> teleco = new ArrayList<>();

        for (LocalizedLabel item : items) {
            if (item.getName() != null && item.getName().startsWith("TelecoHUB")) {
                teleco.add(item);
            }
        }

        // With no match nothing is posted and the list stays as it is.
        if (teleco.size() > 0) {
            Collections.sort(teleco, new Comparator<LocalizedLabel>() {
                @Override
                public int compare(LocalizedLabel lhs, LocalizedLabel rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, where the list view reads hubs. An item is appended
                    // only if no row has its key yet, so with current hub K1 listed, results K1
                    // and K2 add just K2; a key repeated within the results is also added only
                    // once.
                    for (LocalizedLabel item : teleco) {
                        if (!hasHub(item)) {
                            hubs.add(item);
                        }
                    }

                    adapter.refresh();
                }
            });
        }
    }

    // endregion
}
