/*
 * Shows the relay module's alarm list in a pull-to-refresh list and keeps it in step with
 * connection callbacks from the hub controller. onResume registers the activity and its posters
 * with the shared HubController, reads the connection flag from isAutoReconnect and posts a
 * refresh. loadAlarms then sends requests over the relay and schedules a delayed read-back, which
 * copies getRelays into alarms on the UI thread. The connection callbacks set the connected flag,
 * cancel any pending read-back and empty the list. The alarms list belongs to the activity and is
 * shared with NotifyAdapter, so it is changed in place and each change is followed by
 * adapter.refresh.
 */
package com.cylavik.app.telecohub.view.hub;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.lannevex.PopupMessage;
import messaging.ChannelException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HubNotifyActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private Button clearButton;
    private NotifyAdapter adapter;
    /**
     * Backing list handed to NotifyAdapter in onCreate. It is cleared and refilled in place and
     * never reassigned, so the adapter keeps reading the same instance.
     */
    private List alarms;

    private HubController hub;
    private AppContext app;

    /**
     * Pending read-back timer, or null when none is scheduled. Only scheduleListUpdate sets it,
     * and only cancelListUpdate clears it.
     */
    private Timer refreshTimer;
    /**
     * Copy of hub.isAutoReconnect taken in onResume, then changed by the connection callbacks.
     * While it is false, loadAlarms sends nothing and only stops the spinner.
     */
    private boolean connected;

    /**
     * A swipe only stops the spinner and requests nothing, unlike the posted refreshes in
     * onResume, onDeviceBusy and onClickSendClear, which call loadAlarms.
     */
    private void onSwipeRefresh() {
        stopRefreshSpinner();
    }

    private void stopRefreshSpinner() {
        refreshLayout.setRefreshing(false);
    }

    private void triggerRefresh() {
        loadAlarms();
    }

    /**
     * closeRelay is sent first, and the read-back timer starts before the setDelay calls, so the
     * 7.5 s wait runs even if a setDelay call throws.
     */
    private void loadAlarms() {
        if (connected) {

            hub.getSessionHub().getRelay().closeRelay();
            this.scheduleListUpdate();

            try {
                // Calls setDelay with each index from 0 to 9 in order. A ChannelException stops
                // the loop at that index and is logged.
                for (int index = 0; index < 10; ++index) {

                    hub.getSessionHub().getRelay().setDelay(index);
                }
            } catch (ChannelException exc) {
                Log.e("HubNotifyActivity", exc.getMessage(), exc);
            } catch (Exception exc) {

            }

        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * One-shot read-back after 7500 ms (7.5 s). TimerTask runs on the Timer thread, so all view
     * work is handed to runOnUiThread. Each call cancels any pending read-back before it makes a
     * new Timer, so at most one is pending and cancelListUpdate always reaches it.
     */
    private void scheduleListUpdate() {
        cancelListUpdate();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    HubNotifyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            alarms.clear();
                            // The relay's list is read only when the timer fires, so the screen
                            // shows whatever the relay holds 7.5 s after the request.
                            alarms.addAll(hub.getSessionHub().getRelay().getRelays());
                            adapter.refresh();
                        }
                    });
                } catch (Exception exc) {
                    Log.e("HubNotifyActivity", exc.getMessage(), exc);
                }
            }
        }, 7500);
    }

    /**
     * Does nothing when no timer is pending. Setting the field to null lets the next
     * scheduleListUpdate start a new Timer.
     */
    private void cancelListUpdate() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    protected void onSatelliteList(List connected) {

        // Joins the names with a newline after each one; for example ["A", "B"] gives "A\nB\n",
        // and an empty list gives an empty dialog body. Each element is cast to String.
        String devices = "";
        Iterator iter = connected.iterator();

        while (iter.hasNext()) {
            devices += ((String) iter.next()) + "\n";
        }

        HubUtils.showInfoDialog(app.getStrings().getStringForCulture("error", hub.getLocalizations().getCulture()), devices, app.getStrings().getStringForCulture("close", hub.getLocalizations().getCulture()), this);
    }

    @Override
    protected void onSatelliteUpdating() {

        // Handled as a lost connection: the spinner and the pending read-back stop, modules are
        // re-enabled, auto-reconnect is turned off and the list is emptied.
        refreshLayout.setRefreshing(false);
        cancelListUpdate();

        HubUtils.showToast(app.getStrings().getStringForCulture("msg_ble_off", hub.getLocalizations().getCulture()), this, Toast.LENGTH_LONG);

        hub.setModulesEnabled(true);
        connected = false;
        hub.setAutoReconnect(false);
        alarms.clear();
        adapter.refresh();
    }

    @Override
    protected void onSatelliteReady() {

        hub.showDrawer();
    }

    @Override
    protected void onSatelliteRemoved() {

        // Marks the hub connected and turns auto-reconnect on, so the next loadAlarms sends
        // requests. The list stays empty until the next reload.
        connected = true;
        hub.setAutoReconnect(true);

        HubUtils.showToast(hub.getDiscoveredDevice().getName() + app.getStrings().getStringForCulture("msg_device_connected", hub.getLocalizations().getCulture()), this, Toast.LENGTH_LONG);

        alarms.clear();
        adapter.refresh();
    }

    @Override
    protected void onSatelliteSaved() {

        // Same teardown as onSatelliteUpdating, except that modules are not re-enabled.
        refreshLayout.setRefreshing(false);
        cancelListUpdate();

        connected = false;
        hub.setAutoReconnect(false);

        String message = app.getStrings().getStringForCulture("msg_device_disconnected", hub.getLocalizations().getCulture());

        // The string may start with ": " so it can follow a device name, as at the connected
        // toast. No name is prefixed here, so the separator is removed, e.g. ": off" becomes
        // "off". Only the leading ": " is dropped; any later one stays in the string.
        HubUtils.showToast(message.startsWith(": ") ? message.substring(2) : message, this, Toast.LENGTH_LONG);

        alarms.clear();
        adapter.refresh();
    }

    @Override
    protected void onInfoReceived(PopupMessage message) {

        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("msg_generic_popup_title", hub.getLocalizations().getCulture()), message.getMessage(), message.getDuration(), this);
    }

    @Override
    protected void onDeviceConnected() {

        // Copies the relay's list at once and cancels the pending read-back, so the list is not
        // reloaded a second time 7.5 s later.
        cancelListUpdate();
        refreshLayout.setRefreshing(false);

        alarms.clear();
        alarms.addAll(hub.getSessionHub().getRelay().getRelays());
        adapter.refresh();
    }

    @Override
    protected void onDeviceBusy() {

        // post queues the runnable on the UI thread, so setRefreshing and loadAlarms run there
        // whatever thread delivered this callback.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(true);
                triggerRefresh();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Stops the spinner and any pending read-back before finishing, so no read-back is
        // delivered after the screen closes.
        refreshLayout.setRefreshing(false);
        cancelListUpdate();
        finish();
    }

    public void onClickSendClear(View view) {

        refreshLayout.setRefreshing(false);
        cancelListUpdate();

        try {
            // open is sent first. If it throws, the refresh is not posted and the spinner, stopped
            // above, stays off.
            hub.getSessionHub().getRelay().open();

            refreshLayout.post(new Runnable() {
                @Override
                public void run() {

                    refreshLayout.setRefreshing(true);
                    triggerRefresh();
                }
            });

        } catch (ChannelException exc) {
            Log.e("HubNotifyActivity", exc.getMessage(), exc);
        } catch (Exception exc) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_notify);

        // app and hub come from the shared controller provider. Every callback and handler below
        // relies on them being set here.
        app = ((AppContext) AppContext.getControllerProvider().getController());
        hub = app.getHubController();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.notify_list_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });

        alarms = new ArrayList<>();

        ListView list = findViewById(R.id.list_alarms);

        adapter = new NotifyAdapter(this, R.layout.list_row_notify, alarms);
        list.setAdapter(adapter);
        list.smoothScrollToPosition(0);

        clearButton = findViewById(R.id.notify_clear_btn);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on each return to the foreground, so hub callbacks are routed to this screen while
        // it is visible.
        hub.setActivity(this);
        hub.setStateListener(satellitePoster);
        hub.setHubListener(devicePoster);

        clearButton.setText(hub.getLocalizations().getString("notify_clear"));

        // Read again on each resume. If the hub lost its connection while this screen was away,
        // the flag is false and the posted refresh only stops the spinner.
        connected = hub.isAutoReconnect();

        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(true);
                triggerRefresh();
            }
        });
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Cancels the read-back so no list update is delivered while the screen is stopped.
        cancelListUpdate();

        refreshLayout.setRefreshing(false);
    }
}
