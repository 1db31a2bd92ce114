/*
 * Backs an expandable list whose groups are ModeSelector entries. An AntennaPSat entry gets an
 * antenna control row, any other mode gets a banner row, and no group has children. One inner
 * AntennaRow holds the views of the row it bound last, plus the compass and skew state (location,
 * heading, north-up flag, target and gear angles). It turns AntennaDevice states into button
 * states, status text and BLE commands sent through the PSatCommandListener. The owning screen
 * pushes updates through the package-private refresh and set methods, which act only on views
 * AntennaRow has already bound. Blink and search-timeout timers run on background threads and post
 * their view changes to the UI thread.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.Screen;
import app.antenna.AntennaDevice;
import app.core.HubUtils;
import app.psat.PSatController;
import app.lorlatra.AbsLorlaTraController;
import app.lannevex.ModeSelector;
import messaging.MessageSenderImpl;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a single AntennaRow for its whole life, so the row's angles, location, heading and timers
 * survive each time the group view is inflated again.
 */
class PSatExpTreeListAdapter extends BaseExpandableListAdapter {

    private AppContext app;
    private PSatController portSat;

    private Activity activity;
    /**
     * Each element is cast to ModeSelector when a row is drawn or a child is asked for, so every
     * entry must be one.
     */
    private List groups;

    private AntennaRow antennaRow;

    PSatExpTreeListAdapter(Activity activity, List groups, PSatCommandListener listener) {

        this.activity = activity;
        // The provider's controller is cast to AppContext. The port-satellite controller taken
        // from it is then shared with AntennaRow below.
        this.app = (AppContext)AppContext.getControllerProvider().getController();
        this.portSat =  app.getPortSatController();

        this.groups = groups;
        // Created once, with no views yet. viewsReady stays false until the first bindViews call.
        antennaRow = new AntennaRow(portSat, listener, activity);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // childPosition is ignored. Any child of a group resolves to that group's device.
        ModeSelector select = (ModeSelector)getGroup(groupPosition);

        return select.getDevice();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        // The recycled view is returned untouched. getChildrenCount reports zero, so no child
        // content is built here.
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Zero for every group, so each group is a single row with nothing to expand.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Ids are plain positions. This matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        ModeSelector select = (ModeSelector)getGroup(groupPosition);
        View data;
        LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the AntennaPSat mode gets the control row. Every other mode falls to the banner
        // layout and leaves AntennaRow untouched.
        switch(select.getMode()) {
            case AntennaPSat:
                data = infalInflater.inflate(R.layout.list_tree_row_psat_active_child_antenna_bt, parent, false);
                // The row is inflated fresh every time. It is bound to AntennaRow only while the
                // controller reports not stopped. Otherwise it is returned as inflated, and
                // AntennaRow keeps the views it bound earlier.
                if (!portSat.isStopped()) {
                    // bindViews must come first, because bindViewTexts and every later call read
                    // the view fields it fills.
                    antennaRow.bindViews(data);
                    antennaRow.bindViewTexts();
                    // In manual mode the row shows the live device state. Otherwise it falls back
                    // to the disabled defaults from resetViews.
                    if (portSat.isManualMode())
                        antennaRow.updateStatus(portSat.getSatManager().getState());
                    else
                        antennaRow.resetViews();

                    // A catalog name equal to "BO" selects north-up (gear image compass_gear_s,
                    // gear angle 180); any other name selects the other gear. setNorthUp then
                    // recomputes the target angle and skew for the stored orbit.
                    setNorthUp(portSat.getSatManager().getCatalogName().equals("BO"));
                }
                break;
            default:
                data = infalInflater.inflate(R.layout.list_tree_row_psat_active_banner, parent, false);
                break;
        }

        return data;
    }

    @Override
    public boolean hasStableIds() {

        // False because ids are positions, which change whenever the groups list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return false;
    }

