/*
 * An Android screen that lists the satellites reported by the shared AsatController's telemetry
 * and lets the user pick one of the satellite profiles stored for the current device. onCreate
 * loads the stored profiles and builds the picker. onResume registers the screen with the
 * controller and fills the list from telemetry. Picking a profile runs switchSatellite, which
 * times setMode, calibrate and a list refresh with fixed delays. Pull-to-refresh, and a return
 * from the edit screen, run calibrate and then a delayed refresh. The controller callbacks set the
 * connected flag, which decides whether the picker, refresh and list are active.
 */
package com.cylavik.app.telecohub.view.autosat;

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

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lorlatra.AbsLorlaTraController;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import satellitedata.IndexedSatellite;
import satellitedata.SatelliteProfile;

import java.util.ArrayList;
import java.util.List;

public class ASatMenuSatListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Obtained in onCreate. It supplies the controller and the culture-specific strings used for
     * titles, toasts and alerts.
     */
    private AppContext appState;
    /**
     * Shared controller that every satellite, storage and localization call goes through. It is
     * set in onCreate, so every other method here runs only after onCreate.
     */
    private AsatController service;
    private EditText satText;
    /**
     * Stays null until onResume runs while connected. requestSatList and onModuleRestored test it
     * before refreshing.
     */
    private SatelliteListAdapter adapter;
    /**
     * Telemetry satellites backing the ListView. onItemClick indexes it by row position, so it
     * must be the same list the adapter was built on.
     */
    private List satItems;
    private Button listButton;
    private ProgressDialog progressDialog;
    /**
     * Stored profiles, loaded once in onCreate. The picker dialog maps a chosen row i straight to
     * satList.get(i).
     */
    private List satList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts as service.isPaused() in onCreate. onSatelliteRemoved sets it true, and
     * onSatelliteUpdating and onSatelliteSaved set it false. It gates the picker dialog, the
     * refresh request, the list setup and whether satText is enabled.
     */
    private boolean connected;

    /**
     * Sets up satellite selector edit text and listeners.
     * Sets up allowed satellite list.
     */
    private void initSatPicker() {
        satText = (EditText) findViewById(R.id.menu_satlist_list_edt);
        // With no input type and no focus, a tap shows no keyboard, so the field acts only as a
        // button that opens the dialog.
        satText.setInputType(InputType.TYPE_NULL);
        satText.setFocusable(false);

        // Names are added in satList order, so row i of the dialog names the profile at
        // satList.get(i).
        List satListNames = new ArrayList<String>();
        for (SatelliteProfile sat : (List<SatelliteProfile>) satList) {
            satListNames.add(service.getLocalizerInstance().getString(sat.getKey()));
        }
        final ArrayAdapter spinnerAdapter = new ArrayAdapter(this,
                R.layout.spinner_item_separator,
                satListNames);

        satText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when the satellite service reports not ready and the
                // screen is connected; otherwise the tap does nothing.
                if (!service.getSatService().isReady() && connected) {
                    AlertDialog dialog = new AlertDialog.Builder(ASatMenuSatListActivity.this)
                            .setAdapter(spinnerAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SatelliteProfile sat = (SatelliteProfile) satList.get(i);
                                    satText.setText(service.getLocalizerInstance().getString(sat.getKey()));
                                    // The profile's id is passed, not its position in the dialog.
                                    switchSatellite(sat.getId());
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Does nothing while the service is busy; when not connected it only stops the spinner. The
     * list is redrawn after a fixed 1100 ms rather than on a reply, and failures are only logged.
     */
    private void requestSatList() {
        if (!service.getSatService().isReady() && connected) {
            try {
                service.getSatService().calibrate();
                // Posted to the main looper, so adapter.refresh runs on the UI thread.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null)
                                    adapter.refresh();
                            }
                        },
                        1100);
            }
            catch (Exception e) {
                Log.e("ASatMenuSatListActivity", e.getMessage(), e);
            }
        }
        else if (!connected)
            refreshLayout.setRefreshing(false);
    }

    /**
     * Runs a fixed timeline. At 0 ms it shows the progress dialog and queues setMode, at 500 ms it
     * changes the message, at 1500 ms it asks for calibrate, and at 3500 ms it refreshes the list.
     * It never dismisses the dialog itself; onModuleRestored, onSatelliteUpdating,
     * onSatelliteSaved and onBackPressed do that.
     */
    private void switchSatellite(final int satelliteIndex) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setTitle(service.getLocalizerInstance().getString("progress_usersatlist"));
                progressDialog.setMessage(service.getLocalizerInstance().getString("progress_usersatlist_set"));
                progressDialog.show();
            }
        });

        // The handler binds to the calling thread's looper. When called from the dialog click this
        // is the main thread, so setMode runs right after the dialog show queued just above it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    service.getSatService().setMode(satelliteIndex);
                }
                catch (Exception e) {
                    Log.e("ASatMenuSatListActivity", e.getMessage(), e);
                }
            }
        });

        new Handler(getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(service.getLocalizerInstance().getString("progress_usersatlist_get"));
                    }
                },
                500);

        // Calibrate is asked for 1000 ms after the message switches to the "get" text.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    service.getSatService().calibrate();
                }
                catch (Exception e) {
                    Log.e("ASatMenuSatListActivity", e.getMessage(), e);
                }
            }
        }, 1500);

        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The refresh comes 2000 ms after the calibrate request. It has no null
                        // check on adapter, unlike requestSatList.
                        adapter.refresh();
                    }
                },
                3500);
    }

    /**
     * Clears the spinner and the progress dialog, then reads the tracked profile for the telemetry
     * config id and the peripheral's unit priority. It needs a connected peripheral, because
     * getUnit is called on it without a check. onModuleError also ends here.
     */
    @Override
    protected void onModuleRestored() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        LocalizedLabel peripheral = service.getConnectedPeripheral();
        int acl = service.getSatService().getTelemetry().getConfigId();
        SatelliteProfile trackedSat = service.getDataStore().getUserSatEntry(acl, peripheral.getUnit().getPriority());
        if (trackedSat != null)
            satText.setText(service.getLocalizerInstance().getString(trackedSat.getKey()));

        if (adapter != null)
            adapter.refresh();

        // The same rule as in onResume: the edit button is enabled only when the tracked profile's
        // id equals ACCESS_LEVEL_READ. A missing profile disables it.
        if (trackedSat != null && trackedSat.getId() == IndexedSatellite.ACCESS_LEVEL_READ) {
            HubUtils.enableButton(this, listButton);
        }
        else {
            HubUtils.disableButton(this, listButton);
        }
    }

    @Override
    protected void onModuleError() {
        String errTitleAck = appState.getStrings().getStringForCulture("warn", service.getLocalizerInstance().getCulture());
        // The warning is passed 3 as its duration, then the screen is reset exactly as on a
        // restore.
        HubUtils.showTimedAlert(errTitleAck, service.getLocalizerInstance().getString("err_satlist_timeout"), 3, this);
        onModuleRestored();
    }

    @Override
    protected void onSatelliteList(List satList) {
        // Each entry is cast to String and followed by a newline, so ["A","B"] gives "A\nB\n". An
        // empty list gives an empty message.
        String msg = "";
        for (Object sat : satList) {
            msg += (String)sat + "\n";
        }
        String errTitleAck = appState.getStrings().getStringForCulture("error", service.getLocalizerInstance().getCulture());
        String errConfirmationButtonText = appState.getStrings().getStringForCulture("close", service.getLocalizerInstance().getCulture());
        HubUtils.showInfoDialog(errTitleAck, msg, errConfirmationButtonText, this);
    }

    @Override
    protected void onSatelliteUpdating() {
        // Passes false to both setPaused and setServiceActive, disables the picker and stops any
        // spinner or progress dialog.
        connected = false;
        service.setPaused(connected);
        service.setServiceActive(connected);
        satText.setEnabled(connected);
        refreshLayout.setRefreshing(false);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSatelliteReady() {
        // Only asks the controller to close its drawer; no screen state changes.
        service.closeDrawerMenu();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Sets the flag but leaves satText as it was; the picker is re-enabled only by the next
        // onResume.
        connected = true;
        service.setPaused(connected);

        String message = service.getConnectedPeripheral().getName() + appState.getStrings().getStringForCulture("msg_device_connected", service.getLocalizerInstance().getCulture());
        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        // Works like onSatelliteUpdating without setServiceActive, and adds a toast.
        connected = false;
        service.setPaused(connected);

        String message = appState.getStrings().getStringForCulture("msg_device_disconnected", service.getLocalizerInstance().getCulture());
        // The connected text follows a device name. Here there is no name, so a leading ": " is
        // dropped. Any later ": " stays in the text.
        String formattedMessage = message.startsWith(": ") ? message.substring(2) : message;
        HubUtils.showToast(formattedMessage, this, Toast.LENGTH_LONG);

        satText.setEnabled(connected);
        refreshLayout.setRefreshing(false);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onInfoReceived(PopupMessage popupMessage) {
        String errTitleAck = appState.getStrings().getStringForCulture("msg_generic_popup_title", service.getLocalizerInstance().getCulture());
        HubUtils.showTimedAlert(errTitleAck, popupMessage.getMessage(), popupMessage.getDuration(), this);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request 210 comes only from onClickSatListEdit. The result code and data are ignored, so
        // a cancelled edit also triggers a reload.
        switch (request) {
            case 210: {
                requestSatList();
                refreshLayout.setRefreshing(true);
            } break;
            default: break;
        }
    }

    @Override
    public void onBackPressed() {
        // The spinner and progress dialog are cleared before finish, so neither is left showing.
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        finish();
    }

    public void onClickSatListEdit(View v) {
        // 210 must match the case handled in onActivityResult.
        startActivityForResult(new Intent(ASatMenuSatListActivity.this, ASatMenuSatListEditActivity.class), 210);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_menu_sat_list);

        appState = (AppContext) AppContext.getControllerProvider().getController();
        service = appState.getAutoSatController();
        // The flag is copied from isPaused.
        connected = service.isPaused();

        int acl;
        AbsLorlaTraController db;
        // When connected, profiles are keyed by the connected peripheral's unit priority.
        // Otherwise they are keyed by the last model connected, read from the same data store.
        if (connected) {
            LocalizedLabel label = service.getConnectedPeripheral();
            db = service.getDataStore();
            acl = label.getUnit().getPriority();
        }
        else {
            acl = service.getDataStore().getLastModelConnected();
            db = service.getDataStore();
        }
        satList = db.getUserSatList(acl);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_satlist_drawer_layout);
        // Locked closed, so the drawer cannot be swiped open; only onMenuClick opens it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_satlist_nav_view);
        NavigationView.OnNavigationItemSelectedListener listener = service.createDrawer(this, drawer);
        navigationView.setNavigationItemSelectedListener(listener);

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled by back or an outside touch, so only the code paths above
        // dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        TextView title = (TextView) findViewById(R.id.menu_satlist_title);
        TextView label = (TextView) findViewById(R.id.menu_satlist_list_txt);
        listButton = (Button) findViewById(R.id.menu_satlist_list_btn);

        title.setText(service.getLocalizerInstance().getString("txt_menu_satlist_title"));
        label.setText(service.getLocalizerInstance().getString("txt_menu_satlist_list"));
        listButton.setText(appState.getStrings().getStringForCulture("edit", service.getLocalizerInstance().getCulture()));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.menu_satlist_list_swipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestSatList();
            }
        });
        // Must come after satList and service are set, because the picker reads both.
        initSatPicker();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // Row taps are ignored while the spinner runs. Only rows whose access level is
        // ACCESS_LEVEL_WRITE open the transponder screen.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
            IndexedSatellite sat = (IndexedSatellite) satItems.get(i);
            if (sat.getAccessLevel() == IndexedSatellite.ACCESS_LEVEL_WRITE) {
                Intent transponderIntent = new Intent(ASatMenuSatListActivity.this, ASatTransponderActivity.class);
                startActivity(transponderIntent);
            }
        }
    }

    public void onMenuClick(View v) {
        // The drawer opens only when the satellite service is not ready. Item titles are re-read
        // from the localizer on each open, so they follow the current culture. The debug item is
        // always hidden.
        if (!service.getSatService().isReady()) {
            DrawerLayout drawer = (DrawerLayout)findViewById(R.id.menu_satlist_drawer_layout);
            drawer.openDrawer(GravityCompat.START);

            NavigationView navigationView = (NavigationView) findViewById(R.id.menu_satlist_nav_view);
            Menu drawerMenu = navigationView.getMenu();
            LocalizedStringParser localizer = service.getLocalizerInstance();

            MenuItem navCloseItem = drawerMenu.findItem(R.id.nav_asat_close);
            MenuItem navConnectItem = drawerMenu.findItem(R.id.nav_asat_sat_list);
            MenuItem navStartItem = drawerMenu.findItem(R.id.nav_asat_smart);
            MenuItem navGoTo = drawerMenu.findItem(R.id.nav_asat_list);
            MenuItem navLangItem = drawerMenu.findItem(R.id.nav_asat_lang);
            MenuItem navUpdateItem = drawerMenu.findItem(R.id.nav_asat_update);
            MenuItem navAboutItem = drawerMenu.findItem(R.id.nav_asat_info);
            MenuItem navDebugItem = drawerMenu.findItem(R.id.nav_asat_debug);

            navCloseItem.setTitle(localizer.getString("menu_main"));
            navConnectItem.setTitle(localizer.getString("menu_sat_list"));
            navStartItem.setTitle(localizer.getString("menu_smart"));
            navGoTo.setTitle(localizer.getString("menu_asat_list"));
            navLangItem.setTitle(localizer.getString("menu_lang"));
            navUpdateItem.setTitle(localizer.getString("menu_update"));
            navAboutItem.setTitle(localizer.getString("menu_info"));
            navDebugItem.setTitle(localizer.getString("menu_debug"));
            navDebugItem.setVisible(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The edit screen registers itself with the same controller in its
        // onCreate, so this hands the callbacks back after returning from it.
        service.attachActivity(this);
        service.setUiListener(satellitePoster);
        service.setViewListener(modulePoster);

        if (connected) {
            // The list and adapter are rebuilt from fresh telemetry on each connected resume.
            satItems = service.getSatService().getTelemetry().getSatellites();
            ListView list = (ListView) findViewById(R.id.menu_satlist_list_list);
            adapter = new SatelliteListAdapter(this, R.layout.list_row_satlist, satItems);
            list.setAdapter(adapter);
            list.smoothScrollToPosition(0);
            list.setOnItemClickListener(this);

            int acl = service.getSatService().getTelemetry().getConfigId();
            LocalizedLabel peripheral = service.getConnectedPeripheral();
            if (connected) {
                // Profile lookup uses the telemetry config id plus the peripheral priority, as in
                // onModuleRestored.
                SatelliteProfile profile = service.getDataStore().getUserSatEntry(acl, peripheral.getUnit().getPriority());
                if (profile != null) {
                    satText.setText(service.getLocalizerInstance().getString(profile.getKey()));
                    if (profile.getId() == IndexedSatellite.ACCESS_LEVEL_READ) {
                        HubUtils.enableButton(this, listButton);
                    }
                    else {
                        HubUtils.disableButton(this, listButton);
                    }
                }
                else {
                    HubUtils.disableButton(this, listButton);
                }
            }
            else {
                satText.setText("");
                HubUtils.disableButton(this, listButton);
            }

            // When the service reports ready, the spinner is shown.
            if (service.getSatService().isReady()) {
                refreshLayout.setRefreshing(true);
            }
        }
        else {
            satText.setText("");
            HubUtils.disableButton(this, listButton);
        }

        // The picker is usable only while connected, whichever branch ran.
        satText.setEnabled(connected);
    }
}
