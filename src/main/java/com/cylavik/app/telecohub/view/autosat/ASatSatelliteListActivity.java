/*
 * Lists the satellites from the sat service telemetry and returns the one the user picks. onCreate
 * attaches this activity to the controller and sets satellitePoster and modulePoster as its UI and
 * view listeners. The module overrides refresh the list. The satellite overrides update the
 * connected and paused flags and close with RESULT_CANCELED. Pull-to-refresh runs a calibration
 * only when the device is connected and the service is not ready. A tap returns RESULT_OK with the
 * chosen satellite's format, unless a refresh is running.
 */
package com.cylavik.app.telecohub.view.autosat;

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
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import satellitedata.IndexedSatellite;

import java.util.List;

public class ASatSatelliteListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private SatelliteListAdapter adapter;
    /**
     * onItemClick reads it by list position, and it is cleared when a calibration fails.
     */
    private List satellites;

    private AppContext core;
    private AsatController manager;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Mirrors the controller's paused flag; refreshSatelliteList calibrates only while this is
     * true.
     */
    private boolean connected;

    @Override
    protected void onModuleRestored() {
        // Also runs after the module error alert, so both paths redraw the list and stop the
        // spinner.
        adapter.refresh();
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onModuleError() {
        HubUtils.showTimedAlert(core.getStrings().getStringForCulture("warn", manager.getLocalizerInstance().getCulture()),
                manager.getLocalizerInstance().getString("err_satlist_timeout"), 3, this);
        onModuleRestored();
    }

    @Override
    protected void onSatelliteUpdating() {
        // Updating clears the connected and paused flags and deactivates the service before it
        // closes.
        connected = false;
        manager.setPaused(false);
        manager.setServiceActive(false);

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

        // Removal sets both flags true, as onCreate does when the controller is already paused.
        connected = true;
        manager.setPaused(true);

        HubUtils.showToast(
                manager.getConnectedPeripheral().getName()
                        + core.getStrings().getStringForCulture("msg_device_connected", manager.getLocalizerInstance().getCulture()),
                this, Toast.LENGTH_LONG);

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSatelliteSaved() {

        connected = false;
        manager.setPaused(false);

        String disconnected = core.getStrings().getStringForCulture("msg_device_disconnected", manager.getLocalizerInstance().getCulture());
        // The text is shown without a device name in front, so the ": " separator is removed.
        // Only the leading ": " is dropped; any later one stays in the text.
        if (disconnected.startsWith(": "))
            disconnected = disconnected.substring(2);
        HubUtils.showToast(disconnected, this, Toast.LENGTH_LONG);

        manager.setServiceActive(false);
        refreshLayout.setRefreshing(false);

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    @SuppressWarnings("all")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_sat_list);

        core = (AppContext) AppContext.getControllerProvider().getController();
        manager = core.getAutoSatController();

        // Taken from the controller's paused state so that pull-to-refresh is gated right from the
        // start.
        connected = manager.isPaused();

        TextView title = (TextView) findViewById(R.id.txt_satlist_title);
        title.setText(manager.getLocalizerInstance().getString("txt_antenna_satlist_title"));

        manager.attachActivity(this);
        manager.setUiListener(satellitePoster);
        manager.setViewListener(modulePoster);

        refreshLayout = findViewById(R.id.satlist_swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSatelliteList();
            }
        });
        satellites = manager.getSatService().getTelemetry().getSatellites();
        ListView lvSats = (ListView) findViewById(R.id.satlist_list);
        lvSats.setOnItemClickListener(this);
        adapter = new SatelliteListAdapter(this, R.layout.list_row_satlist, satellites);
        lvSats.setAdapter(adapter);
        lvSats.smoothScrollToPosition(0);

        // A ready service starts with the spinner on, and taps are ignored until onModuleRestored
        // turns it off.
        if (manager.getSatService().isReady())
            refreshLayout.setRefreshing(true);
    }

    private void refreshSatelliteList() {
        // Stops the spinner at once when the device is not connected. When it is connected and the
        // service is not ready, a calibration runs and the list refreshes 1100 ms later. When it
        // is connected and ready, nothing happens here and the spinner stays on until a module
        // callback.
        if (!connected)
            refreshLayout.setRefreshing(false);
        if (!manager.getSatService().isReady()) {
            if (connected) {
                try {
                    manager.getSatService().calibrate();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refresh();
                        }
                    }, 1100L);
                } catch (Exception e) {
                    // A failed calibration stops the spinner and empties the list.
                    refreshLayout.setRefreshing(false);
                    satellites.clear();
                    adapter.refresh();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps are ignored while a refresh runs, so a pick is never taken from a list that is
        // being rebuilt.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
            Intent intent = new Intent();
            // The format is sent as a string, so a format of 5 is sent as "5".
            intent.putExtra("INTENT_SAT_INDEX", "" + ((IndexedSatellite) satellites.get(position)).getFormat());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