    /**
     * Works in two steps. First it rebuilds the rows on the UI thread, which reruns getGroupView.
     * Then, one second later on the main looper, it restores the skew image and both checkbox
     * states from the device.
     */
    void refreshAll() {
        activity.runOnUiThread(new Runnable(){
            public void run(){
                notifyDataSetChanged();
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs only while the PortSat screen is current and a row has been bound.
                // viewsReady is the inner class's private field, which the outer class can read
                // directly.
                if (app.getCurrentScreen() == Screen.PortSat && antennaRow.viewsReady) {
                    int currModel;

                    // If reading the current peripheral's unit priority throws for any reason, the
                    // model falls back to the last connected model stored in the preferences.
                    try {
                        currModel = portSat.readCurrentPeripheral().getUnit().getPriority();
                    } catch (Exception e) {
                        currModel = portSat.getPreferences().getLastModelConnected();
                    }

                    // The orbit stored for that model by saveSatellite. A null or empty value
                    // skips the skew refresh.
                    String name = portSat.getPreferences().getLastSatOrbit(currModel);
                    if (name != null && name.length() > 0) {

                        // updateSkew calls updateTargetAngle and updateSkewImage again itself, so
                        // the image is set twice with the same result.
                        antennaRow.updateSkewImage(name);

                        antennaRow.updateSkew();
                    }

                    AntennaDevice volatileData = portSat.getSatManager();

                    // Both setters also enable their checkbox and label, undoing the disabled
                    // state set by resetViews.
                    antennaRow.setQuickSearchChecked(volatileData.isAntennaReady());
                    antennaRow.setAlarmChecked(volatileData.isAutoMode());
                }
            }
        }, 1000);
    }

    /**
     * Any exception, including a NullPointerException from views not yet bound, is logged and
     * swallowed. The same holds for the refresh and set methods below.
     */
    void refreshAlarm() {

        try {
            AntennaDevice antennaDevice = portSat.getSatManager();
            antennaRow.setAlarmChecked(antennaDevice.isAutoMode());
        } catch (Exception e) {
            Log.e("PSatExpTreeListAdapter", e.getMessage(), e);
        }
    }

    void refreshQuickSearch() {

        try {
            AntennaDevice antennaDevice = portSat.getSatManager();
            antennaRow.setQuickSearchChecked(antennaDevice.isAntennaReady());
        } catch (Exception e) {
            Log.e("PSatExpTreeListAdapter", e.getMessage(), e);
        }
    }

    /**
     * Rebinds the titles and click listeners before applying the device's current state to the
     * buttons and status text.
     */
    void refreshStatus() {

        try {
            antennaRow.bindViewTexts();
            antennaRow.updateStatus(portSat.getSatManager().getState());
        } catch (Exception e) {
            Log.e("PSatExpTreeListAdapter", e.getMessage(), e);
        }
    }

    /**
     * The heading is stored first and the compass redrawn from it. redrawCompass does nothing
     * until views are bound.
     */
    void setHeading(float heading) {

        try {
            antennaRow.setHeading(heading);
            antennaRow.redrawCompass();
        } catch (Exception e) {
            Log.e("PSatExpTreeListAdapter", e.getMessage(), e);
        }
    }

    /**
     * Updates the target angle and skew image for the new location. The compass rings are only
     * redrawn on the next setHeading or updateStatus.
     */
    void setLocation(Location location) {

        try {
            antennaRow.setLocation(location);
            antennaRow.updateSkew();
        } catch (Exception e) {
            Log.e("PSatExpTreeListAdapter", e.getMessage(), e);
        }
    }

    /**
     * Not wrapped in try/catch: compassGear must already be bound. In this file it is called only
     * right after bindViews.
     */
    void setNorthUp(boolean up) {

        antennaRow.setNorthUp(up);
        antennaRow.updateSkew();
    }

    void resetRow() { antennaRow.resetViews(); }

    /**
     * Holds the most recently bound views of the antenna row, plus the state the compass and skew
     * drawings are computed from. Timer callbacks write these views from the UI thread.
     */
    private class AntennaRow {

