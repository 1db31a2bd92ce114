/*
 * Shows the satellite table of the connected portable device and lets the user pick one of the
 * user satellite lists kept in preferences. onCreate loads those lists, either for the current
 * peripheral's unit priority or for the last model connected, and builds the drawer, the progress
 * dialog and the read-only picker field. onResume registers this screen with the shared controller
 * and, while connected, binds the table to the list view and sets the picker text and edit button
 * from the stored entry. Picking a list runs fetchSatList's timed steps, while a swipe or a return
 * from the edit screen runs startRefresh. Controller callbacks flip the connected flag, which
 * gates the picker, the refresh and the busy indicators.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.psat.PSatController;
import app.lorlatra.AbsLorlaTraController;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import satellitedata.IndexedSatellite;
import satellitedata.SatelliteProfile;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import java.util.ArrayList;
import java.util.List;

public class PSatMenuSatListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Starts as device.isManualMode() in onCreate, is set true by onSatelliteRemoved and false by
     * onSatelliteSaved and onSatelliteUpdating; picker taps and startRefresh do nothing while it
     * is false.
     */
    private boolean connected;
    private EditText satEdit;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    private SatelliteListAdapter satAdapter;
    /**
     * User satellite lists read once in onCreate; the chooser's position index is used directly on
     * this list, so its order must match the labels built in setupListEdit.
     */
    private List satList;
    /**
     * Satellite table entries shown in the list view, reread on each connected onResume;
     * onItemClick indexes it by row position.
     */
    private List satItems;
    private AppContext app;
    private Button editButton;
    private PSatController device;

    /**
     * TYPE_NULL and no focus keep the soft keyboard away, so the field acts only as a button that
     * opens the chooser dialog.
     */
    private void setupListEdit() {
        satEdit = (EditText) findViewById(R.id.menu_satlist_list_edt);
        satEdit.setInputType(InputType.TYPE_NULL);
        satEdit.setFocusable(false);

        List<String> satListStrings = new ArrayList<String>();

        // Labels keep satList order, so dialog row n is satList.get(n) in the click handler below.
        for (SatelliteProfile sat : (List<SatelliteProfile>) satList) {
            satListStrings.add(device.getLocalizer().getString(sat.getKey()));
        }

        final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item_separator, satListStrings);

        satEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens only while no scan runs and the device is connected; otherwise
                // the tap is ignored with no message.
                if (!device.getSatManager().isSearching() && connected) {
                    AlertDialog dialog = new AlertDialog.Builder(PSatMenuSatListActivity.this)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SatelliteProfile sat = (SatelliteProfile) satList.get(which);

                                satEdit.setText(device.getLocalizer().getString(sat.getKey()));
                                // The text is set before the fetch so the field already shows the
                                // choice while the progress dialog runs.
                                fetchSatList(sat.getId());

                                dialog.dismiss();
                            }
                        }).create();

                    dialog.show();
                }
            }
        });
    }

    /**
     * Stops the scan, then redraws the list 1100 ms later on the main thread; if stopScan throws,
     * the error is logged and no redraw is scheduled. The swipe spinner is not cleared here but in
     * onSensorLost.
     */
    private void startRefresh() {
        if (!device.getSatManager().isSearching() && connected) {
            try {
                device.getSatManager().stopScan();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // satAdapter is built only in onResume while connected, so it can still be
                        // null here.
                        if (satAdapter != null) {
                            satAdapter.refresh();
                        }
                    }
                }, 1100);
            } catch (Exception ex) {
                Log.e(PSatMenuSatListActivity.class.getSimpleName(), ex.getMessage(), ex);
            }
        }
    }

    // Selects the list on the device, then reads it back and refreshes the view.
    private void fetchSatList(int id) {
        // Timeline from the call: at 0 ms the dialog shows and sendSatelliteSlots(id) is queued
        // after it, at 500 ms the message switches to the read step, at 1500 ms the scan stops,
        // and at 3500 ms the list redraws. Every delay counts from the call, and a failing step is
        // only logged, so later steps still run.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setTitle(device.getLocalizer().getString("progress_usersatlist"));
                progressDialog.setMessage(device.getLocalizer().getString("progress_usersatlist_set"));
                progressDialog.show();
            }
        });

        // A Handler with no looper binds to the calling thread; fetchSatList is called from the
        // dialog click on the main thread, so this runs after the dialog is shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    device.getSatManager().sendSatelliteSlots(id);
                } catch (Exception ex) {
                    Log.e(PSatMenuSatListActivity.class.getSimpleName(), ex.getMessage(), ex);
                }
            }
        });

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(device.getLocalizer().getString("progress_usersatlist_get"));
            }
        }, 500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    device.getSatManager().stopScan();
                }  catch (Exception ex) {
                    Log.e(PSatMenuSatListActivity.class.getSimpleName(), ex.getMessage(), ex);
                }
            }
        }, 500 + 1000);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is not dismissed here; onSensorLost, the disconnect
                // callbacks and onBackPressed do that.
                satAdapter.refresh();
            }
        }, 1500 + 2000);
    }

    @Override
    protected void onSatelliteUpdating() {
        // Marks the device disconnected, leaves manual mode, turns the service off and stops both
        // busy indicators so the screen is not left spinning.
        connected = false;

        device.setManualMode(false);
        device.setServiceActive(false);

        satEdit.setEnabled(connected);

        refreshLayout.setRefreshing(false);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSatelliteReady() {
        device.stopBleTimer();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Only the flag and manual mode change; the list, picker text and satEdit's enabled state
        // stay as they are until the next onResume.
        connected = true;

        device.setManualMode(true);

        // The toast text is the peripheral key followed directly by the localized connected
        // message.
        String message = device.readCurrentPeripheral().getKey() + app.getStrings().getStringForCulture("msg_device_connected", device.getLocalizer().getCulture());
        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;

        device.setManualMode(false);

        String message = app.getStrings().getStringForCulture("msg_device_disconnected", device.getLocalizer().getCulture());
        // With no device key in front, a leading ": " is removed. Any later ": " stays in the
        // string.
        message = message.startsWith(": ") ? message.substring(2) : message;

        HubUtils.showToast(message, this, Toast.LENGTH_LONG);

        satEdit.setEnabled(connected);

        refreshLayout.setRefreshing(false);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSatelliteList(List list) {
        // Each string becomes one line of the error dialog, with a newline after the last one too;
        // an empty list gives an empty body.
        String message = "";

        for (String error : (List<String>) list) {
            message += error + "\n";
        }

        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", device.getLocalizer().getCulture()), message, app.getStrings().getStringForCulture("close", device.getLocalizer().getCulture()), this);
    }

    @Override
    protected void onInfoReceived(PopupMessage info) {
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", device.getLocalizer().getCulture()), info.getMessage(), info.getDuration(), this);
    }

    @Override
    protected void onSensorLost() {
        // Ends a refresh: clears the spinners, reloads the stored entry for the table's config id
        // and the peripheral's unit priority, and updates the picker text and list.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        LocalizedLabel psat = device.readCurrentPeripheral();
        SatelliteProfile sat = device.getPreferences().getUserSatEntry(device.getSatManager().getSatelliteTable().getConfigId(), psat.getUnit().getPriority());

        if (sat != null) {
            satEdit.setText(device.getLocalizer().getString(sat.getKey()));
        }
        if (satAdapter != null) {
            satAdapter.refresh();
        }

        // Edit is enabled only when a stored entry exists and its id equals ACCESS_LEVEL_READ; a
        // null entry leaves the picker text as it was and disables edit.
        if (sat != null && sat.getId() == IndexedSatellite.ACCESS_LEVEL_READ) {
            HubUtils.enableButton(this, editButton);
        } else {
            HubUtils.disableButton(this, editButton);
        }
    }

    @Override
    protected void onSensorError() {
        // Shows the timeout warning with 3 as its duration, then runs the same cleanup as
        // onSensorLost.
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("warn", device.getLocalizer().getCulture()), device.getLocalizer().getString("err_satlist_timeout"), 3, this);

        onSensorLost();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 210 matches the request code in onClickSatListEdit; resultCode and data are not checked,
        // so any return from the edit screen, cancel included, starts a refresh.
        if (requestCode == 210) {
            startRefresh();
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the indicators are stopped and the screen finishes
        // directly.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        finish();
    }

    public void onClickSatListEdit(View view) {
        Intent i = new Intent(this, PSatMenuSatListEditActivity.class);
        startActivityForResult(i, 210);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_psat_menu_sat_list);

        app = (AppContext) AppContext.getControllerProvider().getController();
        device = app.getPortSatController();

        // The starting state decides whose user lists are loaded below.
        connected = device.isManualMode();

        int id;
        AbsLorlaTraController prefs;

        // Connected: lists for the current peripheral's unit priority; otherwise for the last
        // model connected, as stored in preferences.
        if (connected) {
            LocalizedLabel psat = device.readCurrentPeripheral();
            id = psat.getUnit().getPriority();

            prefs = device.getPreferences();
        } else {
            prefs = device.getPreferences();
            id = device.getPreferences().getLastModelConnected();
        }

        satList = prefs.getUserSatList(id);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_satlist_drawer_layout);
        // The drawer cannot be swiped open, so onMenuClick is the only way in.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView menuListView = (NavigationView) findViewById(R.id.menu_satlist_nav_view);
        menuListView.setNavigationItemSelectedListener(device.attachDrawer(this, drawer));

        // Not cancelable, so back and outside taps cannot close it while device steps run; only
        // the code dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        TextView title = (TextView)findViewById(R.id.menu_satlist_title);
        TextView listLabel = (TextView)findViewById(R.id.menu_satlist_list_txt);
        editButton = (Button)findViewById(R.id.menu_satlist_list_btn);

        title.setText(device.getLocalizer().getString("txt_menu_satlist_title"));
        listLabel.setText(device.getLocalizer().getString("txt_menu_satlist_list"));
        editButton.setText(app.getStrings().getStringForCulture("edit", device.getLocalizer().getCulture()));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.menu_satlist_list_swipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh();
            }
        });

        // Must run after satList and device are set, since setupListEdit reads both.
        setupListEdit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored during a refresh; only an entry with ACCESS_LEVEL_WRITE opens the
        // transponder screen, others do nothing.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);

            IndexedSatellite sat = (IndexedSatellite) satItems.get(position);

            if (sat.getAccessLevel() == IndexedSatellite.ACCESS_LEVEL_WRITE) {
                Intent i = new Intent(this, PSatTransponderActivity.class);
                startActivity(i);
            }
        }
    }

    public void onMenuClick(View view) {
        // The menu does nothing while a scan runs; otherwise the titles are read from the
        // localizer on each open and the debug item is hidden every time.
        if (!device.getSatManager().isSearching()) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_satlist_drawer_layout);
            drawer.openDrawer(GravityCompat.START);

            NavigationView menuListView = (NavigationView) findViewById(R.id.menu_satlist_nav_view);
            Menu menuList = menuListView.getMenu();

            LocalizedStringParser strings = device.getLocalizer();

            menuList.findItem(R.id.nav_psat_close).setTitle(strings.getString("menu_main"));
            menuList.findItem(R.id.nav_psat_sat_list).setTitle(strings.getString("menu_sat_list"));
            menuList.findItem(R.id.nav_psat_smart).setTitle(strings.getString("menu_smart"));
            menuList.findItem(R.id.nav_psat_list).setTitle(strings.getString("menu_psat_list"));
            menuList.findItem(R.id.nav_psat_lang).setTitle(strings.getString("menu_lang"));
            menuList.findItem(R.id.nav_psat_update).setTitle(strings.getString("menu_update"));
            menuList.findItem(R.id.nav_psat_info).setTitle(strings.getString("menu_info"));

            MenuItem debug = menuList.findItem(R.id.nav_psat_debug);
            debug.setTitle(strings.getString("menu_debug"));
            debug.setVisible(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Done on every resume because the edit screen registers itself with the same controller
        // in its onCreate.
        device.attachActivity(this);
        device.setListener(satellitePoster);
        device.setCallback(sensorPoster);

        if (connected) {
            satItems = device.getSatManager().getSatelliteTable().getSatellites();

            ListView listView = (ListView) findViewById(R.id.menu_satlist_list_list);
            // A new adapter over the fresh table replaces the old one on each connected resume.
            satAdapter = new SatelliteListAdapter(this, R.layout.list_row_satlist, satItems);

            listView.setAdapter(satAdapter);
            listView.smoothScrollToPosition(0);
            listView.setOnItemClickListener(this);

            int id = device.getSatManager().getSatelliteTable().getConfigId();
            LocalizedLabel psat = device.readCurrentPeripheral();

            if (connected) {
                SatelliteProfile sat = device.getPreferences().getUserSatEntry(id, psat.getUnit().getPriority());

                if (sat != null) {
                    satEdit.setText(device.getLocalizer().getString(sat.getKey()));

                    if (sat.getId() == IndexedSatellite.ACCESS_LEVEL_READ) {
                        HubUtils.enableButton(this, editButton);
                    } else {
                        HubUtils.disableButton(this, editButton);
                    }
                } else {
                    HubUtils.disableButton(this, editButton);
                }
            } else {
                satEdit.setText("");
                HubUtils.disableButton(this, editButton);
            }

            // A scan still running when the screen comes back keeps the spinner showing.
            if (device.getSatManager().isSearching()) {
                refreshLayout.setRefreshing(true);
            }
        } else {
            // Disconnected: the picker is cleared and edit disabled, while the list view keeps
            // whatever adapter it had.
            satEdit.setText("");
            HubUtils.disableButton(this, editButton);
        }

        // The picker is enabled exactly when the device is connected.
        satEdit.setEnabled(connected);
    }
}
