/*
 * Lets the user pick one entry from a localized list of IdLabel configurations and, for entry id
 * 99, one satellite for each of four channels A to D, then sends the choice through the
 * AsatController's sat service. onCreate loads the entries and wires the views. Tapping a
 * read-only field opens a chooser dialog, and a pick calls sendDiseqcConfig, which shows a
 * non-cancelable progress dialog, sends the command, stops motors after one second and arms a
 * five-second timer that closes the dialog and redraws. onModuleStopped reloads the current
 * configuration from the service's response, while the other callbacks close the dialog, cut the
 * timer short or lock the inputs. The connected flag follows the controller's paused flag, and
 * onResume uses it to choose between a status sequence and locked inputs.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.core.BaseActivity;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import antenna.AntennaController2;
import satellitedata.IdLabel;
import satellitedata.IndexedSatellite;
import satellitedata.TrackingStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*
#####################################################################################################################################################
#####################################################################################################################################################
SMART MENU
#####################################################################################################################################################
#####################################################################################################################################################
*/
public class ASatMenuSmartActivity extends BaseActivity {
    /**
     * Each field is paired with the label beside it, and HubUtils.disableEditText and
     * enableEditText always take the pair together.
     */
    private TextView chaLabel;
    private EditText chaField;
    private TextView chbLabel;
    private EditText chbField;
    private TextView chcLabel;
    private EditText chcField;
    private TextView chdLabel;
    private EditText chdField;
    private TextView listLabel;
    private EditText listField;
    private ImageView lockButton;

    /**
     * Raw List of IdLabel entries for the configuration chooser; the position picked in the dialog
     * indexes straight into it, so its order must match the adapter built in initViews.
     */
    private List smartEntries;
    /**
     * Two-slot arrays per channel: slot 0 holds the satellite name shown in the field, slot 1 the
     * raw orbit value that is sent in the command and passed to formatAngleWithSide. They are null
     * from onCreate until onModuleStopped allocates them.
     */
    private String[] chaValues;
    private String[] chbValues;
    private String[] chcValues;
    private String[] chdValues;
    /**
     * Configuration currently chosen; its id goes to setAngle, and id 99 also enables and sends
     * the four channel values.
     */
    private IdLabel selectedItem;
    /**
     * One dialog reused by every operation; while it shows, the back key and the drawer menu do
     * nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the pending five-second dismissal; it is replaced on each scheduleProgressDismiss so
     * only the newest countdown fires.
     */
    private Timer timer;
    /**
     * Read from isPaused in onCreate and set together with setPaused in the satellite callbacks,
     * so both stay equal.
     */
    private boolean connected;

    private AsatController appSession;
    private AppContext appInstance;

    /**
     * Disables all five fields; refreshView calls it first and then re-enables only what the
     * current state allows, while the update and save callbacks call it alone to lock the screen.
     */
    private void bindInputs() {
        HubUtils.disableEditText(this, listField, listLabel);
        HubUtils.disableEditText(this, chaField, chaLabel);
        HubUtils.disableEditText(this, chbField, chbLabel);
        HubUtils.disableEditText(this, chcField, chcLabel);
        HubUtils.disableEditText(this, chdField, chdLabel);
    }

    /**
     * Builds four identical choosers, one per channel, each from a fresh read of the telemetry
     * satellite list, so running it again after an operation picks up changes; setOnClickListener
     * replaces the listener set by an earlier run.
     */
    private void setupChannelPickers() {
        List chaItems = new ArrayList();
        final List<IndexedSatellite> chaSats = new ArrayList<>();

        // Satellites with ACCESS_LEVEL_WRITE are skipped, and chaSats keeps the remaining ones in
        // label order so the dialog's which index maps back to the right satellite. Example: three
        // satellites with the second one write-level give two labels, and which 1 is the third
        // satellite.
        for (IndexedSatellite item : (List<IndexedSatellite>) appSession.getSatService().getTelemetry().getSatellites()) {
            if (item.getAccessLevel() != IndexedSatellite.ACCESS_LEVEL_WRITE) {
                // The label is the display name, three tabs, then the username formatted by
                // formatAngleWithSide in parentheses.
                chaItems.add(String.format(Locale.ENGLISH, "%s\t\t\t(%s)", item.getDisplayName(), HubUtils.formatAngleWithSide(item.getUsername())));
                chaSats.add(item);
            }
        }

        final ArrayAdapter chaAdapter = new ArrayAdapter(this, R.layout.spinner_item_separator, chaItems);

        chaField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ASatMenuSmartActivity.this);