        private PSatController portSat;

        private Activity activity;
        /**
         * A cancelled java.util.Timer cannot schedule again. startBlink and startSearchTimeout
         * therefore replace these with fresh instances each time.
         */
        private Timer blinkTimer;
        private Timer searchTimer;

        /**
         * The text the blink swaps in on each tick. Kept at "", it makes the status text flash on
         * and off.
         */
        private String lastText;
        /**
         * The state last passed to updateStatus. The open button's click listener reads it to
         * choose between open and close.
         */
        private AntennaDevice.AntennaState antennaState;

        private PSatCommandListener callback;

        private TextView satelliteText;
        private Button openButton;
        private Button selectButton;

        private TextView compassTitle;
        private ImageView compassGear;
        private ImageView compassTarget;
        private ImageView compassSat;
        private Button compassInfoButton;
        private ImageView rotClockwiseButton;
        private ImageView rotAnticlockwiseButton;

        private TextView skewTitle;
        private ImageView skewImage;
        private TextView skewDegrees;
        private Button skewInfoButton;

        private TextView quickSearchText;
        private CheckBox quickSearchCheck;

        private TextView alarmText;
        private CheckBox alarmCheck;

        private Location location;
        private float heading;
        private boolean northUp;
        /**
         * Compass angles in degrees. redrawCompass combines them with the heading as heading +
         * gearAngle - targetAngle.
         */
        private double targetAngle;
        private double gearAngle;
        private boolean viewsReady;

        private AntennaRow(PSatController portSat, PSatCommandListener callback, Activity activity) {

            this.portSat =  portSat;
            this.callback = callback;

            this.blinkTimer = new Timer();
            this.searchTimer = new Timer();
            this.activity = activity;
            this.location = null;
            this.heading = 0;
            this.northUp = true;
            this.targetAngle = 0.0;
            // 180 matches northUp being true, the same pair that setNorthUp(true) sets.
            this.gearAngle = 180.0;
            this.viewsReady = false;
        }

        /**
         * Points every field at the newly inflated row. Views bound from an earlier row are
         * dropped.
         */
        private void bindViews(View data) {

            openButton = data.findViewById(R.id.list_row_detail_bt_ant_button_up);
            selectButton = data.findViewById(R.id.list_row_detail_bt_ant_button_down);
            satelliteText = data.findViewById(R.id.list_row_detail_bt_ant_txt_satellite);

            compassTitle = data.findViewById(R.id.list_row_detail_bt_ant_compass_title);
            compassGear = data.findViewById(R.id.list_row_detail_bt_ant_compass_gear);
            compassSat = data.findViewById(R.id.list_row_detail_bt_ant_compass_sat);
            compassTarget = data.findViewById(R.id.list_row_detail_bt_ant_compass_target);
            compassInfoButton = data.findViewById(R.id.list_row_detail_bt_ant_compass_button_info);
            rotClockwiseButton = data.findViewById(R.id.list_row_detail_bt_ant_compass_rot_clockwise);
            rotAnticlockwiseButton = data.findViewById(R.id.list_row_detail_bt_ant_compass_rot_anticlockwise);

            skewTitle = data.findViewById(R.id.list_row_detail_bt_ant_skew_title);
            skewImage = data.findViewById(R.id.list_row_detail_bt_ant_skew);
            skewDegrees = data.findViewById(R.id.list_row_detail_bt_ant_skew_degrees);
            skewInfoButton = data.findViewById(R.id.list_row_detail_bt_ant_skew_button_info);
            // Starts blank. updateSkewImage writes a value only when the skew magnitude exceeds 5
            // degrees.
            skewDegrees.setText("");

            quickSearchText =  data.findViewById(R.id.list_row_detail_bt_ant_quick_txt);
            quickSearchCheck =  data.findViewById(R.id.list_row_detail_bt_ant_quick_chk);

            alarmText =  data.findViewById(R.id.list_row_detail_bt_ant_alarm_txt);
            alarmCheck =  data.findViewById(R.id.list_row_detail_bt_ant_alarm_chk);

            // Cleared so a blink started on this row alternates the status text with empty text.
            lastText = "";
            viewsReady = true;
        }

