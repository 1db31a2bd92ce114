/*
 * Drives an expandable list whose rows are ModeSelector items with no children, so every visible
 * row comes from getGroupView. A row in AntennaASat mode inflates an antenna control layout, and
 * the one shared AntennaRowHolder is bound to it. Any other mode inflates a banner layout, chosen
 * by the connected unit's priority or by the last stored model. The adapter's setters feed
 * heading, location and antenna status into the holder. The holder keeps the compass state
 * (azimuth, location, offset, target degree, skew mode) and redraws the compass and skew icons
 * from the satellite orbit stored for the current model key. bindViews must run before any holder
 * method that touches views, and compassReady records that it has run.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.Screen;
import app.bootloader2.AsatController;
import app.core.HubUtils;
import app.lorlatra.AbsLorlaTraController;
import app.lannevex.ModeSelector;
import antenna.AntennaController2;
import antenna.AntennaController2.AntStatus;
import messaging.MessageSenderImpl.Channel;
import satellitedata.SatelliteInfo;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The list reports no children for any group, so getChild, getChildId and getChildView play no
 * part in drawing.
 */
class AutoSatTreeAdapter extends BaseExpandableListAdapter {
    /**
     * One holder serves every antenna row, and each AntennaASat getGroupView rebinds it to the
     * newly inflated view. The setters below therefore update whichever antenna row was inflated
     * last.
     */
    private AntennaRowHolder rowHolder;
    private Activity activity;
    private AppContext appContext;
    private AsatController session;
    /**
     * Raw list of ModeSelector items; getGroup returns them as they are and callers cast.
     */
    private List rows;

    /**
     * The session comes from the global AppContext controller provider, not from the activity. The
     * listener goes to the holder and receives every antenna action sent by the row's buttons.
     */
    AutoSatTreeAdapter(Activity activity, List rows, AntennaActionListener controller) {
        this.activity = activity;
        this.appContext = (AppContext) AppContext.getControllerProvider().getController();
        this.session = this.appContext.getAutoSatController();
        this.rows = rows;
        this.rowHolder = new AntennaRowHolder(this.session, controller, this.activity);
    }