                builder.setAdapter(chaAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only slot 1 is written here; slot 0, the name that refreshView draws,
                        // keeps its value until onModuleStopped reloads it. The new value is sent
                        // at once.
                        chaValues[1] = chaSats.get(which).getUsername();
                        sendDiseqcConfig();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // Channels B, C and D repeat the channel A steps with their own label list, satellite
        // list, adapter and value array.
        List chbItems = new ArrayList();
        final List<IndexedSatellite> chbSats = new ArrayList<>();

        for (IndexedSatellite item : (List<IndexedSatellite>) appSession.getSatService().getTelemetry().getSatellites()) {
            if (item.getAccessLevel() != IndexedSatellite.ACCESS_LEVEL_WRITE) {
                chbItems.add(String.format(Locale.ENGLISH, "%s\t\t\t(%s)", item.getDisplayName(), HubUtils.formatAngleWithSide(item.getUsername())));
                chbSats.add(item);
            }
        }

        final ArrayAdapter chbAdapter = new ArrayAdapter(this, R.layout.spinner_item_separator, chbItems);

        chbField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ASatMenuSmartActivity.this);

                builder.setAdapter(chbAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chbValues[1] = chbSats.get(which).getUsername();
                        sendDiseqcConfig();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        List chcItems = new ArrayList();
        final List<IndexedSatellite> chcSats = new ArrayList<>();

        for (IndexedSatellite item : (List<IndexedSatellite>) appSession.getSatService().getTelemetry().getSatellites()) {
            if (item.getAccessLevel() != IndexedSatellite.ACCESS_LEVEL_WRITE) {
                chcItems.add(String.format(Locale.ENGLISH, "%s\t\t\t(%s)", item.getDisplayName(), HubUtils.formatAngleWithSide(item.getUsername())));
                chcSats.add(item);
            }
        }

        final ArrayAdapter chcAdapter = new ArrayAdapter(this, R.layout.spinner_item_separator, chcItems);

        chcField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ASatMenuSmartActivity.this);

                builder.setAdapter(chcAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chcValues[1] = chcSats.get(which).getUsername();
                        sendDiseqcConfig();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        List chdItems = new ArrayList();
        final List<IndexedSatellite> chdSats = new ArrayList<>();

        for (IndexedSatellite item : (List<IndexedSatellite>) appSession.getSatService().getTelemetry().getSatellites()) {
            if (item.getAccessLevel() != IndexedSatellite.ACCESS_LEVEL_WRITE) {
                chdItems.add(String.format(Locale.ENGLISH, "%s\t\t\t(%s)", item.getDisplayName(), HubUtils.formatAngleWithSide(item.getUsername())));
                chdSats.add(item);
            }
        }

        final ArrayAdapter chdAdapter = new ArrayAdapter(this, R.layout.spinner_item_separator, chdItems);

        chdField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ASatMenuSmartActivity.this);

