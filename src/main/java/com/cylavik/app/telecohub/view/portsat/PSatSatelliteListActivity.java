/*
 * Lists the satellites held by the controller's satellite manager and returns the chosen one to
 * the caller. onCreate registers this page's listener and callback on the shared controller,
 * builds a SatelliteListAdapter over the manager's list, and shows the refresh spinner if a search
 * is already running. A swipe calls loadSatellites, which stops the scan and redraws only while
 * connected and not searching. The four satellite state callbacks and Back close the page with
 * RESULT_CANCELED. A tap while not refreshing returns RESULT_OK with "INTENT_SAT_INDEX".
 */
package com.cylavik.app.telecohub.view.portsat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.psat.PSatController;
import satellitedata.IndexedSatellite;

import java.util.List;

/**
 * Satellite selection from user
 */
public class PSatSatelliteListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    // Internal components
    private AppContext app;
    private PSatController device;
    private SwipeRefreshLayout refreshLayout;
    private SatelliteListAdapter satelliteAdapter;
    /**
     * The list object taken from the manager and given to the adapter. onItemClick indexes into
     * it, and loadSatellites clears it on failure.
     */
    private List satellites;
    /**
     * Starts from the controller's manual mode. The satellite callbacks update it, and
     * loadSatellites only acts while it is true.
     */
    private boolean deviceConnected;

    // Class methods (for private inner classes)
    static SatelliteListAdapter getAdapter(PSatSatelliteListActivity activity) {
        return activity.satelliteAdapter;
    }

    /**
     * Lets code outside this class start a refresh, which follows the same guards as a swipe.
     */
    static void refreshSatellites(PSatSatelliteListActivity activity) {
        activity.loadSatellites();
    }

//    ------------------------------------------------------------------------------

//    Activity creation
//    ------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psat_sat_list);

        // Global parameter update
        app = (AppContext) AppContext.getControllerProvider().getController();
        device = app.getPortSatController();
        // Manual mode stands for "a unit is connected", as on the other portsat pages.
        deviceConnected = device.isManualMode();

        // Translate page text
        TextView titleText = findViewById(R.id.txt_satlist_title);
        titleText.setText(device.getLocalizer().getString("txt_antenna_satlist_title"));

        // Register this activity to controller
        device.attachActivity(this);
        // Unlike the private page, which clears the listener, this page installs satellitePoster
        // as the listener.
        device.setListener(satellitePoster);
        device.setCallback(sensorPoster);

        // Prepare swipe handler
        refreshLayout = findViewById(R.id.satlist_swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSatellites(PSatSatelliteListActivity.this);
            }
        });

        // Prepare satellite list adapter
        satellites = device.getSatManager().getSatelliteTable().getSatellites();
        ListView listView = findViewById(R.id.satlist_list);
        listView.setOnItemClickListener(this);
        satelliteAdapter = new SatelliteListAdapter(this, R.layout.list_row_satlist, satellites);
        listView.setAdapter(satelliteAdapter);
        listView.smoothScrollToPosition(0);
        // A running search shows the spinner, which also blocks item taps until it is cleared.
        if (device.getSatManager().isSearching()) refreshLayout.setRefreshing(true);
    }

//    ------------------------------------------------------------------------------

//    Sensor status listeners
//    ------------------------------------------------------------------------------

    @Override
    protected void onSensorLost() {
        // Redraws the list and stops the spinner, so item taps are accepted again.
        satelliteAdapter.refresh();
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onSensorError() {
        // Shows a timed warning with duration 3, then does the same cleanup as a lost sensor.
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("warn", device.getLocalizer().getCulture()),
                device.getLocalizer().getString("err_satlist_timeout"), 3, this);
        onSensorLost();
    }

//    ------------------------------------------------------------------------------

//    Custom callbacks override
//    ------------------------------------------------------------------------------

    @Override
    protected void onSatelliteUpdating() {
        // Leaves manual mode, turns the service off and stops the spinner before closing.
        deviceConnected = false;
        device.setManualMode(deviceConnected);
        device.setServiceActive(false);
        refreshLayout.setRefreshing(false);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSatelliteReady() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Marks the unit connected, announces its name and closes at once.
        deviceConnected = true;
        device.setManualMode(true);
        HubUtils.showToast(device.readCurrentPeripheral().getName() + app.getStrings().getStringForCulture("msg_device_connected", device.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSatelliteSaved() {
        // The leading ": " is stripped as on the private page, and the service is turned off
        // before closing.
        deviceConnected = false;
        device.setManualMode(deviceConnected);
        String disconnect = app.getStrings().getStringForCulture("msg_device_disconnected", device.getLocalizer().getCulture());
        HubUtils.showToast(disconnect.startsWith(": ") ? disconnect.substring(2) : disconnect, this, Toast.LENGTH_LONG);
        device.setServiceActive(false);
        refreshLayout.setRefreshing(false);
        setResult(RESULT_CANCELED);
        finish();
    }

//    ------------------------------------------------------------------------------

//    HUD button overrides
//    ------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back never returns a selection.
        setResult(RESULT_CANCELED);
        finish();
    }

//    ------------------------------------------------------------------------------

//    Internal callbacks
//    ------------------------------------------------------------------------------

    private void loadSatellites() {
        // Runs only when no search is running and a unit is connected. If a search runs while
        // connected, nothing happens and the spinner keeps turning. If no unit is connected, the
        // spinner is stopped.
        if (!device.getSatManager().isSearching() && deviceConnected) // Safe refresh request
            try {
                // Request the satellite list and refresh the view shortly after
                device.getSatManager().stopScan();
                // The adapter is redrawn 1100 ms after stopScan, on the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        satelliteAdapter.refresh();
                    }
                }, 1100);
            } catch (Exception e) {
                // On failure the spinner stops and the list is emptied and redrawn, so no stale
                // entry can be tapped.
                refreshLayout.setRefreshing(false);
                satellites.clear();
                satelliteAdapter.refresh();
            }
        else if (!deviceConnected)
            refreshLayout.setRefreshing(false);
    }

//    ------------------------------------------------------------------------------

//    Component Callbacks
//    ------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // Check if action could be performed
        if (!refreshLayout.isRefreshing()) {

            // Create new intent with loaded data
            refreshLayout.setRefreshing(false);
            Intent data = new Intent();
            // The extra is a String built from getFormat(); for example, a format of 12 is sent as
            // "12".
            data.putExtra("INTENT_SAT_INDEX", "" + ((IndexedSatellite) satellites.get(position)).getFormat());
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