        /**
         * Runs on each bind and on refreshStatus. Each call sets the titles again and replaces the
         * listeners on the current views.
         */
        private void bindViewTexts() {

            compassTitle.setText(portSat.getLocalizer().getString("txt_compass_title"));
            skewTitle.setText(portSat.getLocalizer().getString("txt_skew_title"));

            quickSearchText.setText(portSat.getLocalizer().getString("txt_antenna_quicksearch_title"));
            alarmText.setText(portSat.getLocalizer().getString("txt_antenna_alarm_title"));

            HubUtils.tintTextBlack(activity, satelliteText);

            openButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (callback != null) {
                        // Initial, unknown and parked states send Antenna_Open; every other state
                        // sends Antenna_Close.
                        switch (antennaState) {
                            case Ant_Init:
                            case Ant_Unknown:
                            case Ant_ParkedDown:
                            case Ant_ParkedEngine:
                                // The button stays disabled, and the init text blinks, until
                                // updateStatus re-enables it or the 7-second search timeout fires.
                                HubUtils.disableButton(activity, openButton);
                                satelliteText.setText(portSat.getLocalizer().getString("txt_antenna_status_init"));
                                startBlink();
                                startSearchTimeout();
                                callback.handleCommand(new PSatCommandRequest(PSatCommandListener.AntennaCommand.Antenna_Open, MessageSenderImpl.Channel.BLE));
                                break;
                            default:
                                callback.handleCommand(new PSatCommandRequest(PSatCommandListener.AntennaCommand.Antenna_Close, MessageSenderImpl.Channel.BLE));
                                break;
                        }
                    }
                }
            });

            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (callback != null)
                        callback.handleCommand(new PSatCommandRequest(PSatCommandListener.AntennaCommand.Antenna_OpenSatList, MessageSenderImpl.Channel.BLE));
                }
            });

            quickSearchCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CheckBox check = (CheckBox)v;
                    PSatCommandRequest command;

                    // The checkbox already shows the tapped value. The new setting is sent,
                    // followed by the matching QuickSearch_Request command, both over BLE.
                    if (check.isChecked())
                        command = new PSatCommandRequest(PSatCommandListener.AntennaCommand.QuickSearch_On, MessageSenderImpl.Channel.BLE);
                    else
                        command = new PSatCommandRequest(PSatCommandListener.AntennaCommand.QuickSearch_Off, MessageSenderImpl.Channel.BLE);

                    callback.handleCommand(command);
                    callback.handleCommand(new PSatCommandRequest(PSatCommandListener.AntennaCommand.QuickSearch_Request, MessageSenderImpl.Channel.BLE));
                }
            });

            alarmCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CheckBox check = (CheckBox)v;
                    PSatCommandRequest command;

                    // Same pattern as quick search: Alarm_On or Alarm_Off, followed by
                    // Alarm_Request.
                    if (check.isChecked())
                        command = new PSatCommandRequest(PSatCommandListener.AntennaCommand.Alarm_On, MessageSenderImpl.Channel.BLE);
                    else
                        command = new PSatCommandRequest(PSatCommandListener.AntennaCommand.Alarm_Off, MessageSenderImpl.Channel.BLE);

                    callback.handleCommand(command);
                    callback.handleCommand(new PSatCommandRequest(PSatCommandListener.AntennaCommand.Alarm_Request, MessageSenderImpl.Channel.BLE));
                }
            });

            compassInfoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    String title = portSat.getLocalizer().getString("txt_compass_title");
                    String message = portSat.getLocalizer().getString("txt_antenna_compass_info");
                    // The close label comes from the app strings in the localizer's current
                    // culture, not from the localizer itself.
                    String button = app.getStrings().getStringForCulture("close", portSat.getLocalizer().getCulture());

                    // Only the compass dialog shows an image, compass_info. The skew dialog below
                    // uses the plain custom dialog with the same layout.
                    HubUtils.showCustomImageDialog(title, message, button, activity, R.layout.alert_bottom_image, R.drawable.compass_info);
                }
            });

            skewInfoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    String title = portSat.getLocalizer().getString("txt_skew_title");
                    String message = portSat.getLocalizer().getString("txt_antenna_skew_info");
                    String button = app.getStrings().getStringForCulture("close", portSat.getLocalizer().getCulture());

                    HubUtils.showCustomDialog(title, message, button, activity, R.layout.alert_bottom_image);
                }
            });
        }

        /**
         * Stores the name and orbit under the model number. The orbit passed in is the device's
         * satellite id string, which getLastSatOrbit later reads back for the skew and compass.
         */
        private void saveSatellite(int model, String name, String orbit) {

            AbsLorlaTraController preferences = portSat.getPreferences();

            preferences.setLastSatName(model, name);
            preferences.setLastSatOrbit(model, orbit);
        }

        /**
         * Enables the checkbox together with its label before setting the state.
         */
        private void setAlarmChecked(boolean checked) {

            HubUtils.enableCheckBox(activity, alarmCheck, alarmText);
            alarmCheck.setChecked(checked);
        }

        /**
         * Does nothing until views are bound. The model is resolved as in refreshAll: unit
         * priority first, then the last connected model.
         */
        private void updateSkew() {

            if (viewsReady) {
                int currModel;

                try {
                    currModel = portSat.readCurrentPeripheral().getUnit().getPriority();
                } catch (Exception e) {
                    currModel = portSat.getPreferences().getLastModelConnected();
                }

                String orbit = portSat.getPreferences().getLastSatOrbit(currModel);
                if (orbit != null && orbit.length() > 0) {
                    updateTargetAngle(orbit);
                    updateSkewImage(orbit);
                } else {
                    // With no stored orbit, the target angle is reset to 0 for north-up or 180
                    // otherwise, and the skew image is left as it was.
                    this.targetAngle = northUp ? 0.0 : 180.0;
                }
            }
        }

        private void updateTargetAngle(String target) {

            double degrees;

            if (location != null) {
                // North-up takes 180 off the computed value. For example, 200 becomes a target of
                // 20. Without a location the target is 0.
                degrees = HubUtils.calcSatelliteLongitude(target, location.getLongitude(), location.getLatitude(), northUp);
                if (northUp) degrees -= 180.0;
            } else {
                degrees = 0.0;
            }

            this.targetAngle = degrees;
        }

        private void updateSkewImage(String target) {

            if (location == null) {
                skewImage.setImageResource(R.drawable.skew_init);
            } else {

                // Positive angles above 5 show the clockwise image, negative angles below -5 the
                // anticlockwise image, and anything within ±5 shows skew_ok. For example, -7.4
                // selects skew_anti_clockwise.
                double angle = HubUtils.calcInverseLatitudeArc(target, location.getLongitude(), location.getLatitude());

                if (angle > 0.0)
                    if (angle > 5.0)
                        skewImage.setImageResource(R.drawable.skew_clockwise);
                    else
                        skewImage.setImageResource(R.drawable.skew_ok);
                else if (angle < 0.0)
                    if (angle < -5.0)
                        skewImage.setImageResource(R.drawable.skew_anti_clockwise);
                    else
                        skewImage.setImageResource(R.drawable.skew_ok);
                else
                    skewImage.setImageResource(R.drawable.skew_ok);

                // Only the magnitude is displayed; the image above already shows the direction.
                if (angle < 0)
                    angle = -1 * angle;

                if (angle > 5.0) {
                    // For example, -7.4 becomes 7.4 and is shown as "7°". At 5 or less, and when
                    // location is null, the text is cleared instead.
                    skewDegrees.setText(String.format("%.0f°", angle));
                    return;
                }
            }

            skewDegrees.setText("");
        }

        /**
         * The gear image and gearAngle always change together: north-up gives compass_gear_s and
         * 180, otherwise compass_gear_n and 0.
         */
        private void setNorthUp(boolean isNorth) {

            this.northUp = isNorth;
            if (isNorth) {
                compassGear.setImageResource(R.drawable.compass_gear_s);
                gearAngle = 180.0;
            } else {
                compassGear.setImageResource(R.drawable.compass_gear_n);
                gearAngle = 0.0;
            }
        }

        private void setHeading(float degrees) {

            this.heading = degrees;
        }

        private void setLocation(Location location) {

            this.location = location;
        }

        /**
         * Disables every control and clears both checkboxes. The satellite name comes from the
         * last connected model, not from the current peripheral, and a missing name shows as "".
         */
        private void resetViews() {

            HubUtils.disableButton(activity, openButton);
            HubUtils.disableButton(activity, selectButton);
            HubUtils.disableCheckBox(activity, alarmCheck, alarmText);
            HubUtils.disableCheckBox(activity, quickSearchCheck, quickSearchText);
            HubUtils.disableText(activity, satelliteText);

            openButton.setText(portSat.getLocalizer().getString("btn_antenna_bt_open"));
            selectButton.setText(portSat.getLocalizer().getString("btn_antenna_bt_select"));
            String name;
            int currModel = portSat.getPreferences().getLastModelConnected();
            name = portSat.getPreferences().getLastSatName(currModel);
            if (name == null)
                name = "";

            satelliteText.setText(name);

            quickSearchCheck.setChecked(false);
            alarmCheck.setChecked(false);
        }

        private void setQuickSearchChecked(boolean checked) {

            HubUtils.enableCheckBox(activity, quickSearchCheck, quickSearchText);
            quickSearchCheck.setChecked(checked);
        }

        /**
         * Sets the button states from the new state, then the status text and colour. It saves the
         * satellite for selecting and search states and finally refreshes the skew and compass
         * from the stored orbit.
         */
        private void updateStatus(AntennaDevice.AntennaState state) {

            antennaState = state;
            selectButton.setText(portSat.getLocalizer().getString("btn_antenna_bt_select"));

            // Initial, unknown and parked states allow only opening. Parking and fault states
            // disable both buttons. Every other state enables both, with the open button labelled
            // as close.
            switch (antennaState) {
                case Ant_Init:
                case Ant_Unknown:
                case Ant_ParkedDown:
                case Ant_ParkedEngine:
                    HubUtils.enableButton(activity, openButton);
                    HubUtils.disableButton(activity, selectButton);
                    openButton.setText(portSat.getLocalizer().getString("btn_antenna_bt_open"));
                    break;

                case Ant_ParkingDown:
                case Ant_ParkingEngine:
                case Ant_Alarm:
                case Ant_Error:
                case Ant_ErrMotorAZ:
                case Ant_ErrMotorEL:
                    HubUtils.disableButton(activity, openButton);
                    HubUtils.disableButton(activity, selectButton);
                    openButton.setText(portSat.getLocalizer().getString("btn_antenna_bt_close"));
                    break;

                default:
                    HubUtils.enableButton(activity, openButton);
                    HubUtils.enableButton(activity, selectButton);
                    openButton.setText(portSat.getLocalizer().getString("btn_antenna_bt_close"));
                    break;
            }

            AntennaDevice volatileData = portSat.getSatManager();

            // This runs after the switch. It re-enables the open button for the parking, alarm and
            // motor-error states too, so only Unknown, Off and Error keep the switch's choice. The
            // same states also cancel the pending search timeout.
            if (antennaState != AntennaDevice.AntennaState.Ant_Unknown &&
                    antennaState != AntennaDevice.AntennaState.Ant_Off &&
                    antennaState != AntennaDevice.AntennaState.Ant_Error)
            {
                HubUtils.enableButton(activity, openButton);
                searchTimer.cancel();
            }

            // Any blink from the previous state is stopped, and the colour and swap text are
            // reset. Fault states below set red and may start a new blink.
            blinkTimer.cancel();
            String text = "";
            lastText = "";
            satelliteText.setTextColor(Color.BLACK);

            int currModel;

            // The same model lookup as updateSkew. saveSatellite and the orbit read below both use
            // this value.
            try {
                currModel = portSat.readCurrentPeripheral().getUnit().getPriority();
            } catch (Exception e) {
                currModel = portSat.getPreferences().getLastModelConnected();
            }

            switch (antennaState) {
                case Ant_Unknown:
                    text = portSat.getLocalizer().getString("txt_antenna_status_unknow");
                    break;

                case Ant_Init:
                    text = portSat.getLocalizer().getString("txt_antenna_status_init");
                    break;

                case Ant_ParkingDown:
                case Ant_ParkingEngine:
                    text = portSat.getLocalizer().getString("txt_antenna_status_parking");
                    startBlink();
                    break;

                case Ant_ParkedDown:
                case Ant_ParkedEngine:
                    text = portSat.getLocalizer().getString("txt_antenna_status_closed");
                    break;

                case Ant_Alarm:
                    int alarmCode = volatileData.getAlarmCode();
                    // Codes 0 to 9 pick a specific key, e.g. 3 gives "txt_antenna_status_alarm_3".
                    // Any other code, such as 12 or -1, uses the generic alarm text.
                    // Locale.ENGLISH keeps the digits in the key ASCII.
                    if (alarmCode < 0 || alarmCode > 9)
                        text = portSat.getLocalizer().getString("txt_antenna_status_alarm");
                    else
                        text = portSat.getLocalizer().getString(String.format(Locale.ENGLISH, "txt_antenna_status_alarm_%d", alarmCode));

                    satelliteText.setTextColor(Color.RED);
                    startBlink();
                    break;

                case Ant_Error:
                    int errorCode = volatileData.getErrorCode();
                    // Same mapping as the alarm code, using the txt_antenna_status_error keys.
                    if (errorCode < 0 || errorCode > 9)
                        text = portSat.getLocalizer().getString("txt_antenna_status_error");
                    else
                        text = portSat.getLocalizer().getString(String.format(Locale.ENGLISH, "txt_antenna_status_error_%d", errorCode));

                    satelliteText.setTextColor(Color.RED);
                    startBlink();
                    break;

                case Ant_ErrMotorAZ:
                    text = portSat.getLocalizer().getString("txt_antenna_status_erraz");
                    satelliteText.setTextColor(Color.RED);
                    startBlink();
                    break;

                case Ant_ErrMotorEL:
                    text = portSat.getLocalizer().getString("txt_antenna_status_errel");
                    satelliteText.setTextColor(Color.RED);
                    startBlink();
                    break;

                case Ant_Selecting:
                    // The text is the device's satellite name followed by the satellite id
                    // formatted as an angle. The found and not-found states below append "OK" or
                    // "NO".
                    text = String.format("%s %s", volatileData.getName(), HubUtils.formatAngleWithSide(volatileData.getSatelliteId()));
                    saveSatellite(currModel, volatileData.getName(), volatileData.getSatelliteId());
                    break;

                case Ant_Searching:
                    text = String.format("%s %s", volatileData.getName(), HubUtils.formatAngleWithSide(volatileData.getSatelliteId()));
                    startBlink();
                    saveSatellite(currModel, volatileData.getName(), volatileData.getSatelliteId());
                    break;

                case Ant_SatFound:
                    text = String.format("%s %s OK", volatileData.getName(), HubUtils.formatAngleWithSide(volatileData.getSatelliteId()));
                    saveSatellite(currModel, volatileData.getName(), volatileData.getSatelliteId());
                    break;

                case Ant_SatNotFound:
                    text = String.format("%s %s NO", volatileData.getName(), HubUtils.formatAngleWithSide(volatileData.getSatelliteId()));
                    saveSatellite(currModel, volatileData.getName(), volatileData.getSatelliteId());
                    break;

                case Ant_ManualAdjustment:
                    text = portSat.getLocalizer().getString("txt_antenna_status_manual");
                    break;

                case Ant_Off:
                    text = portSat.getLocalizer().getString("txt_antenna_status_off");
                    break;
            }
            // States not listed in the switch leave the text empty.
            satelliteText.setText(text);

            // The orbit saved above for satellite states, or an earlier one, drives the target
            // angle, compass rings and skew image. Without an orbit, none of them change here.
            String name = portSat.getPreferences().getLastSatOrbit(currModel);
            if (name != null && name.length() > 0) {
                updateSkew();
                updateTargetAngle(name);
                redrawCompass();
                updateSkewImage(name);
            }
        }

        /**
         * Starts 100 ms after the call and then swaps the text every 800 ms until blinkTimer is
         * cancelled.
         */
        private void startBlink() {

            blinkTimer = new Timer();
            blinkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, so the view change is
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Swap the shown text with the stored one to make it blink
                            String temp = satelliteText.getText().toString();
                            satelliteText.setText(lastText);
                            lastText = temp;
                        }
                    });
                }
            }, 100, 800);
        }

        /**
         * Fires once after 7000 ms. It re-enables the open button, stops the blink and clears the
         * status text, unless updateStatus has cancelled it first.
         */
        private void startSearchTimeout() {

            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HubUtils.enableButton(activity, openButton);
                            blinkTimer.cancel();
                            lastText = "";
                            satelliteText.setText("");
                        }
                    });
                }
            }, 7000);
        }

        /**
         * Does nothing until views are bound. It rotates the target and gear images and picks the
         * ok or error images and rotation hints from the relative angle.
         */
        private void redrawCompass() {

            if (viewsReady) {
                double rings;
                // Example: heading 350, gear 180 and target 10 give 520, which wraps to 160.
                rings = this.heading + this.gearAngle - this.targetAngle;

                // One turn is added or removed, so a result of exactly 360 stays 360. The range
                // test below accepts it.
                if (rings > 360)
                    rings = rings - 360;
                else if (rings < 0)
                    rings = rings + 360;

                // Within 20 degrees of north counts as aligned: below 20, or above 340 up to 360.
                // Both rotation hints are then hidden.
                if ((rings >= 0 && rings < 20) || (rings > 340 && rings <= 360)) {
                    compassSat.setImageResource(R.drawable.compass_sat_ok);
                    compassTarget.setImageResource(R.drawable.compass_degree_ok);
                    rotAnticlockwiseButton.setVisibility(View.INVISIBLE);
                    rotClockwiseButton.setVisibility(View.INVISIBLE);
                } else {
                    compassSat.setImageResource(R.drawable.compass_sat_err);
                    compassTarget.setImageResource(R.drawable.compass_degree_err);
                    // Above 180 shows the clockwise hint, otherwise the anticlockwise one. In the
                    // 160 example the anticlockwise hint appears.
                    if (rings > 180) {
                        rotAnticlockwiseButton.setVisibility(View.INVISIBLE);
                        rotClockwiseButton.setVisibility(View.VISIBLE);
                    } else {
                        rotAnticlockwiseButton.setVisibility(View.VISIBLE);
                        rotClockwiseButton.setVisibility(View.INVISIBLE);
                    }
                }

                // Rotated against the relative angle, so the 160 example turns the target image by
                // -160 degrees.
                compassTarget.setRotation((float) (-1 * rings));

                // The gear ring follows the heading only
                rings = this.heading + this.gearAngle;
                // Only the upper wrap is applied. For example, heading 200 with north-up gives
                // 380, which becomes 20 and a rotation of -20.
                if (rings > 360)
                    rings = rings - 360;

                compassGear.setRotation((float) (-1 * rings));
            }
        }
    }
}
