/*
 * Lists the autosat units the user can pick. The controller's connected peripheral is pinned at
 * the top, and scan results whose names start with a known model name are sorted and appended
 * below it. A scan starts from refreshList or a swipe: it clears the list, re-adds the connected
 * unit and registers this activity as the controller's Loadable. The controller then delivers
 * matches through loadAll and the end of the scan through load(). Tapping the top row while the
 * controller is paused renames the connected unit; any other tap makes that row the target
 * peripheral.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.Loadable;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.LocalizedLabel;
import satellitedata.SatelliteInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ASatMenuDeviceListActivity  extends BaseActivity implements AdapterView.OnItemClickListener, Loadable {
    private AppContext translations;
    private AsatController controller;
    private SwipeRefreshLayout refreshLayout;
    private DeviceListAdapter adapter;
    /**
     * The adapter holds this same list, so each change here is followed by adapter.refresh() and
     * made on the main thread.
     */
    private List<LocalizedLabel> devices;
    /**
     * Model templates from the controller, loaded once in onCreate; findDeviceType tests them in
     * this order.
     */
    private List<SatelliteInfo> knownDeviceTypes;
    private boolean loading;

    /**
     * Puts the connected peripheral first and selects it. A missing peripheral, or one with a null
     * key, leaves the list empty and clears the selection with -1. It is only called right after a
     * clear, so the connected unit always lands at index 0.
     */
    private void addConnectedDevice() {
        LocalizedLabel currentDevice = controller.getConnectedPeripheral();
        if (currentDevice != null && currentDevice.getKey() != null) {
            devices.add(currentDevice);
            adapter.setSelectedPosition(0);
        } else {
            adapter.setSelectedPosition(-1);
        }
    }

    /**
     * Returns the first model, in list order, whose name is a case-insensitive prefix of the
     * trimmed scanned name, or null when none matches. For example, " ABc-7 " matches a model
     * named "abc"; if a model "ab" came earlier in the list it would win instead, so list order
     * decides between overlapping prefixes.
     */
    private SatelliteInfo findDeviceType(String name) {
        SatelliteInfo matchedDeviceType = null;
        for (SatelliteInfo deviceType : knownDeviceTypes) {
            // Match on the known model name prefix
            if (name.trim().toLowerCase().startsWith(deviceType.getName().toLowerCase())) {
                matchedDeviceType = deviceType;
                break;
            }
        }
        return matchedDeviceType;
    }

    /**
     * The list is rebuilt and redrawn before this activity registers as the list adapter, so stale
     * rows vanish at once and the scan starts from a list holding only the connected unit.
     */
    private void beginScan() {
        loading = true;
        // Rebuild the device list
        reloadDevices();
        adapter.refresh();
        // Refresh the device list
        controller.setListAdapter(this);
    }

    /**
     * Starts a scan with the spinner shown; both steps are posted to the refresh layout's queue,
     * so they run on the UI thread after this method returns.
     */
    private void refreshList() {
        loading = false;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                beginScan();
            }
        });
    }

    /**
     * Linear search by key: a scanned device whose key equals a listed one's, including the pinned
     * connected unit, counts as present.
     */
    private boolean containsDevice(LocalizedLabel device) {
        boolean result = false;
        for (LocalizedLabel knownDevice : devices) {
            if (knownDevice.getKey().equals(device.getKey())) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void reloadDevices() {
        // Remove any previous devices
        devices.clear();
        // Preload the connected device at the top of the list
        addConnectedDevice();
    }

    /**
     * Joins the errors with a newline after each one; an empty list shows the dialog with an empty
     * body.
     */
    @Override
    protected void onSatelliteList(List<String> errorList) {
        String errors = "";
        for (String error : errorList) {
            errors += error + "\n";
        }
        HubUtils.showInfoDialog(translations.getStrings().getStringForCulture("error", controller.getLocalizerInstance().getCulture()),
                errors,
                translations.getStrings().getStringForCulture("close", controller.getLocalizerInstance().getCulture()),
                this);
    }

    /**
     * Stops the spinner, releases the controller, tells the user with msg_ble_off and starts a new
     * scan; beginScan clears the list again.
     */
    @Override
    protected void onSatelliteUpdating() {
        refreshLayout.setRefreshing(false);
        loading = false;
        controller.setPaused(false);
        controller.setServiceActive(false);
        HubUtils.showToast(translations.getStrings().getStringForCulture("msg_ble_off", controller.getLocalizerInstance().getCulture()), this, Toast.LENGTH_LONG);
        devices.clear();
        refreshList();
    }

    @Override
    protected void onSatelliteReady() {
        refreshList();
    }

    /**
     * Pauses the controller and rescans, so the newly connected unit is pinned at the top and
     * onItemClick treats that row as the nickname row.
     */
    @Override
    protected void onSatelliteRemoved() {
        controller.setPaused(true);
        HubUtils.showToast(controller.getConnectedPeripheral().getName() + translations.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizerInstance().getCulture()), this, Toast.LENGTH_LONG);
        refreshList();
    }

    /**
     * Unpauses the controller and rescans; after this the top row is handled like any other row.
     */
    @Override
    protected void onSatelliteSaved() {
        controller.setPaused(false);
        String message = translations.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizerInstance().getCulture());
        // Drop the leading separator, as no device name precedes it
        if (message.startsWith(": ")) {
            message = message.substring(2);
        }
        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_menu_asatlist);
        // Get parent app objects and attach this activity to the controller
        translations = (AppContext) AppContext.getControllerProvider().getController();
        controller = translations.getAutoSatController();
        // The model list is read before the activity is attached, so it is in place before any
        // scan result reaches findDeviceType.
        knownDeviceTypes = controller.getDeviceModels();
        controller.attachActivity(this);
        // This screen takes the UI listener and drops the view listener, the reverse of the debug
        // screen's setup.
        controller.setUiListener(satellitePoster);
        controller.clearViewListener();
        // Setup the drawer menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_asatlist_drawer_layout);
        // Locked closed, so a swipe cannot open the drawer; onMenuClick opens it from code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_asatlist_nav_view);
        navigationView.setNavigationItemSelectedListener(controller.createDrawer(this, drawer));
        // Setup the title-bar
        TextView titleText = (TextView) findViewById(R.id.menu_asatlist_title_txt);
        titleText.setText(controller.getLocalizerInstance().getString("txt_menu_list_title"));
        // Setup the sliding scan
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.menu_asatlist_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                beginScan();
            }
        });
        // Setup the device list
        devices = new ArrayList<LocalizedLabel>();
        ListView deviceListView = (ListView) findViewById(R.id.menu_asatlist_list);
        deviceListView.setOnItemClickListener(this);
        adapter = new DeviceListAdapter(this, R.layout.list_row_device, devices);
        deviceListView.setAdapter(adapter);
        deviceListView.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        refreshLayout.setRefreshing(false);
        controller.resetBle();
        // Handle the current connected unit (nickname function)
        if (position == 0 && controller.isPaused()) {
            // Show the input box as a popup
            LocalizedStringParser txt = translations.getStrings();
            HubUtils.showNumberInputDialog(controller.getLocalizerInstance().getString("lbl_cfg_info_device_nickname"),
                   this,
                   txt.getStringForCulture("ok", controller.getLocalizerInstance().getCulture()),
                   txt.getStringForCulture("cancel", controller.getLocalizerInstance().getCulture()),
                   EditorInfo.TYPE_CLASS_TEXT,
                   new EditTextDialogListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                              // Persist the nickname to the database
                              try {
                                  String newName = getEditText().getText().toString().trim();
                                  // Empty or all-space input is ignored; otherwise the name is
                                  // saved under the connected peripheral's key and the list is
                                  // redrawn.
                                  if (newName.length() > 0) {
                                      controller.getDataStore().saveSatNames(newName, controller.getConnectedPeripheral().getKey());
                                      // Refresh the list on the main thread
                                      new Handler(getMainLooper()).post(new Runnable() {
                                          @Override
                                          public void run() {
                                              adapter.refresh();
                                          }
                                      });
                                  }
                              } catch (Exception e) {
                                  Log.e("ASatMenuDevListActivity", e.getMessage());
                              }
                          }
                  });
        } else {
            // Select the tapped device
            controller.setTargetPeripheral(devices.get(position));
            controller.closeDrawerMenu();
        }
    }

    /**
     * Titles are set again each time the menu opens, so they follow the current language; the
     * debug entry is always hidden on this screen.
     */
    public void onMenuClick(View v) {
        // Open the drawer menu
        ((DrawerLayout) findViewById(R.id.menu_asatlist_drawer_layout)).openDrawer(Gravity.START);
        // Set the menu titles
        Menu menu = ((NavigationView) findViewById(R.id.menu_asatlist_nav_view)).getMenu();
        LocalizedStringParser loc = controller.getLocalizerInstance();
        menu.findItem(R.id.nav_asat_close).setTitle(loc.getString("menu_main"));
        menu.findItem(R.id.nav_asat_sat_list).setTitle(loc.getString("menu_sat_list"));
        menu.findItem(R.id.nav_asat_smart).setTitle(loc.getString("menu_smart"));
        menu.findItem(R.id.nav_asat_list).setTitle(loc.getString("menu_asat_list"));
        menu.findItem(R.id.nav_asat_lang).setTitle(loc.getString("menu_lang"));
        menu.findItem(R.id.nav_asat_update).setTitle(loc.getString("menu_update"));
        // Set the info menu
        menu.findItem(R.id.nav_asat_info).setTitle(loc.getString("menu_info"));
        // Set the debug menu
        MenuItem debugMenu = menu.findItem(R.id.nav_asat_debug);
        debugMenu.setTitle(loc.getString("menu_debug"));
        debugMenu.setVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redo the device scan (activity resume)
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scan results go back to the controller's auto-connect once this list is left.
        controller.clearSessionListener();
        controller.resetBle();
    }

    /**
     * Marks the end of a scan; posting to the main looper keeps the view change on the UI thread
     * whichever thread the controller calls from.
     */
    @Override
    public void load() {
        // End the scan
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        });
    }

    @Override
    public void loadAll(Collection<LocalizedLabel> scannedDevices) {
        // Verify the scanned devices against the known autosat types. Any match will be
        // placed into a new list for adding to the device list (if unique)
        final ArrayList<LocalizedLabel> unknownDevices = new ArrayList<LocalizedLabel>();
        for (LocalizedLabel scannedDevice : scannedDevices) {
            String scannedDeviceName = scannedDevice.getName();
            if (scannedDeviceName != null) {
                SatelliteInfo deviceType = findDeviceType(scannedDeviceName);
                if (deviceType != null) {
                    // The device model is known, place it into the temp devices list
                    scannedDevice.setUnit(deviceType);
                    unknownDevices.add(scannedDevice);
                }
            }
        }
        // Update the device list (on the main thread)
        if (unknownDevices.size() > 0) {
            // String.compareTo orders by character code, so uppercase names sort before lowercase
            // ones: "Zed" comes before "abc".
            Collections.sort(unknownDevices, new Comparator<LocalizedLabel>() {
                public int compareByName(LocalizedLabel itemA, LocalizedLabel itemB) {
                    return itemA.getName().compareTo(itemB.getName());
                }
                @Override
                public int compare(LocalizedLabel itemA, LocalizedLabel itemB) {
                    return compareByName(itemA, itemB);
                }
            });
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Duplicates are filtered at append time on the main thread, against the list
                    // as it is then, so a device seen in several batches is listed once.
                    for (LocalizedLabel device : unknownDevices) {
                        // Append only new items to the device list (filtering for unique
                        // asat devices)
                        if (!containsDevice(device)) {
                            devices.add(device);
                        }
                    }
                    // Display the results
                    adapter.refresh();
                }
            });
        }
    }
}