                builder.setAdapter(chdAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chdValues[1] = chdSats.get(which).getUsername();
                        sendDiseqcConfig();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Must run after smartEntries is loaded in onCreate, since the list labels are built from it
     * here once and not rebuilt later.
     */
    private void initViews() {
        listField = findViewById(R.id.menu_smart_list_edt);
        listField.setInputType(InputType.TYPE_NULL);

        chaField = findViewById(R.id.menu_smart_cha_edt);
        chaField.setInputType(InputType.TYPE_NULL);

        chbField = findViewById(R.id.menu_smart_chb_edt);
        chbField.setInputType(InputType.TYPE_NULL);

        chcField = findViewById(R.id.menu_smart_chc_edt);
        chcField.setInputType(InputType.TYPE_NULL);

        chdField = findViewById(R.id.menu_smart_chd_edt);
        chdField.setInputType(InputType.TYPE_NULL);

        // With TYPE_NULL and no focus, a tap brings up no keyboard and reaches the click listener,
        // which opens the chooser dialog.
        listField.setFocusable(false);
        chaField.setFocusable(false);
        chbField.setFocusable(false);
        chcField.setFocusable(false);
        chdField.setFocusable(false);

        List satLabels = new ArrayList();

        for (IdLabel item : (List<IdLabel>) smartEntries) {
            // Each entry's label is a key looked up in the localizer, so the list shows translated
            // text in smartEntries order.
            satLabels.add(appSession.getLocalizerInstance().getString(item.getLabel()));
        }

        final ArrayAdapter listAdapter = new ArrayAdapter(this, R.layout.spinner_item_separator, satLabels);

        listField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ASatMenuSmartActivity.this);

                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the pick and sends it at once; for id 99 the current channel
                        // values go out with it.
                        selectedItem = (IdLabel) smartEntries.get(which);
                        sendDiseqcConfig();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // The channel choosers are wired here only when the service reports not ready; otherwise
        // they are first wired when the dismiss timer finishes or in onModuleRestored or
        // onModuleError.
        if (!appSession.getSatService().isReady()) {
            setupChannelPickers();
        }
    }