    /**
     * First redraws the list on the UI thread. One second later, through the main looper and so
     * also on the UI thread, it redraws skew and offset from the stored orbit, but only if AutoSat
     * is still the current screen.
     */
    void scheduleRefresh() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                AutoSatTreeAdapter.this.notifyDataSetChanged();
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (AutoSatTreeAdapter.this.appContext.getCurrentScreen() == Screen.AutoSat) {
                    int priority;
                    try {
                        // The connected unit's priority is the key for the stored orbit. If any
                        // call in this chain throws, for example on a null link, the last
                        // connected model from the data store is used as the key instead;
                        // applyAntennaState and refreshOffsetState use the same fallback.
                        priority = AutoSatTreeAdapter.this.session.getConnectedPeripheral().getUnit().getPriority();
                    } catch (Exception e) {
                        priority = AutoSatTreeAdapter.this.session.getDataStore().getLastModelConnected();
                    }

                    String orbit = AutoSatTreeAdapter.this.session.getDataStore().getLastSatOrbit(priority);
                    // Nothing is updated while no orbit is stored for this key or no row is bound.
                    if (orbit != null && orbit.length() > 0 && AutoSatTreeAdapter.this.rowHolder.compassReady) {
                        // refreshOffsetState reads the orbit again with its own key lookup, then
                        // recomputes the offset and redraws skew a second time.
                        AutoSatTreeAdapter.this.rowHolder.updateSkewDisplay(orbit);
                        AutoSatTreeAdapter.this.rowHolder.refreshOffsetState();
                    }
                }

            }
        }, 1000L);
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Every child position maps to the same device of the group's mode.
        ModeSelector mode = (ModeSelector) this.getGroup(groupPosition);
        return mode.getDevice();
    }

    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Returns the recycled view as is, since no child rows are ever requested.
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    public Object getGroup(int groupPosition) {
        return this.rows.get(groupPosition);
    }

    public int getGroupCount() {
        return this.rows.size();
    }

    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    /**
     * A new view is inflated on every call and convertView is ignored, so each redraw of an
     * antenna row rebinds the shared holder.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ModeSelector mode = (ModeSelector) this.getGroup(groupPosition);
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
        View view;
        SatelliteInfo satelliteInfo;
        switch (mode.getMode()) {
            case AntennaASat:
                // While paused, the unit's priority picks the layout: 0 gives the tele layout and
                // any other value the flat one. A null unit makes getPriority throw inside the
                // try, which falls back to the flat layout and logs the error.
                if (this.session.isPaused()) {
                    satelliteInfo = this.session.getConnectedPeripheral().getUnit();

                    try {
                        if (satelliteInfo.getPriority() == 0) {
                            view = inflater.inflate(R.layout.list_tree_row_asat_tele_child_antenna_bt, parent, false);
                        } else {
                            view = inflater.inflate(R.layout.list_tree_row_asat_flat_child_antenna_bt, parent, false);
                        }
                    } catch (Exception e) {
                        view = inflater.inflate(R.layout.list_tree_row_asat_flat_child_antenna_bt, parent, false);
                        Log.e("ASatExpTreeListAdapter", e.getMessage(), e);
                    }
                } else {
                    view = inflater.inflate(R.layout.list_tree_row_asat_flat_child_antenna_bt, parent, false);
                }

                // For a disposed session the inflated view is returned unbound, and the holder
                // keeps its references to the previous views.
                if (!this.session.isDisposed()) {
                    this.rowHolder.bindViews(view);
                    this.rowHolder.bindListeners();
                    // When paused, the row reflects the live antenna status. Otherwise bindButtons
                    // disables both buttons and shows the last saved satellite name.
                    if (this.session.isPaused()) {
                        this.rowHolder.applyAntennaState(this.session.getSatService().getAntStatus());
                    } else {
                        this.rowHolder.bindButtons();
                    }

                    // Skew mode (south gear, target 180) is chosen only when the service title
                    // equals "BO". Any other title selects north mode with target 0. The offset is
                    // then recomputed for the chosen mode.
                    this.setSkewMode(this.session.getSatService().getTitle().equals("BO"));
                }
                break;
            default:
                // Banner choice: while paused, priority 0 gives tele and other values give flat.
                // If getPriority throws, or the session is not paused, a last model of 1 gives
                // flat and any other value gives tele.
                if (this.session.isPaused()) {
                    satelliteInfo = this.session.getConnectedPeripheral().getUnit();

                    try {
                        if (satelliteInfo.getPriority() == 0) {
                            view = inflater.inflate(R.layout.list_tree_row_asat_tele_banner, parent, false);
                        } else {
                            view = inflater.inflate(R.layout.list_tree_row_asat_flat_banner, parent, false);
                        }
                    } catch (Exception e) {
                        if (this.session.getDataStore().getLastModelConnected() == 1) {
                            view = inflater.inflate(R.layout.list_tree_row_asat_flat_banner, parent, false);
                        } else {
                            view = inflater.inflate(R.layout.list_tree_row_asat_tele_banner, parent, false);
                        }

                        Log.e("ASatExpTreeListAdapter", e.getMessage(), e);
                    }
                } else if (this.session.getDataStore().getLastModelConnected() == 1) {
                    view = inflater.inflate(R.layout.list_tree_row_asat_flat_banner, parent, false);
                } else {
                    view = inflater.inflate(R.layout.list_tree_row_asat_tele_banner, parent, false);
                }
        }

        return view;
    }

    public boolean hasStableIds() {
        // Ids are plain positions, so they change when rows move.
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    void setSkewMode(boolean skewMode) {
        // The mode is set first because refreshOffsetState uses skewMode for both the offset sign
        // and the empty-orbit default.
        this.rowHolder.setCompassMode(skewMode);
        this.rowHolder.refreshOffsetState();
    }

    /**
     * Shows the service azimuth with one decimal in the text view that sits under the battery
     * label. Exceptions, such as views not yet bound, are logged and ignored.
     */
    void refreshDegree() {
        try {
            double azimuth = this.session.getSatService().getAzimuth();
            this.rowHolder.showDegree(azimuth);
        } catch (Exception e) {
            Log.e("ASatExpTreeListAdapter", e.getMessage(), e);
        }

    }

    /**
     * Compass rotation is skipped inside the holder until compassReady is true, but the heading is
     * stored either way.
     */
    void setAzimuth(float azimuth) {
        try {
            this.rowHolder.setAzimuth(azimuth);
            this.rowHolder.updateCompassRotation();
        } catch (Exception e) {
            Log.e("ASatExpTreeListAdapter", e.getMessage(), e);
        }

    }

    /**
     * Stores the location and recomputes offset and skew. The compass image itself only picks up
     * the new offset on the next setAzimuth or applyAntennaState.
     */
    void setLocation(Location location) {
        try {
            this.rowHolder.setLocation(location);
            this.rowHolder.refreshOffsetState();
        } catch (Exception e) {
            Log.e("ASatExpTreeListAdapter", e.getMessage(), e);
        }

    }

    /**
     * Returns the row to its idle look: both buttons and the status text disabled, and the last
     * saved satellite name shown. Unlike the methods around it, this one has no try/catch.
     */
    void refreshButtons() {
        this.rowHolder.bindButtons();
    }

    /**
     * Listeners are rebound before the status is applied, so the up button's click handler sees
     * the new antennaState.
     */
    void refreshAntenna() {
        try {
            this.rowHolder.bindListeners();
            this.rowHolder.applyAntennaState(this.session.getSatService().getAntStatus());
        } catch (Exception e) {
            Log.e("ASatExpTreeListAdapter", e.getMessage(), e);
        }

    }

    /**
     * Holds the view references of the current antenna row together with the compass, skew and
     * blink state that outlives rebinding.
     */
    private class AntennaRowHolder {
        private AsatController session;
        private AntennaActionListener antennaController;
        private Activity activity;
        private Button upButton;
        private Button downButton;
        private TextView satelliteText;
        private TextView compassTitle;
        private ImageView compassGear;
        private ImageView compassSat;
        private ImageView compassTarget;
        private Button compassInfoButton;
        private TextView skewTitle;
        private ImageView skewImage;
        private TextView skewDegrees;
        private Button skewInfoButton;
        private ImageView rotClockwise;
        private ImageView rotAnticlockwise;
        /**
         * A cancelled Timer cannot schedule again, so startBlinking and startResetTimer each
         * create a new Timer before scheduling.
         */
        private Timer blinkTimer;
        private Timer resetTimer;
        /**
         * Text swapped with the shown status on each blink tick. An empty buffer makes the status
         * alternate with blank.
         */
        private String statusBuffer;
        private AntStatus antennaState;
        /**
         * False until bindViews has run. It guards compass rotation, offset refresh and the
         * delayed refresh in scheduleRefresh.
         */
        private boolean compassReady;
        /**
         * Satellite direction, subtracted from heading plus target in updateCompassRotation.
         */
        private double offsetDegree;
        /**
         * 180 in skew mode and 0 in north mode, matching the gear image chosen in setCompassMode.
         */
        private double targetDegree;
        private Location location;
        private float azimuth;
        /**
         * Starts true, consistent with the initial targetDegree of 180.
         */
        private boolean skewMode;
        private TextView voltTitle;
        private TextView voltText;

        private AntennaRowHolder(AsatController session, AntennaActionListener controller, Activity activity) {
            this.session = session;
            this.antennaController = controller;
            this.blinkTimer = new Timer();
            this.resetTimer = new Timer();
            this.activity = activity;
            this.location = null;
            this.azimuth = 0.0F;
            this.skewMode = true;
            this.offsetDegree = 0.0D;
            this.targetDegree = 180.0D;
            this.compassReady = false;
        }

        /**
         * Must run on a freshly inflated antenna layout before any other holder method that
         * touches views. It also clears the skew degree text, so no stale value shows before
         * updateSkewDisplay runs.
         */
        private void bindViews(View view) {
            this.upButton = (Button) view.findViewById(R.id.list_row_detail_bt_ant_button_up);
            this.downButton = (Button) view.findViewById(R.id.list_row_detail_bt_ant_button_down);
            this.satelliteText = (TextView) view.findViewById(R.id.list_row_detail_bt_ant_txt_satellite);
            this.compassTitle = (TextView) view.findViewById(R.id.list_row_detail_bt_ant_compass_title);
            this.compassGear = (ImageView) view.findViewById(R.id.list_row_detail_bt_ant_compass_gear);
            this.compassSat = (ImageView) view.findViewById(R.id.list_row_detail_bt_ant_compass_sat);
            this.compassTarget = (ImageView) view.findViewById(R.id.list_row_detail_bt_ant_compass_target);
            this.compassInfoButton = (Button) view.findViewById(R.id.list_row_detail_bt_ant_compass_button_info);
            this.rotClockwise = (ImageView) view.findViewById(R.id.list_row_detail_bt_ant_compass_rot_clockwise);
            this.rotAnticlockwise = (ImageView) view.findViewById(R.id.list_row_detail_bt_ant_compass_rot_anticlockwise);
            this.skewTitle = (TextView) view.findViewById(R.id.list_row_detail_bt_ant_skew_title);
            this.skewImage = (ImageView) view.findViewById(R.id.list_row_detail_bt_ant_skew);
            this.skewDegrees = (TextView) view.findViewById(R.id.list_row_detail_bt_ant_skew_degrees);
            this.skewInfoButton = (Button) view.findViewById(R.id.list_row_detail_bt_ant_skew_button_info);
            this.skewDegrees.setText("");
            this.voltTitle = (TextView) view.findViewById(R.id.list_row_detail_bt_ant_title_volt);
            this.voltTitle.setText(AutoSatTreeAdapter.this.session.getLocalizerInstance().getString("lbl_battery"));
            this.voltText = (TextView) view.findViewById(R.id.list_row_detail_bt_ant_txt_volt);
            this.compassReady = true;
        }

        private void bindListeners() {
            // Titles are set here rather than in bindViews, so refreshAntenna also refreshes them.
            this.compassTitle.setText(this.session.getLocalizerInstance().getString("txt_compass_title"));
            this.skewTitle.setText(this.session.getLocalizerInstance().getString("txt_skew_title"));
            HubUtils.tintTextBlack(AutoSatTreeAdapter.this.activity, this.satelliteText);
            this.upButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (AntennaRowHolder.this.antennaController != null) {
                        // For the init, unknown or parked states, a tap opens the antenna. The
                        // button disables itself, shows the init text, starts blinking and a
                        // 7-second reset, then sends Antenna_Open over BLE. In any other state a
                        // tap sends Antenna_Close. antennaState is set only by applyAntennaState.
                        switch (AntennaRowHolder.this.antennaState) {
                            case Ant_Init:
                            case Ant_Unknown:
                            case Ant_ParkedDown:
                            case Ant_ParkedEngine:
                                HubUtils.disableButton(AntennaRowHolder.this.activity, AntennaRowHolder.this.upButton);
                                AntennaRowHolder.this.satelliteText.setText(AntennaRowHolder.this.session.getLocalizerInstance().getString("txt_antenna_status_init"));
                                AntennaRowHolder.this.startBlinking();
                                AntennaRowHolder.this.startResetTimer();
                                AntennaRowHolder.this.antennaController.onAntennaAction(new SatelliteItem(AntennaActionListener.AntennaAction.Antenna_Open, Channel.BLE));
                                break;
                            default:
                                AntennaRowHolder.this.antennaController.onAntennaAction(new SatelliteItem(AntennaActionListener.AntennaAction.Antenna_Close, Channel.BLE));
                        }
                    }

                }
            });
            this.downButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    if (AntennaRowHolder.this.antennaController != null) {
                        // Asks the listener to open the satellite list over BLE, whatever the
                        // antenna state.
                        AntennaRowHolder.this.antennaController.onAntennaAction(new SatelliteItem(AntennaActionListener.AntennaAction.Antenna_OpenSatList, Channel.BLE));
                    }

                }
            });
            this.compassInfoButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog's close label is looked up by culture through the app strings,
                    // while the title and body come from the session localizer.
                    HubUtils.showCustomImageDialog(AntennaRowHolder.this.session.getLocalizerInstance().getString("txt_compass_title"), AntennaRowHolder.this.session.getLocalizerInstance().getString("txt_antenna_compass_info"), AutoSatTreeAdapter.this.appContext.getStrings().getStringForCulture("close", AntennaRowHolder.this.session.getLocalizerInstance().getCulture()), AntennaRowHolder.this.activity, R.layout.alert_bottom_image, R.drawable.compass_info);
                }
            });
            this.skewInfoButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    HubUtils.showCustomDialog(AntennaRowHolder.this.session.getLocalizerInstance().getString("txt_skew_title"), AntennaRowHolder.this.session.getLocalizerInstance().getString("txt_antenna_skew_info"), AutoSatTreeAdapter.this.appContext.getStrings().getStringForCulture("close", AntennaRowHolder.this.session.getLocalizerInstance().getCulture()), AntennaRowHolder.this.activity, R.layout.alert_bottom_image);
                }
            });
        }

        /**
         * Button and status text are disabled, and the labels are reset to open and select.
         */
        private void bindButtons() {
            HubUtils.disableButton(AutoSatTreeAdapter.this.activity, this.upButton);
            HubUtils.disableButton(AutoSatTreeAdapter.this.activity, this.downButton);
            HubUtils.disableText(AutoSatTreeAdapter.this.activity, this.satelliteText);
            this.upButton.setText(this.session.getLocalizerInstance().getString("btn_antenna_bt_open"));
            this.downButton.setText(this.session.getLocalizerInstance().getString("btn_antenna_bt_select"));
            // The saved name is keyed by the last connected model, not by the live unit's
            // priority. A null name is shown as empty text.
            int model = AutoSatTreeAdapter.this.session.getDataStore().getLastModelConnected();
            String label = AutoSatTreeAdapter.this.session.getDataStore().getLastSatName(model);
            this.satelliteText.setText(label != null ? label : "");
        }

        private void applyAntennaState(AntStatus status) {
            this.antennaState = status;
            this.downButton.setText(this.session.getLocalizerInstance().getString("btn_antenna_bt_select"));
            // Idle states enable only the up button, labelled open. Parking, alarm and error
            // states disable both buttons, labelled close. Any other state enables both buttons,
            // labelled close.
            switch (this.antennaState) {
                case Ant_Init:
                case Ant_Unknown:
                case Ant_ParkedDown:
                case Ant_ParkedEngine:
                    HubUtils.enableButton(this.activity, this.upButton);
                    HubUtils.disableButton(this.activity, this.downButton);
                    this.upButton.setText(this.session.getLocalizerInstance().getString("btn_antenna_bt_open"));
                    break;
                case Ant_ParkingDown:
                case Ant_ParkingEngine:
                case Ant_Alarm:
                case Ant_Error:
                case Ant_ErrMotorAZ:
                case Ant_ErrMotorEL:
                    HubUtils.disableButton(this.activity, this.upButton);
                    HubUtils.disableButton(this.activity, this.downButton);
                    this.upButton.setText(this.session.getLocalizerInstance().getString("btn_antenna_bt_close"));
                    break;
                default:
                    HubUtils.enableButton(this.activity, this.upButton);
                    HubUtils.enableButton(this.activity, this.downButton);
                    this.upButton.setText(this.session.getLocalizerInstance().getString("btn_antenna_bt_close"));
            }

            AntennaController2 controller = this.session.getSatService();
            // This overrides the switch above: for every state except Unknown, Off and Error the
            // up button is enabled again and any pending 7-second reset is cancelled. For example,
            // ParkingDown disables up in the switch, then re-enables it here, while Error leaves
            // it disabled.
            if (this.antennaState != AntStatus.Ant_Unknown && this.antennaState != AntStatus.Ant_Off && this.antennaState != AntStatus.Ant_Error) {
                HubUtils.enableButton(this.activity, this.upButton);
                this.resetTimer.cancel();
            }

            // Stops any blink still running before a new one may start. It also clears the buffer
            // and sets the text to opaque black (ARGB 0xFF000000); the error states below use red,
            // -65536 or 0xFFFF0000.
            this.blinkTimer.cancel();
            this.statusBuffer = "";
            this.satelliteText.setTextColor(-16777216);
            String status_string = "";

            int modelConnected;
            try {
                modelConnected = AutoSatTreeAdapter.this.session.getConnectedPeripheral().getUnit().getPriority();
            } catch (Exception e) {
                modelConnected = AutoSatTreeAdapter.this.session.getDataStore().getLastModelConnected();
            }

            switch (this.antennaState) {
                case Ant_Init:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_init");
                    break;
                case Ant_Unknown:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_unknow");
                    break;
                case Ant_ParkedDown:
                case Ant_ParkedEngine:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_closed");
                    break;
                case Ant_ParkingDown:
                case Ant_ParkingEngine:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_parking");
                    this.startBlinking();
                    break;
                case Ant_Alarm:
                    // An error code from 0 to 9 selects a numbered key, for example 3 gives
                    // "txt_antenna_status_alarm_3". Any other code uses the generic alarm key.
                    if (controller.getErrorCode() >= 0 && controller.getErrorCode() <= 9) {
                        status_string = this.session.getLocalizerInstance().getString(String.format(Locale.ENGLISH, "txt_antenna_status_alarm_%d", new Object[]{controller.getErrorCode()}));
                    } else {
                        status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_alarm");
                    }

                    this.satelliteText.setTextColor(-65536);
                    this.startBlinking();
                    break;
                case Ant_Error:
                    // Ant_Error takes its numbered key from getPriority rather than getErrorCode,
                    // with the same 0 to 9 range check.
                    if (controller.getPriority() >= 0 && controller.getPriority() <= 9) {
                        status_string = this.session.getLocalizerInstance().getString(String.format(Locale.ENGLISH, "txt_antenna_status_error_%d", new Object[]{controller.getPriority()}));
                    } else {
                        status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_error");
                    }

                    this.satelliteText.setTextColor(-65536);
                    this.startBlinking();
                    break;
                case Ant_ErrMotorAZ:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_erraz");
                    this.satelliteText.setTextColor(-65536);
                    this.startBlinking();
                    break;
                case Ant_ErrMotorEL:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_errel");
                    this.satelliteText.setTextColor(-65536);
                    this.startBlinking();
                    break;
                // The four satellite states show the name plus the formatted label, with an OK or
                // NO suffix for found and not found. They also save the name and label under the
                // current model key, which is where later orbit lookups read from.
                case Ant_Selecting:
                    status_string = String.format("%s %s", controller.getName(), HubUtils.formatAngleWithSide(controller.getLabel()));
                    this.saveSatellite(modelConnected, controller.getName(), controller.getLabel());
                    break;
                case Ant_SatFound:
                    status_string = String.format("%s %s OK", controller.getName(), HubUtils.formatAngleWithSide(controller.getLabel()));
                    this.saveSatellite(modelConnected, controller.getName(), controller.getLabel());
                    break;
                case Ant_Searching:
                    status_string = String.format("%s %s", controller.getName(), HubUtils.formatAngleWithSide(controller.getLabel()));
                    this.startBlinking();
                    this.saveSatellite(modelConnected, controller.getName(), controller.getLabel());
                    break;
                case Ant_SatNotFound:
                    status_string = String.format("%s %s NO", controller.getName(), HubUtils.formatAngleWithSide(controller.getLabel()));
                    this.saveSatellite(modelConnected, controller.getName(), controller.getLabel());
                    break;
                case Ant_ManualAdjustment:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_manual");
                    break;
                case Ant_Off:
                    status_string = this.session.getLocalizerInstance().getString("txt_antenna_status_off");
            }

            this.satelliteText.setText(status_string);
            // Reads back the orbit just saved, if any. The offset is recomputed before the compass
            // is rotated, so the rotation uses the new satellite direction.
            String orbit = AutoSatTreeAdapter.this.session.getDataStore().getLastSatOrbit(modelConnected);
            if (orbit != null && orbit.length() > 0) {
                this.refreshOffsetState();
                this.updateOffset(orbit);
                this.updateCompassRotation();
                this.updateSkewDisplay(orbit);
            }

        }

        private void saveSatellite(int priority, String name, String label) {
            // Name and orbit are stored under the same priority key, so one call keeps them in
            // step.
            AbsLorlaTraController dataStore = this.session.getDataStore();
            dataStore.setLastSatName(priority, name);
            dataStore.setLastSatOrbit(priority, label);
        }

        private void updateOffset(String label) {
            // Without a location the offset stays 0. In skew mode 180 is subtracted, so a computed
            // 200 becomes 20.
            double offsetDegree = 0.0D;
            if (this.location != null) {
                offsetDegree = HubUtils.calcSatelliteLongitude(label, this.location.getLongitude(), this.location.getLatitude(), this.skewMode);
                if (this.skewMode) {
                    offsetDegree -= 180.0D;
                }
            }

            this.offsetDegree = offsetDegree;
        }

        private void showDegree(double degree) {
            // Locale.ENGLISH fixes the decimal point regardless of device locale, for example
            // 12.34 becomes "12.3".
            String str = String.format(Locale.ENGLISH, "%.1f", new Object[]{degree});
            this.voltText.setText(str);
        }

        private void setAzimuth(float azimuth) {
            this.azimuth = azimuth;
        }

        private void setLocation(Location location) {
            this.location = location;
        }

        private void setCompassMode(boolean skewMode) {
            // South gear pairs with target 180 and north gear with target 0. The offset is not
            // recalculated here; setSkewMode calls refreshOffsetState for that.
            this.skewMode = skewMode;
            if (skewMode) {
                this.compassGear.setImageResource(R.drawable.compass_gear_s);
                this.targetDegree = 180.0D;
            } else {
                this.compassGear.setImageResource(R.drawable.compass_gear_n);
                this.targetDegree = 0.0D;
            }

        }

        // Marks the heading as correct when it lies within 20 degrees of the satellite direction.
        private void updateCompassRotation() {
            if (this.compassReady) {
                // Example: azimuth 30 plus target 180 minus offset 20 gives 190. That is outside
                // both OK ranges and above 180, so the clockwise arrow shows. Only one wrap by 360
                // is applied in each direction.
                double rotationDegrees = (double) this.azimuth + this.targetDegree - this.offsetDegree;
                if (rotationDegrees > 360.0D) {
                    rotationDegrees -= 360.0D;
                } else if (rotationDegrees < 0.0D) {
                    rotationDegrees += 360.0D;
                }

                if (rotationDegrees > 0.0D && rotationDegrees < 20.0D || rotationDegrees > 340.0D && rotationDegrees < 360.0D) {
                    this.compassSat.setImageResource(R.drawable.compass_sat_ok);
                    this.compassTarget.setImageResource(R.drawable.compass_degree_ok);
                    this.rotAnticlockwise.setVisibility(4);
                    this.rotClockwise.setVisibility(4);
                } else {
                    this.compassSat.setImageResource(R.drawable.compass_sat_err);
                    this.compassTarget.setImageResource(R.drawable.compass_degree_err);
                    // Above 180 the clockwise arrow shows, otherwise the anticlockwise one.
                    if (rotationDegrees > 180.0D) {
                        this.rotAnticlockwise.setVisibility(4);
                        this.rotClockwise.setVisibility(0);
                    } else {
                        this.rotAnticlockwise.setVisibility(0);
                        this.rotClockwise.setVisibility(4);
                    }
                }

                // Images are turned by the negative angle, so they rotate against the heading.
                this.compassTarget.setRotation(-((float) rotationDegrees));
                // The gear ignores the satellite offset and shows only heading plus target,
                // wrapped once above 360.
                double gearRotation = (double) this.azimuth + this.targetDegree;
                if (gearRotation > 360.0D) {
                    gearRotation -= 360.0D;
                }

                this.compassGear.setRotation(-((float) gearRotation));
            }

        }

        /**
         * Runs only once views are bound. With no stored orbit the offset defaults to 0 in skew
         * mode and 180 in north mode, so the compass rotation becomes azimuth plus 180 either way.
         */
        private void refreshOffsetState() {
            if (this.compassReady) {
                int priority;
                try {
                    priority = AutoSatTreeAdapter.this.session.getConnectedPeripheral().getUnit().getPriority();
                } catch (Exception e) {
                    priority = AutoSatTreeAdapter.this.session.getDataStore().getLastModelConnected();
                }

                String orbit = this.session.getDataStore().getLastSatOrbit(priority);
                if (orbit != null && orbit.length() > 0) {
                    this.updateOffset(orbit);
                    this.updateSkewDisplay(orbit);
                } else {
                    this.offsetDegree = this.skewMode ? 0.0D : 180.0D;
                }
            }

        }

        /**
         * Without a location the init image shows and the text is cleared. Otherwise a skew above
         * 5 shows the clockwise image, below -5 the anticlockwise image, and anything from -5 to 5
         * the OK image. The text shows the magnitude rounded to whole degrees only above 5, so
         * -7.6 shows the anticlockwise image and "8°".
         */
        private void updateSkewDisplay(String orbit) {
            double skew = 0.0D;
            if (this.location == null) {
                this.skewImage.setImageResource(R.drawable.skew_init);
            } else {
                skew = HubUtils.calcInverseLatitudeArc(orbit, this.location.getLongitude(), this.location.getLatitude());
                if (skew > 0.0D) {
                    if (skew > 5.0D) {
                        this.skewImage.setImageResource(R.drawable.skew_clockwise);
                    } else {
                        this.skewImage.setImageResource(R.drawable.skew_ok);
                    }
                } else if (skew >= 0.0D || !(skew < -5.0D)) {
                    this.skewImage.setImageResource(R.drawable.skew_ok);
                } else {
                    this.skewImage.setImageResource(R.drawable.skew_anti_clockwise);
                }

                if (skew < 0.0D) {
                    skew = -1.0D * skew;
                }
            }

            String out = "";
            if (skew > 5.0D) {
                out = String.format("%.0f°", skew);
            }

            this.skewDegrees.setText(out);
        }

        // Makes the status text blink by swapping it with the buffered text.
        private void startBlinking() {
            // The first swap happens after 100 ms and then every 800 ms. Each swap is posted to
            // the UI thread because Timer tasks run on the timer's own thread.
            this.blinkTimer = new Timer();
            this.blinkTimer.schedule(new TimerTask() {
                public void run() {
                    AntennaRowHolder.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            String tmp = AntennaRowHolder.this.satelliteText.getText().toString();
                            AntennaRowHolder.this.satelliteText.setText(AntennaRowHolder.this.statusBuffer);
                            AntennaRowHolder.this.statusBuffer = tmp;
                        }
                    });
                }
            }, 100L, 800L);
        }

        // Re-enables the open button and clears the blinking status after seven seconds.
        private void startResetTimer() {
            // One-shot, 7000 ms after the open tap. applyAntennaState cancels it when a state
            // other than Unknown, Off or Error arrives first.
            this.resetTimer = new Timer();
            this.resetTimer.schedule(new TimerTask() {
                public void run() {
                    AntennaRowHolder.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            HubUtils.enableButton(AntennaRowHolder.this.activity, AntennaRowHolder.this.upButton);
                            AntennaRowHolder.this.blinkTimer.cancel();
                            AntennaRowHolder.this.statusBuffer = "";
                            AntennaRowHolder.this.satelliteText.setText("");
                        }
                    });
                }
            }, 7000L);
        }
    }
}
