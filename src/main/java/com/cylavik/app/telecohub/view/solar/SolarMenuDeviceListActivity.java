/*
 * Lists the devices reported by the SolarController. The user can select a device or rename the
 * one in row 0, and the screen reacts to controller events. Discovery runs through
 * refreshDeviceList and then startDiscovery: the list is cleared and the selected device is put
 * first and marked. setMenu(this) then registers the screen as a Loadable, so scan results arrive
 * through loadAll and the end of a scan through load. Results are filtered by name prefix, sorted
 * and appended on the main thread, skipping keys already listed. The loading flag blocks the
 * drawer menu while a scan runs.
 */
package com.cylavik.app.telecohub.view.solar;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.Loadable;
import app.core.BaseActivity;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.readyevents.SolarController;
import app.lannevex.LocalizedLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SolarMenuDeviceListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        Loadable {
    
    private AppContext application;
    
    private SolarController deviceManager;
    
    /**
     * Backs deviceAdapter, which holds the same list object. Changes are made in place and
     * followed by deviceAdapter.refresh.
     */
    private List devices;
    
    private DeviceListAdapter deviceAdapter;
    
    private SwipeRefreshLayout refreshLayout;
    
    /**
     * Set by startDiscovery and cleared by load, onSatelliteUpdating or refreshDeviceList. While
     * it is true, onMenuClick does nothing.
     */
    private boolean loading;
    
    @Override
    protected void onSatelliteList(List messages) {
        // Joins the messages one per line, each followed by "\n". Every element must be a String
        // or the cast fails.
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
    
    /**
     * Stops the spinner, turns auto-connect off and shows a toast. It then restarts discovery,
     * which puts the selected device back at row 0 if it still has a key.
     */
    @Override
    protected void onSatelliteUpdating() {
        refreshLayout.setRefreshing(false);
        loading = false;
        
        deviceManager.setAutoConnect(false);
    
        HubUtils.showToast(application.getStrings().getStringForCulture("msg_ble_off",
                deviceManager.getLocalizationsFile().getCulture()),
                SolarMenuDeviceListActivity.this,
                Toast.LENGTH_LONG);
    
        devices.clear();
        refreshDeviceList();
    }
    
    @Override
    protected void onSatelliteReady() {
        refreshDeviceList();
    }
    
    @Override
    protected void onSatelliteRemoved() {
        deviceManager.setAutoConnect(true);
        // The device name and the localized text are joined without a separator, so any spacing
        // has to come from the localized string. getSelectedDevice must return a non-null device
        // here.
        HubUtils.showToast(deviceManager.getSelectedDevice().getName() +
                        application.getStrings().getStringForCulture("msg_device_connected",
                                deviceManager.getLocalizationsFile().getCulture()),
                SolarMenuDeviceListActivity.this,
                Toast.LENGTH_LONG);
        
        refreshDeviceList();
    }
    
    @Override
    protected void onSatelliteSaved() {
        deviceManager.setAutoConnect(false);
        
        String message = application.getStrings().getStringForCulture("msg_device_disconnected",
                deviceManager.getLocalizationsFile().getCulture());
        // Drops a leading ": " from the localized text. Any later ": " stays:
        // ": Link: lost" becomes "Link: lost".
        if (message.startsWith(": ")) {
            message = message.substring(2);
        }
        
        HubUtils.showToast(message, SolarMenuDeviceListActivity.this, Toast.LENGTH_LONG);
        
        refreshDeviceList();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_solar_menu_solarlist);
        
        application = (AppContext) AppContext.getControllerProvider().getController();
        deviceManager = application.getSolarController();
        // Registers this screen as the controller's activity and listener. It clears any callback
        // left behind, such as the one SolarMenuInfoActivity sets in onResume.
        deviceManager.setActivity(this);
    
        deviceManager.setListener(satellitePoster);
        deviceManager.clearCallback();
        
        // Set up drawer and navigation view
        DrawerLayout drawerLayout = findViewById(R.id.menu_solarlist_drawer_layout);
        // Locked closed, so the drawer cannot be swiped open and opens only through onMenuClick.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        
        NavigationView navigationView = findViewById(R.id.menu_solarlist_nav_view);
        navigationView.setNavigationItemSelectedListener(
                deviceManager.attachDrawer(this, drawerLayout));
        
        TextView titleTxt = findViewById(R.id.menu_solarlist_title_txt);
        titleTxt.setText(deviceManager.getLocalizationsFile().getString("txt_menu_list_title"));
        
        refreshLayout = findViewById(R.id.menu_solarlist_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                // A pull-to-refresh gesture goes straight to startDiscovery because the layout is
                // already showing its spinner.
                startDiscovery();
            }
        });
        
        devices = new ArrayList<>();
        
        ListView listView = (ListView) findViewById(R.id.menu_solarlist_list);
        listView.setOnItemClickListener(this);
        deviceAdapter = new DeviceListAdapter(this, R.layout.list_row_device, devices);
        listView.setAdapter(deviceAdapter);
        listView.smoothScrollToPosition(0);
    }
    
    @Override
    public void onItemClick(AdapterView adapterView, final View view, int index, long l) {
        refreshLayout.setRefreshing(false);
        deviceManager.requestSolarData();

        if (index == 0 && deviceManager.isAutoConnect()) {
            LocalizedStringParser strings = application.getStrings();
            
            HubUtils.showNumberInputDialog(deviceManager.getLocalizationsFile()
                            .getString("lbl_cfg_info_device_nickname"),
                    this,
                    strings.getStringForCulture("ok", deviceManager.getLocalizationsFile()
                            .getCulture()),
                    strings.getStringForCulture("cancel", deviceManager.getLocalizationsFile()
                            .getCulture()),
                    InputType.TYPE_CLASS_TEXT,
                    new EditTextDialogListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            
                            try {
                                // Only OK renames. Input that is only whitespace trims to empty and
                                // is ignored. The new name is stored in the cache under the selected
                                // device's key, not under the tapped row.
                                String newDevName = getEditText().getText().toString().trim();
                                
                                // Cancel, or input that trims to empty, leaves the stored name
                                // unchanged.
                                if (i == DialogInterface.BUTTON_POSITIVE && newDevName.length() > 0) {
                                    deviceManager.getCache().setSolarValue(newDevName,
                                            deviceManager.getSelectedDevice().getKey());
                                    
                                    // Posting to the main looper keeps the redraw on the UI thread
                                    // whichever thread runs onClick.
                                    new Handler(SolarMenuDeviceListActivity.this.getMainLooper())
                                            .post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            deviceAdapter.refresh();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("SolMenuDeviceListActivity", ex.getMessage());
                            }
                        }
                    });
        } else {
            // The cast needs LocalizedLabel items, and the index must be within the list.
            deviceManager.setSelectedDevice((LocalizedLabel) devices.get(index));
            
            deviceManager.closeDrawer();
        }
    }
    
    public void onMenuClick(View view) {
        // The drawer does not open while a scan is running. Each time it opens, the menu titles
        // are set again from the current localization.
        if (!loading) {
            DrawerLayout drawerLayout = findViewById(R.id.menu_solarlist_drawer_layout);
            drawerLayout.openDrawer(GravityCompat.START);
        
            // Set menu items
            NavigationView navigationView = findViewById(R.id.menu_solarlist_nav_view);
            Menu drawerMenu = navigationView.getMenu();
            LocalizedStringParser strings = deviceManager.getLocalizationsFile();
        
            drawerMenu.findItem(R.id.nav_solar_close).setTitle(strings.getString("menu_main"));
            drawerMenu.findItem(R.id.nav_solar_list).setTitle(strings.getString("menu_solar_list"));
            drawerMenu.findItem(R.id.nav_solar_info).setTitle(strings.getString("menu_info"));
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen starts a new discovery.
        refreshDeviceList();
    }
    
    /**
     * Detaches this list from the scan results when the screen leaves; the scan that clearMenu
     * starts is stopped at once, so the next screen's scan auto-selects again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.clearMenu();
        deviceManager.requestSolarData();
    }
    
    @Override
    public void load() {
        // May be called from any thread. Posting ends the spinner and clears loading on the main
        // thread.
        new Handler(getMainLooper()).post(new Runnable() {
    
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        });
    }
    
    @Override
    public void loadAll(Collection items) {
        // Drops any label whose name is null or does not start with the fixed prefix, so a scan
        // with no matching names changes nothing.
        final ArrayList solarDevices = new ArrayList();
        for (LocalizedLabel label : (Collection<LocalizedLabel>) items) {
            if (label.getName() != null && label.getName().startsWith("SolarLife")) {
                solarDevices.add(label);
            }
        }
        
        if (solarDevices.size() > 0) {
            // Sort devices by name
            Collections.sort(solarDevices, new Comparator<LocalizedLabel>() {
                
                @Override
                public int compare(LocalizedLabel o1, LocalizedLabel o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            
            // Filtering and sorting run on the calling thread. Only the list change and the redraw
            // are posted to the main thread.
            new Handler(getMainLooper()).post(new Runnable() {
                
                @Override
                public void run() {
                    for (LocalizedLabel device : (List<LocalizedLabel>) solarDevices) {
                        // The key check skips devices already listed, including the selected
                        // device at row 0. Repeated reports of one device therefore add it once,
                        // and row 0 keeps the selected device.
                        if (!containsDevice(device)) {
                            devices.add(device);
                        }
                    }
                    
                    deviceAdapter.refresh();
                }
            });
        }
    }
    
    /**
     * The order matters. The list is reset before setMenu registers the screen, so results that
     * arrive afterwards are appended to the fresh list and are not wiped by the reset.
     */
    private void startDiscovery() {
        loading = true;

        resetDeviceList();
        
        deviceAdapter.refresh();
        
        deviceManager.setMenu(this);
    }
    
    private void refreshDeviceList() {
        // View.post defers setRefreshing and startDiscovery until the layout is attached, so this
        // also works when called from onResume. startDiscovery then sets loading back to true.
        loading = false;

        refreshLayout.post(new Runnable() {
            
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                
                startDiscovery();
            }
        });
    }
    
    /**
     * Linear search by key. Each listed device must have a non-null key because equals is called
     * on it.
     */
    private boolean containsDevice(LocalizedLabel label) {
        for (LocalizedLabel l : (List<LocalizedLabel>) devices) {
            if (l.getKey().equals(label.getKey())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Must run right after the list is cleared so that the selected device lands at index 0, the
     * position marked as connected. A device without a key is not added, and no row is marked.
     */
    private void addCurrentDevice() {
        LocalizedLabel selectedDevice = deviceManager.getSelectedDevice();
        if (selectedDevice != null && selectedDevice.getKey() != null) {
            devices.add(selectedDevice);
            deviceAdapter.setSelectedPosition(0);
        }
        else {
            deviceAdapter.setSelectedPosition(-1);
        }
    }
    
    private void resetDeviceList() {
        devices.clear();
        addCurrentDevice();
    }
}
