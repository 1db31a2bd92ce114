/*
 * Backs an expandable list whose groups are ModeSelector entries. Every group reports zero
 * children, so only group rows appear. A Solar-mode group inflates the detail layout. While the
 * controller is not closed, that group binds one shared SolarDetailHolder to the row and fills it
 * from the controller's ChargeController: day/night and load icons, two animations, and formatted
 * panel, battery and load readings. Other modes show a banner layout. refreshOnUiThread lets
 * callers on any thread request a redraw.
 */
package com.cylavik.app.telecohub.view.solar;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.readyevents.SolarController;
import app.lannevex.ModeSelector;
import solar.device.ChargeController;

import java.util.List;
import java.util.Locale;

public class SolarExpandableAdapter extends BaseExpandableListAdapter {
    
    /**
     * Serves both as the source of the layout inflater and as the target for posting work to the
     * UI thread.
     */
    private Activity activity;

    private AppContext application;

    private SolarController deviceManager;
    
    private List groups;
    
    /**
     * All Solar rows share this one holder. Each findViews call rebinds it, so later updates go to
     * the most recently inflated Solar row.
     */
    private SolarDetailHolder detailHolder;
    
    SolarExpandableAdapter(Activity activity, List groups) {
        this.activity = activity;
        application = (AppContext) AppContext.getControllerProvider().getController();
        deviceManager = application.getSolarController();
        this.groups = groups;
        detailHolder = new SolarDetailHolder();
    }
    
    /**
     * Reads the current ChargeController on each call. findViews must have run first, otherwise
     * the holder's view fields are still null.
     */
    private void updateDetail() {
        detailHolder.updateValues(deviceManager.getProtocol());
    }
    
