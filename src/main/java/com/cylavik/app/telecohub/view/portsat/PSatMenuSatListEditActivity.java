/*
 * Edit screen for the user satellite list: it loads the whole satellite table from the device,
 * shows it in a fragment with the current satellites ticked, and sends the ticked formats back.
 * When connected, onCreate records the format of each satellite in the current table as
 * selectedIds and starts loading. onSensorCodeChanged then steps a 40-step bar, and onSensorSaved
 * or onSensorEnabled fill it, store the full table and build the fragment, which pulls its rows
 * from getItems. Confirm reads the rows of the "startList" fragment and sends the ticked formats;
 * cancel rebuilds the fragment from getItems.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.AppContext;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.psat.PSatController;
import app.lannevex.PopupMessage;
import satellitedata.IndexedSatellite;

import com.cylavik.app.telecohub.R;

import satlist.SatelliteItem;
import satlist.SatelliteListFragment;
import satlist.SatelliteListProvider;

import java.util.ArrayList;
import java.util.List;

public class PSatMenuSatListEditActivity extends BaseActivity implements SatelliteListProvider {

    /**
     * The full table, set only once loading finishes; until then getItems returns an empty list.
     */
    private List allSats;
    /**
     * Formats read from the table in onCreate; it stays null when not connected, and getItems then
     * returns nothing.
     */
    private List selectedIds;

    private ProgressDialog progressDialog;

    private AppContext app;
    private PSatController device;

    private boolean connected;
    /**
     * Counts the code-change steps since selectDefaultSlot so that onSensorSaved can top the bar
     * up to 40.
     */
    private int loadProgress;

    /**
     * Shows the bar at 100 ms, then at 250 ms resets the step count and asks the device to select
     * its default slot, which starts the callbacks handled below.
     */
    private void startLoading() {
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(device.getLocalizer().getString("progress_usersatlist_getall"));
                progressDialog.show();
            }
        }, 100);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadProgress = 0;
                    device.getSatManager().selectDefaultSlot();
                } catch (Exception ex) {
                    Log.e("", ex.getMessage(), ex);
                }
            }
        }, 250);
    }

    /**
     * True when any item's satellite has the given access level; an empty list gives false.
     */
    private boolean containsSat(List sats, int accessLevel) {
        for (SatelliteItem item : (List<SatelliteItem>) sats) {
            if (item.getSatellite().getAccessLevel() == accessLevel) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onSatelliteReady() {
        device.stopBleTimer();
    }

    @Override
    protected void onSatelliteRemoved() {
        connected = true;
        device.setManualMode(true);

        String message = device.readCurrentPeripheral().getKey() + app.getStrings().getStringForCulture("msg_device_connected", device.getLocalizer().getCulture());
        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;

        device.setManualMode(false);

        String message = app.getStrings().getStringForCulture("msg_device_disconnected", device.getLocalizer().getCulture());
        message = message.startsWith(": ") ? message.substring(2) : message;

        HubUtils.showToast(message, this, Toast.LENGTH_LONG);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSatelliteUpdating() {
        connected = false;

        device.setManualMode(false);
        device.setServiceActive(false);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSatelliteList(List list) {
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

    /**
     * Worked example: after 12 code changes loadProgress is 12 and the bar shows 12, so
     * incrementing by 40 - 12 = 28 takes it to 40.
     */
    @Override
    protected void onSensorSaved() {
        // Fill the bar up to its maximum before showing the loaded list.
        progressDialog.incrementProgressBy(40-loadProgress);

        // The 1 s delay leaves the full bar visible. allSats must be set before the fragment is
        // built, because getItems reads it. The "startList" tag is what the confirm handler
        // looks up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                allSats = device.getSatManager().getSatelliteTable().getSatellites();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.replace(R.id.menu_satlist_fragment, SatelliteListFragment.create(PSatMenuSatListEditActivity.this, PSatMenuSatListEditActivity.this, device.getLocalizer()), "startList");
                transaction.commit();
            }
        }, 1000);
    }

    /**
     * Shows a 3 s timeout warning, then shows what was loaded as onSensorSaved does.
     */
    @Override
    protected void onSensorEnabled() {
        HubUtils.showTimedAlert(app.getStrings().getStringForCulture("warn", device.getLocalizer().getCulture()), device.getLocalizer().getString("err_satlist_timeout"), 3, this);

        onSensorSaved();
    }

    @Override
    protected void onSensorCodeChanged(int code) {
        // Each change moves the bar one step.
        loadProgress++;
        progressDialog.incrementProgressBy(1);
    }

    @Override
    public List getItems() {
        // Ticked rows come first in selectedIds order, each looked up in allSats, and ids that are
        // not found are skipped. Then each satellite whose access level no row has yet is added
        // unticked. Example: with allSats A(level 1), B(level 2) and C(level 2) and B selected,
        // the result is B ticked followed by A unticked, and C is left out because level 2 is
        // already present.
        List list = new ArrayList();

        if (selectedIds == null || allSats == null) {
            return list;
        }

        for (Integer id : (List<Integer>) selectedIds) {
            IndexedSatellite sat = HubUtils.findSatelliteById(allSats, id);

            if (sat != null) {
                list.add(new SatelliteItem(sat, true));
            }
        }

        for (IndexedSatellite sat : (List<IndexedSatellite>) allSats) {
            if (!containsSat(list, sat.getAccessLevel())) {
                list.add(new SatelliteItem(sat, false));
            }
        }

        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_asat_menu_sat_list_sort);

        app = (AppContext) AppContext.getControllerProvider().getController();
        device = app.getPortSatController();

        connected = device.isManualMode();

        TextView title = (TextView) findViewById(R.id.menu_satlist_title);
        Button ok = (Button) findViewById(R.id.menu_satlist_btn_confirm);
        Button cancel = (Button) findViewById(R.id.menu_satlist_btn_cancel);

        title.setText(device.getLocalizer().getString("txt_menu_satlist_custom_title"));
        ok.setText(app.getStrings().getStringForCulture("ok", device.getLocalizer().getCulture()));
        cancel.setText(app.getStrings().getStringForCulture("cancel", device.getLocalizer().getCulture()));

        // The controller points at this screen before loading starts, so the progress callbacks
        // arrive here.
        device.attachActivity(this);
        device.setListener(satellitePoster);
        device.setCallback(sensorPoster);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 40 is the full scale that onSensorSaved fills up to.
        progressDialog.setMax(40);

        // When not connected nothing is loaded, and no fragment exists until cancel builds one
        // with empty rows.
        if (connected) {
            selectedIds = new ArrayList();

            List satellites = device.getSatManager().getSatelliteTable().getSatellites();

            for (IndexedSatellite sat : (List<IndexedSatellite>) satellites) {
                selectedIds.add(sat.getFormat());
            }

            startLoading();
        }
    }

    public void onEditSatListCancelClick(View view) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.menu_satlist_fragment, SatelliteListFragment.create(this, this, device.getLocalizer()), "startList");
        transaction.commit();
    }

    /**
     * Collects the formats of ticked items in fragment order. An empty selection sends nothing,
     * and a failed save is logged, reported and keeps the screen open. Otherwise the screen
     * finishes, and the list activity refreshes on request code 210.
     */
    public void onEditSatListConfirmClick(View view) {
        List selectedValues = new ArrayList();

        // Null if the fragment was never built, for example when not connected; the screen then
        // closes without sending anything.
        SatelliteListFragment fragment = (SatelliteListFragment) getFragmentManager().findFragmentByTag("startList");
        if (fragment == null) {
            finish();
            return;
        }
        List satellites = fragment.getItems();

        for (SatelliteItem sat : (List<SatelliteItem>) satellites) {
            if (sat.isSelected()) {
                selectedValues.add(sat.getSatellite().getFormat());
            }
        }

        if (selectedValues.size() > 0) {
            try {
                device.getSatManager().sendSlotList(selectedValues);
            } catch (Exception ex) {
                Log.e("PSatMenuSatListEditAct", ex.getMessage(), ex);
                HubUtils.showToast(app.getStrings().getStringForCulture("error", device.getLocalizer().getCulture()), this, Toast.LENGTH_LONG);
                return;
            }
        }

        finish();
    }

}
