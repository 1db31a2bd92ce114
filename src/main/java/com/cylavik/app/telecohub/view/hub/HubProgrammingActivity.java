/*
 * Runs a hub programming session behind a modal progress dialog and reports how it ended. onCreate
 * registers the activity as the dialogs' listener, sizes the bar from estimateTotal and calls
 * start2. If the estimate is zero or less, it shows an error dialog instead, and closing that
 * dialog finishes the screen. During the run, onShow advances the bar, onMenuSelected shows a step
 * message, onSelect records a name in errors and onRefresh stops everything and finishes. onHide
 * ends the run: if errors were recorded it offers retry, disconnect or cancel, and otherwise it
 * shows a neutral dialog whose button finishes the screen.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.BootloaderSession;
import app.bootloader.HubController;
import app.bootloader.HubMenuListener;
import app.core.HubUtils;
import app.core.LocalizedStringParser;

import java.util.ArrayList;
import java.util.List;

public class HubProgrammingActivity extends Activity implements HubMenuListener {

    /**
     * One instance shared by both neutral dialogs. Any click on their button finishes the
     * activity.
     */
    private FinishListener finishListener;
    private ProgressDialog progressDialog;
    private HubController hub;
    private AppContext app;
    /**
     * Names passed to onSelect during the current run. A non-empty list at onHide selects the
     * three-button dialog, and a retry empties it.
     */
    private List errors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_programming);

        // The screen stays on while this window is visible, so the device does not sleep during
        // the session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = ((AppContext) AppContext.getControllerProvider().getController());
        hub = app.getHubController();

        finishListener = new FinishListener(this);

        errors = new ArrayList<>();

        hub.getDialogs().setListener(this);
        int max = hub.getDialogs().estimateTotal();

        if (max > 0) {
            progressDialog = new ProgressDialog(this);
            // Neither the back key nor a touch outside the dialog closes it. A null number format
            // hides the count text on the bar.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(max);
            progressDialog.setMessage(hub.getLocalizations().getString("msg_upd_hub_programming"));
            progressDialog.show();

            // The listener and the dialog are ready before start2, so the first onShow or
            // onMenuSelected finds progressDialog set.
            hub.getDialogs().start2();
        } else {
            // An estimate of zero or less is reported as a programming error, and the dialog's
            // button finishes the screen.
            HubUtils.showNeutralDialog(app.getStrings().getStringForCulture("error", hub.getLocalizations().getCulture()), hub.getLocalizations().getString("err_boot_bsl_program"), app.getStrings().getStringForCulture("close", hub.getLocalizations().getCulture()), this, finishListener);
        }
    }

    @Override
    public void onShow() {
        // Advances the bar one step per call. With a max of 40 from estimateTotal, for example,
        // the bar is full after 40 calls.
        progressDialog.incrementProgressBy(1);
    }

    @Override
    public void onHide() {

        // Dismisses the dialog only if it is still showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        LocalizedStringParser generalStrings = app.getStrings();
        LocalizedStringParser locStrings = hub.getLocalizations();

        if (errors.size() > 0) {

            HubUtils.showDialog(generalStrings.getStringForCulture("error", hub.getLocalizations().getCulture()),
                    locStrings.getString("msg_upd_hub_failed"),
                    generalStrings.getStringForCulture("retry", hub.getLocalizations().getCulture()),
                    generalStrings.getStringForCulture("disconnect", hub.getLocalizations().getCulture()),
                    generalStrings.getStringForCulture("cancel", hub.getLocalizations().getCulture()),
                    this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Retry registers the listener again, builds a new dialog sized by a
                            // fresh estimateTotal and calls start2 once the error list is empty.
                            if (which == DialogInterface.BUTTON_POSITIVE) {

                                errors.clear();
                                hub.getDialogs().setListener(HubProgrammingActivity.this);
                                progressDialog = new ProgressDialog(HubProgrammingActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setProgressNumberFormat(null);
                                progressDialog.setMax(hub.getDialogs().estimateTotal());
                                progressDialog.setMessage(hub.getLocalizations().getString("msg_upd_hub_programming"));
                                progressDialog.show();

                                hub.getDialogs().start2();

                            } else {

                                // The negative button also calls hub.disconnect(true). Both it and
                                // cancel then finish the screen.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    hub.disconnect(true);
                                }

                                finish();
                            }
                        }
                    });
        } else {
            HubUtils.showNeutralDialog(generalStrings.getStringForCulture("error", locStrings.getCulture()), locStrings.getString("msg_upd_hub_failed"), generalStrings.getStringForCulture("close", hub.getLocalizations().getCulture()), this, finishListener);
        }
    }

    @Override
    public void onSelect(String name) {
        errors.add(name);
    }

    @Override
    public void onRefresh() {

        // Closes the dialog if it is still showing, then stops the hub's work with stopAll and
        // finishes the screen.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        hub.stopAll();
        finish();
    }

    @Override
    public void onMenuSelected(BootloaderSession.BootState state) {

        LocalizedStringParser locStrings = hub.getLocalizations();

        // Each listed state sets its own localized message. Any other state leaves the current
        // message unchanged.
        switch (state) {
            case Downloading: {
                progressDialog.setMessage(locStrings.getString("msg_upd_hub_prog_step_downloading"));
                break;
            }
            case Erased: {
                progressDialog.setMessage(locStrings.getString("msg_upd_hub_prog_step_erased"));
                break;
            }
            case Erasing: {
                progressDialog.setMessage(locStrings.getString("msg_upd_hub_prog_step_erasing"));
                break;
            }
            case Started: {
                progressDialog.setMessage(locStrings.getString("msg_upd_hub_prog_step_started"));
                break;
            }
            case End: {
                progressDialog.setMessage(locStrings.getString("msg_upd_hub_prog_step_end"));
                break;
            }
            case SentASC: {
                progressDialog.setMessage(locStrings.getString("msg_upd_hub_prog_step_sentASC"));
                break;
            }
            case Ready: {
                progressDialog.setMessage(locStrings.getString("msg_upd_hub_prog_step_ready"));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // BLOCK BACK NAVIGATION DUE TO ACTIVE PROGRAMMING SESSION
    }

    /**
     * Keeps the activity passed to it and finishes that activity when any dialog button is
     * clicked.
     */
    private class FinishListener implements DialogInterface.OnClickListener {

        private Activity activity;

        FinishListener(Activity instance) {
            activity = instance;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
}
