/*
 * An Android screen for choosing which satellites go in the saved user list, and in what order.
 * onCreate registers the screen with the shared controller and sets up a 40-step progress dialog.
 * When connected, it records the formats of the current telemetry satellites as the selection and
 * calls startLoading, which shows the dialog and pauses the satellite service. Each
 * onModuleStateChanged adds one step. onModuleInit fills the bar, then reads the telemetry
 * satellites and installs a SatelliteListFragment tagged "startList", built with this screen as
 * its provider. Confirm sends the checked items' formats to setWaypoints.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.lannevex.PopupMessage;
import satellitedata.IndexedSatellite;

import satlist.SatelliteItem;
import satlist.SatelliteListFragment;
import satlist.SatelliteListProvider;

import java.util.ArrayList;
import java.util.List;

public class ASatMenuSatListEditActivity extends BaseActivity implements SatelliteListProvider {

    private AppContext appState;
    private AsatController service;
    /**
     * Null until onModuleInit's delayed step reads telemetry; until then getItems returns an empty
     * list.
     */
    private List satellites;
    /**
     * Formats of the telemetry satellites at creation, set only when connected. Their order is the
     * order of the checked rows. Confirm uses its own local list and never changes this field.
     */
    private List selectedIds;
    private ProgressDialog progressDialog;
    private boolean connected;
    /**
     * Counts state changes since startLoading reset it, so onModuleInit can top the bar up to
     * exactly 40. For example, 12 changes leave 28 to add.
     */
    private int progressCount;

    /**
     * Matches on getFormat of each item's satellite. An empty list gives false.
     */
    private boolean containsSatellite(List set, int acl) {
        for(Object sat : set) {
            SatelliteItem satItem = (SatelliteItem) sat;
            IndexedSatellite indexedSat = satItem.getSatellite();
            if (indexedSat.getFormat() == acl) {
                return true;
            }
        }
        return false;
    }

    private void startLoading() {
        // The dialog shows after 100 ms. At 250 ms the counter is reset and the service is paused;
        // the module callbacks that follow drive the rest of the load.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(service.getLocalizerInstance().getString("progress_usersatlist_getall"));
                progressDialog.show();
            }
        }, 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    progressCount = 0;
                    service.getSatService().pause();
                }
                catch (Exception e) {
                    Log.e("", e.getMessage(), e);
                }
            }
        }, 250);
    }

    @Override
    protected void onModuleInit() {
        // fill the remaining part of the progress bar
        progressDialog.incrementProgressBy(40 - progressCount);
        // After one second the dialog closes and the fragment is installed under the tag
        // "startList", which confirm later looks up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                satellites = service.getSatService().getTelemetry().getSatellites();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.menu_satlist_fragment, SatelliteListFragment.create(ASatMenuSatListEditActivity.this,
                        ASatMenuSatListEditActivity.this, service.getLocalizerInstance()), "startList");
                transaction.commit();
            }
        }, 1000);
    }

    @Override
    protected void onModuleResumed() {
        // A timeout still shows the warning, then loads the list through the same path as a normal
        // init.
        String errTitleAck = appState.getStrings().getStringForCulture("warn", service.getLocalizerInstance().getCulture());
        HubUtils.showTimedAlert(errTitleAck, service.getLocalizerInstance().getString("err_satlist_timeout"), 3, this);
        onModuleInit();
    }

    @Override
    protected void onModuleStateChanged(int state) {
        progressCount++;
        progressDialog.incrementProgressBy(1);
    }

    @Override
    protected void onSatelliteList(List satList) {
        // Builds one line per entry, each ending in a newline; an empty list gives an empty
        // message.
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
        // Clears the connected state on the controller and closes any progress dialog.
        connected = false;
        service.setPaused(connected);
        service.setServiceActive(connected);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSatelliteReady() {
        service.closeDrawerMenu();
    }

    @Override
    protected void onSatelliteRemoved() {
        // Sets connected and shows the peripheral name followed by the localized connected text.
        connected = true;
        service.setPaused(connected);

        String message = service.getConnectedPeripheral().getName() + appState.getStrings().getStringForCulture("msg_device_connected", service.getLocalizerInstance().getCulture());
        HubUtils.showToast(message, this, Toast.LENGTH_LONG);
    }

    @Override
    protected void onSatelliteSaved() {
        connected = false;
        service.setPaused(connected);

        String message = appState.getStrings().getStringForCulture("msg_device_disconnected", service.getLocalizerInstance().getCulture());
        // Drops a leading ": " from the disconnected text, as the list screen does.
        String formattedMessage = message.startsWith(": ") ? message.substring(2) : message;
        HubUtils.showToast(formattedMessage, this, Toast.LENGTH_LONG);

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_menu_sat_list_sort);

        appState = (AppContext) AppContext.getControllerProvider().getController();
        service = appState.getAutoSatController();
        // When this is false, startLoading never runs, satellites stays null and no fragment is
        // installed by the load path.
        connected = service.isPaused();

        TextView title = (TextView) findViewById(R.id.menu_satlist_title);
        Button confirm = (Button) findViewById(R.id.menu_satlist_btn_confirm);
        Button cancel = (Button) findViewById(R.id.menu_satlist_btn_cancel);

        title.setText(service.getLocalizerInstance().getString("txt_menu_satlist_custom_title"));
        confirm.setText(appState.getStrings().getStringForCulture("ok", service.getLocalizerInstance().getCulture()));
        cancel.setText(appState.getStrings().getStringForCulture("cancel", service.getLocalizerInstance().getCulture()));

        // Registration happens here, not in onResume. The list screen re-registers itself in its
        // own onResume when this screen finishes.
        service.attachActivity(this);
        service.setUiListener(satellitePoster);
        service.setViewListener(modulePoster);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 40 matches the top-up target in onModuleInit.
        progressDialog.setMax(40);

        if (connected) {
            selectedIds = new ArrayList<Integer>();
            for (Object sat : service.getSatService().getTelemetry().getSatellites()) {
                IndexedSatellite indexedSat = (IndexedSatellite) sat;
                selectedIds.add(indexedSat.getFormat());
            }

            startLoading();
        }
    }

    public void onEditSatListCancelClick(View v) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaces the fragment under the same tag with a new one built from the same provider, so
        // its rows come again from getItems.
        transaction.replace(R.id.menu_satlist_fragment, SatelliteListFragment.create(this, this, service.getLocalizerInstance()), "startList");
        transaction.commit();
    }

    public void onEditSatListConfirmClick(View v) {
        List selectedIds = new ArrayList<Integer>();
        SatelliteListFragment fragment = (SatelliteListFragment) getFragmentManager().findFragmentByTag("startList");
        // If the list never loaded, no fragment exists, and the screen closes without saving.
        if (fragment == null) {
            finish();
            return;
        }
        List items = fragment.getItems();
        for (Object item : items) {
            SatelliteItem satItem = (SatelliteItem) item;
            // Formats are collected in the fragment's row order, so that order is the order sent
            // to setWaypoints.
            if (satItem.isSelected()) {
                IndexedSatellite indexedSat = satItem.getSatellite();
                selectedIds.add(indexedSat.getFormat());
            }
        }
        // An empty selection saves nothing. A failed save shows an error and keeps the screen
        // open. Otherwise the screen finishes, and the caller's request 210 then reloads its list.
        if (selectedIds.size() > 0) {
            try {
                service.getSatService().setWaypoints(selectedIds);
            }
            catch (Exception e) {
                Log.e("ASatMenuSatListEditAct", e.getMessage(), e);
                HubUtils.showToast(appState.getStrings().getStringForCulture("error", service.getLocalizerInstance().getCulture()), this, Toast.LENGTH_LONG);
                return;
            }
        }
        finish();
    }

    /**
     * Saved entries come first, in saved order and checked. Ids with no match in satellites are
     * skipped, and a repeated id is added again. Every other satellite follows unchecked. Ids are
     * looked up by access level and de-duplicated by format; the two are equal for every listed
     * satellite.
     */
    @Override
    public List getItems() {
        List set = new ArrayList<SatelliteItem>();
        // Both lists must be present; before loading finishes, or when not connected, the result
        // is empty.
        if (selectedIds == null || satellites == null) {
            return set;
        }
        // For example, selectedIds [5,3,5] against satellites with formats 3, 5 and 7 gives
        // checked 5, checked 3, checked 5, then unchecked 7.
        for (Object id : selectedIds) {
            int acl = (int) id;
            IndexedSatellite selectedSat = HubUtils.findSatelliteById(satellites, acl);
            if (selectedSat != null) {
                set.add(new SatelliteItem(selectedSat, true));
            }
        }
        for(Object sat : satellites) {
            IndexedSatellite satellite = (IndexedSatellite) sat;
            // The check runs against the list built so far, so satellites already added as checked
            // are not added a second time.
            if (!containsSatellite(set, satellite.getFormat())) {
                set.add(new SatelliteItem(satellite, false));
            }
        }
        return set;
    }
}
