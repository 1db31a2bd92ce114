/*
 * Lists nearby peripherals whose advertised names match a known model, with the current peripheral
 * pinned at the top. On each resume, scheduleRefresh posts a search to the UI queue. That search
 * clears the list, re-adds the current peripheral at row 0 and starts a scan with this activity as
 * the Loadable receiver. Scan batches arrive in loadAll, which filters, types and sorts them, then
 * merges them on the main looper; load ends the spinner. The satellite callbacks restart the
 * search after connection changes. The adapter is built over deviceList itself, and the code calls
 * deviceAdapter.refresh() after changing it.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.Loadable;
import app.core.BaseActivity;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.psat.PSatController;
import satellitedata.SatelliteInfo;
import app.lannevex.LocalizedLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PSatMenuDeviceListActivity extends BaseActivity implements AdapterView.OnItemClickListener, Loadable {

    private AppContext app;
    private PSatController controller;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Model descriptors read once in onCreate from controller.getModels(); findDeviceType uses
     * their names as prefixes.
     */
    private List deviceTypes;
    /**
     * The same list object the adapter shows; when a current peripheral exists it sits at index 0.
     */
    private List deviceList;
    private DeviceListAdapter deviceAdapter;
    /**
     * Set true when a scan starts, and false in scheduleRefresh, load and onSatelliteUpdating.
     */
    private boolean searching;


    /**
     * Called right after the list is cleared, so the current peripheral always lands at position
     * 0, which onItemClick treats as the connected row. A missing peripheral or a null key gives
     * selection -1, so no row is highlighted and the list starts empty.
     */
    private void selectCurrentDevice(){
        LocalizedLabel cp = controller.readCurrentPeripheral();
        if (cp != null && cp.getKey() != null) {
            deviceList.add(cp);
            deviceAdapter.setSelectedPosition(0);
        }
        else deviceAdapter.setSelectedPosition(-1);
    }

    // Matches the advertised device name against the known model name prefixes
    private SatelliteInfo findDeviceType(String model){
        // Case is ignored on both sides, but only the advertised name is trimmed. For example, "
        // Abc-12 " becomes "abc-12" and matches a model named "ABC". The first match in getModels
        // order wins, so a short model name listed before a longer one with the same prefix takes
        // the device.
        for(SatelliteInfo device : (List<SatelliteInfo>)deviceTypes){
            if(model.trim().toLowerCase().startsWith(device.getName().toLowerCase())) return device;
        }
        // A null result makes loadAll drop the device.
        return null;
    }

    private void startSearch(){
        searching = true;
        // The list is reset before the redraw, so the user sees only the current device until scan
        // results arrive.
        resetDeviceList();
        deviceAdapter.refresh();
        // Passing this makes the controller report results through loadAll and load.
        controller.startScan(this);
    }

    private void scheduleRefresh(){
        searching = false;
        // The spinner and search run later on the UI thread. Unlike a swipe, this path must turn
        // the spinner on itself.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                startSearch();
            }
        });
    }

    private boolean containsDevice(LocalizedLabel device){
        // Matching is by key, not name, so a device seen again in a later batch, or already pinned
        // at row 0, is not added twice.
        for(LocalizedLabel item : (List<LocalizedLabel>)deviceList) if(item.getKey().equals(device.getKey())) return true;
        return false;
    }

    private void resetDeviceList(){
        deviceList.clear();
        selectCurrentDevice();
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
        // Stops the spinner and clears manual and service mode before emptying the list. The
        // scheduled search then re-adds whatever the controller still reports as the current
        // peripheral.
        refreshLayout.setRefreshing(false);
        searching = false;
        controller.setManualMode(false);
        controller.setServiceActive(false);
        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", controller.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
        deviceList.clear();
        scheduleRefresh();
    }

    @Override
    protected void onSatelliteReady() {
        scheduleRefresh();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Manual mode makes row 0 open the nickname dialog in onItemClick. The scheduled search
        // rebuilds the list so that device is pinned on top.
        controller.setManualMode(true);
        HubUtils.showToast(controller.readCurrentPeripheral().getName() + app.getStrings().getStringForCulture("msg_device_connected", controller.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
        scheduleRefresh();
    }

    @Override
    protected void onSatelliteSaved() {
        // With manual mode off, tapping row 0 selects it as a fallback peripheral instead of
        // renaming it.
        controller.setManualMode(false);
        String disconnect = app.getStrings().getStringForCulture("msg_device_disconnected", controller.getLocalizer().getCulture());
        // The disconnect text starts with ": " when it is meant to follow a device name. No name
        // is shown here, so only that leading ": " is removed; any later one stays.
        HubUtils.showToast(disconnect.startsWith(": ") ? disconnect.substring(2) : disconnect, this, Toast.LENGTH_LONG);
        scheduleRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psat_menu_psatlist);

        app = (AppContext)AppContext.getControllerProvider().getController();
        controller = app.getPortSatController();
        // Read once, so the model list stays fixed for the life of this activity.
        deviceTypes = controller.getModels();

        // Satellite events come to the handlers above through satellitePoster. Unlike the info
        // screen, which sets sensorPoster as its callback, this screen clears the callback.
        controller.attachActivity(this);
        controller.setListener(satellitePoster);
        controller.clearCallback();

        DrawerLayout drawerLayout = findViewById(R.id.menu_psatlist_drawer_layout);
        // The drawer cannot be swiped open; onMenuClick opens it from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = findViewById(R.id.menu_psatlist_nav_view);
        navigationView.setNavigationItemSelectedListener(controller.attachDrawer(this, drawerLayout));

        TextView titleTxt = findViewById(R.id.menu_psatlist_title_txt);
        titleTxt.setText(controller.getLocalizer().getString("txt_menu_list_title"));

        refreshLayout = findViewById(R.id.menu_psatlist_refresh);
        // A swipe already shows the spinner itself, so only the search is started here.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { @Override public void onRefresh() { startSearch(); }});

        // Created before the adapter, which keeps this same list and reads it on refresh.
        deviceList = new ArrayList<LocalizedLabel>();

        final ListView lv = findViewById(R.id.menu_psatlist_list);
        lv.setOnItemClickListener(this);
        deviceAdapter = new DeviceListAdapter(this, R.layout.list_row_device, deviceList);
        lv.setAdapter(deviceAdapter);
        lv.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView av, View view, int position, long id) {
        // Any tap ends the current search before the choice is handled.
        refreshLayout.setRefreshing(false);
        controller.cancelScan();
        // The first row is the connected device: tapping it lets the user give it a nickname
        if(position == 0 && controller.isManualMode()){
            final LocalizedStringParser ls = app.getStrings();
            HubUtils.showNumberInputDialog(controller.getLocalizer().getString("lbl_cfg_info_device_nickname"), this,
                    ls.getStringForCulture("ok", controller.getLocalizer().getCulture()),
                    ls.getStringForCulture("cancel", controller.getLocalizer().getCulture()),
                    InputType.TYPE_CLASS_TEXT,
                    new EditTextDialogListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                // The name is trimmed, and a blank entry saves nothing. It is
                                // stored under the current peripheral's key, so the label shown in
                                // row 0 changes after the refresh.
                                String devName = getEditText().getText().toString().trim();
                                if(devName.length() > 0) {
                                    controller.getPreferences().saveSatNames(devName, controller.readCurrentPeripheral().getKey());
                                    // The redraw is posted to the main looper so the adapter is
                                    // touched on the UI thread.
                                    Handler handler = new Handler(PSatMenuDeviceListActivity.this.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            deviceAdapter.refresh();
                                        }
                                    });
                                }
                            }
                            catch (Exception ex){
                                // Failures while saving are only logged; the dialog gives no
                                // feedback.
                                Log.e("PSatMenuDevListActivity", ex.getMessage());
                            }
                        }
                    });
        }
        else{
            // Any other row, or row 0 outside manual mode, hands the tapped label to the
            // controller as the fallback peripheral and stops the BLE timer.
            controller.setFallbackPeripheral((LocalizedLabel) deviceList.get(position));
            controller.stopBleTimer();
        }

    }

    public void onMenuClick(View view) {
        // Titles are set each time the drawer opens, so they follow a language change made on
        // another screen. The debug entry is always hidden.
        DrawerLayout drawerLayout = findViewById(R.id.menu_psatlist_drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        NavigationView navigationView = findViewById(R.id.menu_psatlist_nav_view);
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
        // Every return to this screen starts a fresh search.
        this.scheduleRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scan results go back to the controller's auto-connect once this list is left.
        controller.startScan(null);
        controller.cancelScan();
    }

    @Override
    public void load() {
        // Called when scanning ends; the spinner is reset on the main looper.
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                searching = false;
            }
        });
    }

    @Override
    public void loadAll(Collection data) {
        // Entries without a name, or whose name matches no model, are dropped. Matches get their
        // SatelliteInfo through setUnit before they are kept.
        ArrayList foundList = new ArrayList();
        String devName;

        for(LocalizedLabel cord : (Collection<LocalizedLabel>)data){
            devName = ((LocalizedLabel) cord).getName();
            if(devName != null) {
                SatelliteInfo foundType = findDeviceType(devName);
                if(foundType != null) {
                    ((LocalizedLabel)cord).setUnit(foundType);
                    foundList.add(cord);
                }
            }
        }
        if(foundList.size() > 0) {
            // Sorts with String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha".
            Collections.sort(foundList, new Comparator<LocalizedLabel>() {
                @Override
                public int compare(LocalizedLabel t1, LocalizedLabel t2) {
                    return t1.getName().compareTo(t2.getName());
                }
            });
            Handler handler = new Handler(this.getMainLooper());
            // The sorted batch is merged on the main looper. An empty batch posts nothing and
            // leaves the list as it is.
            final ArrayList list = foundList;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (LocalizedLabel cord : (ArrayList<LocalizedLabel>) list) {
                        if(!containsDevice(cord)) deviceList.add(cord);
                    }
                    deviceAdapter.refresh();
                }
            });
        }
    }
}
