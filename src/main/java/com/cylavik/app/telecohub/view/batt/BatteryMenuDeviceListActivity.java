/*
 * Lists battery devices for selection and lets the user rename the battery currently in use. Each
 * refresh clears the shared devices list and puts the controller's current battery first when it
 * has a key. It then hands this activity to the controller as a Loadable. loadAll appends
 * name-filtered, sorted results on the main thread, and load ends the spinner. The devices list is
 * the same object the adapter shows, so changes appear after adapter.refresh(). The satellite
 * callbacks update the controller's suspended flag, show a toast and start a new refresh.
 */
package com.cylavik.app.telecohub.view.batt;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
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
import app.core.BaseActivity;
import app.core.EditTextDialogListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.LocalizedLabel;
import battery.BatteryController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BatteryMenuDeviceListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, Loadable
{
    private AppContext appComponent;
    private BatteryController presenter;
    /**
     * True while a reload is in progress. reloadDevices sets it and load and onSatelliteUpdating
     * clear it; while it is set, onMenuClick ignores taps.
     */
    private boolean refreshing;
    /**
     * Raw list of LocalizedLabel entries, given to the adapter in onCreate. All changes to it run
     * on the main thread, which is why loadAll posts its additions.
     */
    private List devices;
    private DeviceListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Expects an empty list. A current battery with a key becomes row 0 and is marked selected.
     * With no current battery, or one with a null key, nothing is added and the selection is -1.
     */
    private void addCurrentDevice(){
        int index;
        LocalizedLabel current = presenter.getCurrentBattery();

        if(current != null && current.getKey() != null)
        {
            this.devices.add(current);
            index = 0;
        }
        else index = -1;

        this.adapter.setSelectedPosition(index);
    }

    /**
     * Starts a load cycle: the list goes back to just the current device and the adapter redraws.
     * The controller then gets this activity, which implements Loadable, so later results can
     * arrive through loadAll and load.
     */
    private void reloadDevices(){
        this.refreshing = true;
        this.resetDevices();
        this.adapter.refresh();
        this.presenter.attachListView(this);
    }

    private void beginRefresh(){
        // The flag is cleared here and set again by reloadDevices inside the posted runnable.
        this.refreshing = false;
        // Posting to the refresh layout runs the spinner change and the reload on the UI thread,
        // so lifecycle and satellite callbacks can both start a refresh.
        this.refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                reloadDevices();
            }
        });
    }

    /**
     * Compares by key only, so two entries with the same key and different names count as one.
     * Every entry already in the list needs a non-null key.
     */
    private boolean containsDevice(LocalizedLabel device){
        for(LocalizedLabel current : (List<LocalizedLabel>) this.devices)
          if(current.getKey().equals(device.getKey()))
            return true;

        return false;
    }

    private void resetDevices(){
      this.devices.clear();
      this.addCurrentDevice();
    }

    @Override
    protected void onSatelliteList(List list)
    {
        // Each entry is followed by a newline, so ["a", "b"] gives "a\nb\n". An empty list gives
        // an empty message.
        String msg = "";
        for(Object o : list){
            String current = (String) o;
            msg += current + "\n";
        }

        // The dialog title and the button text both come from the culture of the controller's
        // localizer.
        HubUtils.showInfoDialog(this.appComponent.getStrings().getStringForCulture("error", this.presenter.getLocalizer().getCulture()),
                msg,
                this.appComponent.getStrings().getStringForCulture("close", this.presenter.getLocalizer().getCulture()),
                this
               );
    }

    @Override
    protected void onSatelliteUpdating() {
        this.refreshLayout.setRefreshing(false);
        this.refreshing = false;
        this.presenter.setSuspended(false);
        LocalizedStringParser strings = this.appComponent.getStrings();
        HubUtils.showToast(strings.getStringForCulture("msg_ble_off", this.presenter.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
        // resetDevices in the posted reload clears the list again, then re-adds the current
        // battery.
        this.devices.clear();
        this.beginRefresh();
    }

    @Override
    protected void onSatelliteReady() { this.beginRefresh(); }

    @Override
    protected void onSatelliteRemoved() {
        // Marks the controller suspended before building the toast. The message needs
        // getCurrentBattery() to be non-null at this point.
        this.presenter.setSuspended(true);
        LocalizedStringParser strings = this.appComponent.getStrings();
        String msg  = this.presenter.getCurrentBattery().getName() +
                strings.getStringForCulture("msg_device_connected", this.presenter.getLocalizer().getCulture());
        HubUtils.showToast(msg, this, Toast.LENGTH_LONG);
        this.beginRefresh();
    }

    @Override
    protected void onSatelliteSaved() {
        this.presenter.setSuspended(false);
        LocalizedStringParser strings = this.appComponent.getStrings();
        String msg  = strings.getStringForCulture("msg_device_disconnected", this.presenter.getLocalizer().getCulture());
        // Only the leading ": " is dropped; any later one stays. For example, ": Disconnected"
        // becomes "Disconnected".
        HubUtils.showToast(msg.startsWith(": ") ? msg.substring(2) : msg, this, Toast.LENGTH_LONG);
        this.beginRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batt_menu_battlist);

        // Application context
        this.appComponent = (AppContext) AppContext.getControllerProvider().getController();
        this.presenter = this.appComponent.getBatteryController();
        this.presenter.setActivity(this);
        this.presenter.setListener(this.satellitePoster);
        this.presenter.clearCallback();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_battlist_drawer_layout);
        // SET NO GESTURE
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_battlist_nav_view);
        // With the drawer locked closed, it opens only through onMenuClick. Item selection goes to
        // the listener that the controller builds.
        navigationView.setNavigationItemSelectedListener(this.presenter.setupDrawer(this, drawer));

        // Title bar
        TextView btnMenu = (TextView) findViewById(R.id.menu_battlist_title_txt);
        btnMenu.setText(this.presenter.getLocalizer().getString("txt_menu_list_title"));

        // Swipe refresh
        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.menu_battlist_refresh);
        // A swipe calls reloadDevices directly, since the layout already shows its own spinner.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadDevices();
            }
        });

        // Bluetooth devices
        this.devices = new ArrayList();
        ListView list = (ListView) findViewById(R.id.menu_battlist_list);
        list.setOnItemClickListener(this);
        this.adapter = new DeviceListAdapter(this, R.layout.list_row_device, this.devices);
        list.setAdapter(adapter);
        list.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
      this.refreshLayout.setRefreshing(false);
      // The scan stops before either branch, on every tap.
      this.presenter.requestData();

      // Setting current device
      if(position == 0 && this.presenter.isSuspended())
      {
        LocalizedStringParser strings = this.appComponent.getStrings();
        HubUtils.showNumberInputDialog(
          this.presenter.getLocalizer().getString("lbl_cfg_info_device_nickname"),
          this,
          strings.getStringForCulture("ok", this.presenter.getLocalizer().getCulture()),
          strings.getStringForCulture("cancel", this.presenter.getLocalizer().getCulture()),
          EditorInfo.TYPE_CLASS_TEXT,
          new EditTextDialogListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // A name of only spaces trims to empty and renames nothing. Any failure during the
              // rename is logged and swallowed, and the list stays as it was.
              try
              {
                // Get dialog edit text
                String newName = this.getEditText().getText().toString().trim();

                // Only OK with a name renames; Cancel shares this listener
                if (which == DialogInterface.BUTTON_POSITIVE && newName.length() > 0)
                {
                  // Change name
                  presenter.getDataController().setBatteryName(newName, presenter.getCurrentBattery().getKey());
                  // The adapter refresh is posted to the main looper, so the new name is redrawn
                  // on the UI thread.
                  Handler handler = new Handler(getMainLooper());
                  handler.post(new Runnable() {
                    @Override
                    public void run(){
                      adapter.refresh();
                    }
                  });
                }
              }
              catch (Exception ex) { Log.e("BattMenuDeviceListActivity", ex.getMessage()); }
            }
          }
        );
      }
      else{
        // Any other row, or row 0 when the controller is not suspended, becomes the pending
        // battery, and the controller detaches the drawer.
        this.presenter.setPendingBattery((LocalizedLabel) this.devices.get(position));
        this.presenter.detachDrawer();
      }
    }

    public void onMenuClick(View v){
        if(!this.refreshing){
            // Open side menu
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_battlist_drawer_layout);
            drawer.openDrawer(8388611);

            // Set navigation menu voice
            NavigationView navigationView = (NavigationView) findViewById(R.id.menu_battlist_nav_view);
            Menu menu = navigationView.getMenu();
            LocalizedStringParser strings = this.presenter.getLocalizer();
            // Titles are set on every open, so they follow the localizer's current strings.
            menu.findItem(R.id.nav_batt_close).setTitle(strings.getString("menu_main"));
            menu.findItem(R.id.nav_batt_list).setTitle(strings.getString("menu_battery_list"));
            menu.findItem(R.id.nav_batt_info).setTitle(strings.getString("menu_info"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground rebuilds the list from scratch.
        this.beginRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A left list takes no more scan results; onResume attaches it again. Detaching starts a
        // scan, which is stopped at once.
        this.presenter.detachListView();
        this.presenter.requestData();
    }

    @Override
    public void load(){
      // Posting lets load be called from any thread; the spinner and the flag change on the UI
      // thread.
      Handler handler = new Handler(this.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run(){
          refreshLayout.setRefreshing(false);
          refreshing = false;
        }
      });
    }

    @Override
    public void loadAll(Collection list)
    {
        ArrayList items = new ArrayList();

        for(Object o : list){
            LocalizedLabel current = (LocalizedLabel) o;
            // Keeps only names that start with the case-sensitive prefix PREMIUM. Null names are
            // skipped.
            if(current.getName() != null && current.getName().startsWith("PREMIUM"))
              items.add(current);
        }

        // With no match nothing is posted, so the list and the spinner stay as they are until load
        // runs.
        if(items.size() > 0)
        {
            // Sorting runs on the caller's thread on the local list. For incoming PREMIUM B,
            // other, PREMIUM A, the appended order is PREMIUM A, then PREMIUM B.
            Collections.sort( items, new Comparator<LocalizedLabel>() {
                @Override
                public int compare(LocalizedLabel first, LocalizedLabel second) {
                    return first.getName().compareTo(second.getName());
                }
            });

            final ArrayList paired = items;
            Handler handler = new Handler(this.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run(){
                    Iterator<LocalizedLabel> iterator = paired.iterator();

                    while(iterator.hasNext()){
                        LocalizedLabel current = iterator.next();
                        // Skips keys already listed, such as the current battery in row 0 or
                        // entries from an earlier delivery in the same cycle.
                        if(!containsDevice(current))
                            devices.add(current);
                    }

                    adapter.refresh();
                }
            });
        }
    }
}