    /**
     * Status sequence used on resume: the dialog with the get text appears at once, motors are
     * stopped after one second, and the dismiss timer closes the dialog about five seconds later,
     * roughly six seconds in all.
     */
    private void showGetProgress() {
        Handler worker = new Handler(getMainLooper());

        worker.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setCancelable(false);
                progressDialog.setTitle(appSession.getLocalizerInstance().getString("progress_diseqc"));
                progressDialog.setMessage(appSession.getLocalizerInstance().getString("progress_diseqc_get"));
                progressDialog.show();
            }
        });

        // new Handler() binds to the calling thread's looper; called from onResume that is the
        // main thread, so stopMotors runs there too.
        Handler setup = new Handler();

        setup.postDelayed(new Runnable() {
            public void run() {
                try {
                    appSession.getSatService().stopMotors();
                    scheduleProgressDismiss();
                } catch (Exception e) {
                    Log.e(ASatMenuSmartActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }, 1000L);
    }

    /**
     * Calls saveSettings 1.5 seconds after the call; from onResume this falls between the
     * one-second stopMotors step of showGetProgress and its later dismissal.
     */
    private void requestStatusDelayed() {
        Handler setup = new Handler();

        setup.postDelayed(new Runnable() {
            public void run() {
                try {
                    appSession.getSatService().saveSettings();
                } catch (Exception e) {
                    Log.e(ASatMenuSmartActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }, 1500);
    }

    /**
     * Timeline from the call: at 0 ms the dialog shows the set text and the command is sent, at
     * 500 ms the text switches to the get message, at 1000 ms motors stop and the five-second
     * timer starts, so the dialog closes about 6000 ms after the pick.
     */
    private void sendDiseqcConfig() {
        Handler progress = new Handler(getMainLooper());

        progress.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setCancelable(false);
                progressDialog.setTitle(appSession.getLocalizerInstance().getString("progress_diseqc"));
                progressDialog.setMessage(appSession.getLocalizerInstance().getString("progress_diseqc_set"));
                progressDialog.show();
            }
        });

        Handler setup = new Handler();

        setup.post(new Runnable() {
            public void run() {
                try {
                    // The command is the service's response object with its angle set to the
                    // chosen id; for ids other than 99 the orbit fields are left as getResponse
                    // returned them.
                    TrackingStatus resp = appSession.getSatService().getResponse();

                    // If selectedItem is null the exception is caught below and only logged, and
                    // the dialog still closes through the separately posted steps.
                    resp.setAngle(selectedItem.getId());

                    // Id 99 is the custom configuration that carries a satellite per channel
                    if (selectedItem.getId() == 99) {
                        resp.setOrbitA(chaValues[1]);
                        resp.setOrbitB(chbValues[1]);
                        resp.setOrbitC(chcValues[1]);
                        resp.setOrbitD(chdValues[1]);
                    }

                    appSession.getSatService().sendCommand(resp);
                } catch (Exception e) {
                    Log.e(ASatMenuSmartActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });

        Handler updateMsg = new Handler(getMainLooper());

        updateMsg.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs while the command step is done and the one-second stop is still pending.
                progressDialog.setMessage(appSession.getLocalizerInstance().getString("progress_diseqc_get"));
            }
        }, 500L);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Posted separately from the send, so motors are stopped and the timer armed
                    // even when the send step threw.
                    appSession.getSatService().stopMotors();
                    scheduleProgressDismiss();
                } catch (Exception e) {
                    Log.e(ASatMenuSmartActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }, 1000L);
    }

    /**
     * Cancelling first means a second call within five seconds restarts the countdown instead of
     * leaving two dismissals pending.
     */
    private void scheduleProgressDismiss() {
        cancelDismissTimer();
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the dialog and view work is handed
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Cancelling lets the Timer's background thread end; the field keeps the
                        // cancelled Timer, and cancelling it again later has no effect.
                        cancelDismissTimer();
                        setupChannelPickers();
                        refreshView();
                    }
                });
            }
        }, 5000L);
    }

    /**
     * Does nothing before the first timer exists; Timer.cancel on an already cancelled Timer has
     * no effect.
     */
    private void cancelDismissTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Case by case: with no selection every field stays disabled and its text unchanged; with an
     * active response the list field is enabled, and the four channel fields too when the id is
     * 99; an inactive response leaves every field disabled but still updates the text.
     */
    private void refreshView() {
        bindInputs();

        if (selectedItem != null) {
            if (appSession.getSatService().getResponse().isActive()) {
                HubUtils.enableEditText(this, listField, listLabel);
            }

            if (selectedItem.getId() == 99 && appSession.getSatService().getResponse().isActive()) {
                HubUtils.enableEditText(this, chaField, chaLabel);
                HubUtils.enableEditText(this, chbField, chbLabel);
                HubUtils.enableEditText(this, chcField, chcLabel);
                HubUtils.enableEditText(this, chdField, chdLabel);
            }

            if (appSession.getSatService().getResponse() != null) {
                listField.setText(appSession.getLocalizerInstance().getString(selectedItem.getLabel()));
                // Each channel field shows slot 0, three tabs, then the angle formatted from slot
                // 1.
                chaField.setText(String.format(Locale.ENGLISH, "%s\t\t\t%s", chaValues[0], HubUtils.formatAngleWithSide(chaValues[1])));
                chbField.setText(String.format(Locale.ENGLISH, "%s\t\t\t%s", chbValues[0], HubUtils.formatAngleWithSide(chbValues[1])));
                chcField.setText(String.format(Locale.ENGLISH, "%s\t\t\t%s", chcValues[0], HubUtils.formatAngleWithSide(chcValues[1])));
                chdField.setText(String.format(Locale.ENGLISH, "%s\t\t\t%s", chdValues[0], HubUtils.formatAngleWithSide(chdValues[1])));
            }
        }
    }

    /**
     * Reloads the screen from the service's current response: the stored angle and the
     * peripheral's unit priority look up the matching configuration, and each orbit fills both
     * slot 1 with the raw value and slot 0 with its telemetry name.
     */
    @Override
    protected void onModuleStopped() {
        // The dialog is closed here only while the service is not ready; otherwise it is left to
        // the dismiss timer.
        if (!appSession.getSatService().isReady() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        selectedItem = null;
        // New arrays are made on each call; they must exist before the slots below are filled and
        // before refreshView reads them.
        chaValues = new String[2];
        chbValues = new String[2];
        chcValues = new String[2];
        chdValues = new String[2];

        LocalizedLabel peripheral = appSession.getConnectedPeripheral();
        AntennaController2 sat = appSession.getSatService();
        selectedItem = appSession.getDataStore().getDiseqCommand(sat.getResponse().getAngle(), peripheral.getUnit().getPriority());
        chaValues[0] = sat.getTelemetry().getSatelliteName(sat.getResponse().getOrbitA(), true);
        chbValues[0] = sat.getTelemetry().getSatelliteName(sat.getResponse().getOrbitB(), true);
        chcValues[0] = sat.getTelemetry().getSatelliteName(sat.getResponse().getOrbitC(), true);
        chdValues[0] = sat.getTelemetry().getSatelliteName(sat.getResponse().getOrbitD(), true);
        chaValues[1] = sat.getResponse().getOrbitA();
        chbValues[1] = sat.getResponse().getOrbitB();
        chcValues[1] = sat.getResponse().getOrbitC();
        chdValues[1] = sat.getResponse().getOrbitD();
        refreshView();
    }

    /**
     * Closes any progress dialog and redraws, but leaves the dismiss timer and the channel
     * choosers as they are.
     */
    @Override
    protected void onModuleAttached() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        refreshView();
    }

    /**
     * Does the dismiss timer's steps at once and cancels the pending countdown, so the timer does
     * not run them a second time; onModuleError below does the same.
     */
    @Override
    protected void onModuleRestored() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        cancelDismissTimer();
        setupChannelPickers();
        refreshView();
    }

    @Override
    protected void onModuleError() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        cancelDismissTimer();
        setupChannelPickers();
        refreshView();
    }

    /**
     * Joins the strings, each followed by a newline, into one error message, so a, b gives two
     * lines with a trailing newline and an empty list gives an empty message; every element must
     * be a String or the cast throws. Title and button use the localizer's current culture.
     */
    @Override
    protected void onSatelliteList(List args) {
        String message = "";

        for (Object arg : args) {
            message += (String) arg + "\n";
        }

        HubUtils.showInfoDialog(appInstance.getStrings().getStringForCulture("error", appSession.getLocalizerInstance().getCulture()),
                message, appInstance.getStrings().getStringForCulture("close", appSession.getLocalizerInstance().getCulture()), this);
    }

    /**
     * Both the local flag and the controller's paused flag go false, the service is marked
     * inactive, and the fields are locked without the re-enable pass of refreshView.
     */
    @Override
    protected void onSatelliteUpdating() {
        connected = false;
        appSession.setPaused(false);
        appSession.setServiceActive(false);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        bindInputs();
    }

    @Override
    protected void onSatelliteReady() {
        appSession.closeDrawerMenu();
    }

    /**
     * Sets connected and paused to true and shows the peripheral's name followed directly by the
     * localized connected message, with no separator added, so any spacing must come from the
     * message.
     */
    @Override
    protected void onSatelliteRemoved() {
        connected = true;
        appSession.setPaused(true);
        HubUtils.showToast(appSession.getConnectedPeripheral().getName() + appInstance.getStrings()
                        .getStringForCulture("msg_device_connected", appSession.getLocalizerInstance().getCulture()),
                this, Toast.LENGTH_LONG);
    }

    /**
     * Sets connected and paused back to false, shows the disconnected message, closes the dialog
     * and locks the fields.
     */
    @Override
    protected void onSatelliteSaved() {
        connected = false;
        appSession.setPaused(false);
        String message = appInstance.getStrings().getStringForCulture("msg_device_disconnected", appSession.getLocalizerInstance().getCulture());

        // When the text begins with ": ", only that leading ": " is removed; any later one stays in
        // the text.
        if (message.startsWith(": ")) {
            message = message.substring(2);
        }

        HubUtils.showToast(message, this, Toast.LENGTH_LONG);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        bindInputs();
    }

    @Override
    protected void onInfoReceived(PopupMessage message) {
        HubUtils.showTimedAlert(appInstance.getStrings().getStringForCulture("msg_generic_popup_title", appSession.getLocalizerInstance().getCulture()),
                message.getMessage(), message.getDuration(), this);
    }

    /**
     * While the dialog shows, back is ignored; otherwise the activity finishes without calling
     * super.
     */
    @Override
    public void onBackPressed() {
        if (!progressDialog.isShowing()) {
            finish();
        }
    }

    /**
     * Order matters: smartEntries must be loaded and progressDialog created before initViews, and
     * the labels found before any bindInputs call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asat_menu_smart);

        appInstance = (AppContext) AppContext.getControllerProvider().getController();
        appSession = appInstance.getAutoSatController();
        connected = appSession.isPaused();

        // When connected the entries come from the attached peripheral's unit priority; otherwise
        // from the data store's last connected model.
        if (connected) {
            LocalizedLabel peripheral = appSession.getConnectedPeripheral();
            smartEntries = appSession.getDataStore().getDiseqCommands(peripheral.getUnit().getPriority());
        } else {
            smartEntries = appSession.getDataStore().getDiseqCommands(appSession.getDataStore().getLastModelConnected());
        }

        DrawerLayout drawer = findViewById(R.id.menu_smart_drawer_layout);
        // Locked closed so the drawer cannot be swiped open; onMenuClick opens it in code, and
        // only when no operation is running.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navView = findViewById(R.id.menu_smart_nav_view);
        navView.setNavigationItemSelectedListener(appSession.createDrawer(this, drawer));
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        selectedItem = null;
        // The channel arrays stay null until onModuleStopped fills them from the service response.
        chaValues = null;
        chbValues = null;
        chcValues = null;
        chdValues = null;

        TextView titleLabel = (TextView) findViewById(R.id.menu_smart_title);
        listLabel = findViewById(R.id.menu_smart_list_txt);
        chaLabel = findViewById(R.id.menu_smart_cha_txt);
        chbLabel = findViewById(R.id.menu_smart_chb_txt);
        chcLabel = findViewById(R.id.menu_smart_chc_txt);
        chdLabel = findViewById(R.id.menu_smart_chd_txt);
        lockButton = (ImageView) findViewById(R.id.menu_smart_lock_imgbtn);

        titleLabel.setText(appSession.getLocalizerInstance().getString("txt_menu_smart_title"));
        listLabel.setText(appSession.getLocalizerInstance().getString("txt_menu_smart_config"));
        chaLabel.setText(appSession.getLocalizerInstance().getString("txt_menu_smart_ch_a"));
        chbLabel.setText(appSession.getLocalizerInstance().getString("txt_menu_smart_ch_b"));
        chcLabel.setText(appSession.getLocalizerInstance().getString("txt_menu_smart_ch_c"));
        chdLabel.setText(appSession.getLocalizerInstance().getString("txt_menu_smart_ch_d"));

        lockButton.setImageResource(R.drawable.smartlock);
        lockButton.setVisibility(View.GONE);

        initViews();

        // Registration with the controller comes last, after the dialog, views and choosers exist.
        appSession.attachActivity(this);
        appSession.setUiListener(satellitePoster);
        appSession.setViewListener(modulePoster);
    }

    /**
     * Titles are set from the localizer on every open, so a language change shows the next time
     * the drawer opens; the debug entry gets a title but is always hidden.
     */
    public void onMenuClick(View v) {
        if (!progressDialog.isShowing()) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.menu_smart_drawer_layout);
            drawer.openDrawer(GravityCompat.START);
            NavigationView navView = (NavigationView) findViewById(R.id.menu_smart_nav_view);
            Menu drawerMenu = navView.getMenu();
            LocalizedStringParser provider = appSession.getLocalizerInstance();

            drawerMenu.findItem(R.id.nav_asat_close).setTitle(provider.getString("menu_main"));
            drawerMenu.findItem(R.id.nav_asat_sat_list).setTitle(provider.getString("menu_sat_list"));
            drawerMenu.findItem(R.id.nav_asat_smart).setTitle(provider.getString("menu_smart"));
            drawerMenu.findItem(R.id.nav_asat_list).setTitle(provider.getString("menu_asat_list"));
            drawerMenu.findItem(R.id.nav_asat_lang).setTitle(provider.getString("menu_lang"));
            drawerMenu.findItem(R.id.nav_asat_update).setTitle(provider.getString("menu_update"));
            drawerMenu.findItem(R.id.nav_asat_info).setTitle(provider.getString("menu_info"));

            MenuItem debug = drawerMenu.findItem(R.id.nav_asat_debug);
            debug.setTitle(provider.getString("menu_debug"));
            debug.setVisible(false);
        }
    }

    /**
     * When connected, the status sequence runs: the dialog shows at once, motors stop at one
     * second, saveSettings runs at 1.5 seconds and the dialog closes about five seconds after the
     * stop; when not connected the fields are only locked.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (connected) {
            showGetProgress();
            requestStatusDelayed();
        } else {
            bindInputs();
        }
    }

    public void onSmartLockToggleClick(View v) {
    }

}