    /**
     * notifyDataSetChanged has to run on the UI thread. Posting it here lets callbacks from other
     * threads trigger a redraw.
     */
    void refreshOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's device whatever childPosition is. Because getChildrenCount returns
        // 0, the list never asks for it.
        return ((ModeSelector) getGroup(groupPosition)).getDevice();
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild,
                             View view, ViewGroup viewGroup) {
        // Returns the passed view unchanged, which may be null. Child rows are never requested
        // because every group has zero children.
        return view;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns zero for every group, so expanding a group shows nothing beneath it.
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
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view,
                             ViewGroup viewGroup) {
        // The recycled view parameter is ignored, and a new row is inflated on every call.
        View row;
        
        ModeSelector mode = (ModeSelector) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        
        switch (mode.getMode()) {
            case Solar:
                row = inflater.inflate(R.layout.list_tree_row_solar_child_bt, viewGroup, false);
                
                // Views are bound and filled only while the module is open. Once isClosed()
                // is true, a newly inflated Solar row keeps its layout defaults.
                if (!deviceManager.isClosed()) {
                    // Rebinding moves the shared holder to this new row. Earlier Solar rows keep
                    // their last values but stop receiving updates.
                    detailHolder.findViews(row);
                    // Activity.runOnUiThread runs the update immediately when the caller is
                    // already on the UI thread, as adapter callbacks normally are. Otherwise it
                    // queues the update.
                    activity.runOnUiThread(() -> updateDetail());
                }
                
                break;
                
            default:
                row = inflater.inflate(R.layout.list_tree_row_solar_banner, viewGroup, false);
                break;
        }
        
        return row;
    }
    
    @Override
    public boolean hasStableIds() {
        // IDs are plain positions, so they change whenever the group list changes.
        return false;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    
    /**
     * Caches the views of one Solar detail row. findViews binds them and updateValues writes the
     * readings into them.
     */
    private class SolarDetailHolder {
        
        private ImageView pvIcon;
        
        private ImageView loadIcon;
        
        private ImageView pvBattAnim;
        
        private AnimationDrawable pvBattAnimation;
        
        private ImageView battLoadAnim;
        
        private AnimationDrawable battLoadAnimation;
        
        private TextView pvVoltText;

        private TextView pvCurrentText;
    
        private TextView pvPowerText;

        private TextView pvDailyKwhText;

        private TextView pvTotalKwhText;

        private TextView battVoltText;

        private TextView battCurrentText;

        private TextView battTempText;

        private TextView battTypeText;

        private TextView loadVoltText;

        private TextView loadCurrentText;

        private TextView loadPowerText;
    
        private void findViews(View target) {
            pvIcon = target.findViewById(R.id.list_row_detail_bt_solar_overview_pv);
            loadIcon = target.findViewById(R.id.list_row_detail_bt_solar_overview_load);
            pvBattAnim = target.findViewById(R.id.list_row_detail_bt_solar_overview_pv_batt_anim);
            // The background is set before it is read back. The cast needs these drawables to be
            // animation lists, and each call creates fresh animation objects for the new row.
            pvBattAnim.setBackgroundResource(R.drawable.solar_battery_charging);
            pvBattAnimation = (AnimationDrawable) pvBattAnim.getBackground();
            battLoadAnim = target.findViewById(R.id.list_row_detail_bt_solar_overview_batt_load_anim);
            battLoadAnim.setBackgroundResource(R.drawable.solar_battery_discharging);
            battLoadAnimation = (AnimationDrawable) battLoadAnim.getBackground();
            pvVoltText = target.findViewById(R.id.list_row_detail_bt_solar_pv_v);
            pvCurrentText = target.findViewById(R.id.list_row_detail_bt_solar_pv_a);
            pvPowerText = target.findViewById(R.id.list_row_detail_bt_solar_pv_w);
            pvDailyKwhText = target.findViewById(R.id.list_row_detail_bt_solar_pv_kwhday);
            pvTotalKwhText = target.findViewById(R.id.list_row_detail_bt_solar_pv_kwhtot);
            battVoltText = target.findViewById(R.id.list_row_detail_bt_solar_batt_v);
            battCurrentText = target.findViewById(R.id.list_row_detail_bt_solar_batt_a);
            battTempText = target.findViewById(R.id.list_row_detail_bt_solar_batt_c);
            battTypeText = target.findViewById(R.id.list_row_detail_bt_solar_batt_type);
            loadVoltText = target.findViewById(R.id.list_row_detail_bt_solar_load_v);
            loadCurrentText = target.findViewById(R.id.list_row_detail_bt_solar_load_a);
            loadPowerText = target.findViewById(R.id.list_row_detail_bt_solar_load_w);
        }
    
        /**
         * The data must be non-null and must have non-null panel, battery and load parts.
         */
        private void updateValues(ChargeController data) {
            if (data.isOn()) {
                pvIcon.setImageResource(R.drawable.solar_day);
            } else {
                pvIcon.setImageResource(R.drawable.solar_night);
            }
            if (data.isLoadOn()) {
                loadIcon.setImageResource(R.drawable.solar_load_on);
            } else {
                loadIcon.setImageResource(R.drawable.solar_load_off);
            }
        
            // The animations change only while data is enabled. When data is disabled, each
            // animation stays as it was, running or stopped. For example, with data enabled, panel
            // active and load off, the charging animation starts if it is idle and the discharging
            // animation stops.
            if (data.getEnabled()) {
                if (data.isPanelActive()) {
                    // The isRunning check stops a running animation from being restarted from its
                    // first frame on every update.
                    if (!pvBattAnimation.isRunning()) {
                        pvBattAnimation.start();
                    }
                } else {
                    pvBattAnimation.stop();
                }
                if (data.isLoadOn()) {
                    if (!battLoadAnimation.isRunning()) {
                        battLoadAnimation.start();
                    }
                } else {
                    battLoadAnimation.stop();
                }
            }
        
            // Locale.US forces a dot as the decimal separator and "%.1f" rounds to one place, so
            // 12.345 prints as "12.3 V" whatever the device language is.
            pvVoltText.setText(String.format(Locale.US, "%.1f V", data.getPanel().getVoltage()));
            pvCurrentText.setText(String.format(Locale.US, "%.1f A", data.getPanel().getCurrent()));
            pvPowerText.setText(String.format(Locale.US, "%.1f W", data.getPanel().getYield()));
            // The day's yield is register 0x3052, which PanelData keeps as its temperature.
            pvDailyKwhText.setText(
                    String.format(Locale.US, "%.1f KWH day", data.getPanel().getTemperature()));
            // "%.0f" rounds to a whole number, so 152.6 prints as "153 KWH tot".
            pvTotalKwhText.setText(
                    String.format(Locale.US, "%.0f KWH tot", data.getPanel().getTotalEnergy()));
        
            battVoltText.setText(String.format(Locale.US, "%.1f V", data.getBattery().getVoltage()));
            battCurrentText.setText(
                    String.format(Locale.US, "%.1f A", data.getBattery().getCurrent()));
            // The battery temperature is register 0x3046, which BatteryData keeps as its power.
            battTempText.setText(
                    String.format(Locale.US, "%.1f °C", data.getBattery().getPower()));
            // The chemistry is printed through %s with no locale, so a null value shows as "null".
            battTypeText.setText(String.format("%s", data.getBattery().getChemistry()));
        
        
            // The load row uses getPower for watts, whereas the panel row takes its watts from
            // getYield.
            loadVoltText.setText(String.format(Locale.US, "%.1f V", data.getLoad().getVoltage()));
            loadCurrentText.setText(String.format(Locale.US, "%.1f A", data.getLoad().getCurrent()));
            loadPowerText.setText(String.format(Locale.US, "%.1f W", data.getLoad().getPower()));
        }
    }
}
