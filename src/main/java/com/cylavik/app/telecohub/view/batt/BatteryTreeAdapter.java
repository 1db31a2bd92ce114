/*
 * Adapts a list of mode groups for an ExpandableListView, drawing every group as a full row and
 * reporting no children, so the rows act as flat entries. Battery-mode rows are filled with live
 * telemetry from the app-wide BatteryController. That filling goes through one shared detail
 * holder that is rebound on each call. Any other mode gets a plain banner layout. Background
 * callers use refreshOnUiThread to have rows rebuilt with fresh data.
 */
package com.cylavik.app.telecohub.view.batt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import battery.BatteryController;
import app.lannevex.ModeSelector;
import device.data.TelemetrySource;

import java.util.List;
import java.util.Locale;

public class BatteryTreeAdapter extends BaseExpandableListAdapter{

	/**
	 * One holder serves every battery row; each getGroupView call rebinds it to the newest
	 * inflated view, so it only ever points at the last battery row built.
	 */
	private BatteryDetailHolder detailHolder;
	private AppContext app;
	private Activity activity;
	/**
	 * Raw list whose elements are cast to ModeSelector in getChild and getGroupView; any other
	 * element type throws ClassCastException there.
	 */
	private List groups;
	private BatteryController hubSession; 


	/**
	 * The controller comes from the global provider at construction, and the holder is given that
	 * same controller instance.
	 */
	BatteryTreeAdapter(Activity activity, List groups) {
		this.activity = activity;
		this.app = (AppContext)AppContext.getControllerProvider().getController();
		this.hubSession = app.getBatteryController();
		this.groups = groups;
		this.detailHolder = new BatteryDetailHolder(this.hubSession);
	}

	/**
	 * notifyDataSetChanged must run on the UI thread, so posting through the activity lets
	 * telemetry callbacks on other threads request a redraw.
	 */
	void refreshOnUiThread(){

		BatteryTreeAdapter.this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				BatteryTreeAdapter.this.notifyDataSetChanged();			
			}
		});
	}
	
	/**
	 * Returns the group's device whatever childPosition is.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ModeSelector)this.getGroup(groupPosition)).getDevice();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		return convertView;
	}

	/**
	 * Zero children for every group, so expanding a group adds no rows.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {

		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	/**
	 * Ids are plain positions and hasStableIds is false, so an id names a row slot, not a
	 * particular group.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// CURRENT GROUP
		ModeSelector modeSelector = (ModeSelector)this.getGroup(groupPosition);
		View view = null;
		// convertView is ignored and a new row is inflated on every call, so a banner view is
		// never reused as a battery row or the other way round.
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (modeSelector.getMode()){

		case Battery:{
			view = inflater.inflate(R.layout.list_tree_row_batt_child_battery_bt, parent, false);			
			// With a closed controller the battery layout is returned with its layout defaults,
			// unbound.
			if(!this.hubSession.isClosed()){
				BatteryDetailHolder.bindViews(this.detailHolder, view);
				BatteryDetailHolder.bindData(this.detailHolder, this.hubSession.getTransport());
			}
			break;
		}
		default: {			
			view = inflater.inflate(R.layout.list_tree_row_batt_banner, parent, false);
			break;
		}
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private class BatteryDetailHolder {

		private SocGaugeView socGauge;
		private CurrentGaugeView ampGauge;
		private ImageView statusIcon;
		private TextView voltValue;
		private TextView wattValue;
		private TextView ampValue;
		private TextView socValue;
		private TextView ampLabel;
		private TextView socLabel;
		private BatteryController session;
		
		private BatteryDetailHolder(BatteryController session){
			this.session = session;
		}

		/**
		 * Static forwarders; bindViews must run before bindData, or render dereferences null view
		 * fields.
		 */
		static void  bindViews(BatteryDetailHolder holder, View view){
			holder.findViews(view);
		}

		static void  bindData(BatteryDetailHolder holder, TelemetrySource data){
			holder.render(data);
		}


		/**
		 * A missing id in the battery layout leaves a null field, which render then dereferences.
		 */
		private void findViews(View view){

			this.socGauge = (SocGaugeView) view.findViewById(R.id.list_row_detail_bt_batt_soc_gauge_view);
			this.socValue = (TextView) view.findViewById(R.id.list_row_detail_bt_batt_soc_gauge_value);
			this.socLabel = (TextView) view.findViewById(R.id.list_row_detail_bt_batt_soc_lable);
			
			this.ampGauge = (CurrentGaugeView) view.findViewById(R.id.list_row_detail_bt_batt_amp_gauge_view);
			this.ampValue = (TextView) view.findViewById(R.id.list_row_detail_bt_batt_amp_gauge_value);
			this.ampLabel = (TextView) view.findViewById(R.id.list_row_detail_bt_batt_amp_lable);
			
			this.statusIcon = (ImageView) view.findViewById(R.id.list_row_detail_bt_batt_status_img);
			this.voltValue = (TextView) view.findViewById(R.id.list_row_detail_bt_batt_volt_value);
			this.wattValue = (TextView) view.findViewById(R.id.list_row_detail_bt_batt_watt_value);        	
		}

		private void render(TelemetrySource data){

			int currentSoC;
			this.socLabel.setText(this.session.getLocalizer().getString("txt_batt_soc"));
			
			// State of charge is clamped to 0..100 before display, e.g. 130 becomes 100 and -5
			// becomes 0; the text and the gauge both use the clamped value.
			currentSoC = data.getState();
					
			if(currentSoC < 0){
				currentSoC = 0;
			}
			else if(currentSoC > 100){
				currentSoC = 100;
			}

			// The doubled percent sign prints a literal one, so 87 shows as "87 %".
			this.socValue.setText(String.format("%s %%", currentSoC));			
			this.socGauge.setCurrentSoC(currentSoC);
			this.socGauge.invalidate();
			float amp = 0;        
			// Zero current shows a "..." placeholder and an empty, non-charging gauge, but the
			// gauge maximum is still taken from capacity.
			if(data.getCurrent() == 0){

				this.ampLabel.setText("...");
				this.ampValue.setText("0.0 A");
				this.ampGauge.setCurrentAmpere(0);
				this.ampGauge.setCharging(false);
				this.ampGauge.setMaxAmpere((float) data.getCapacity());
				
			}
			else{

				// Capacity is the gauge maximum and the current is clamped to 0..max, e.g. current
				// 12.4 with capacity 10 draws the gauge at 10.
				amp = (float) data.getCurrent();
				float max = (float) data.getCapacity();

				if(amp < 0)	{
					amp = 0;
				}
				else {
					if(amp > max){
						amp = max;
					}
				}

				this.ampGauge.setCurrentAmpere(amp);
				this.ampGauge.setCharging(data.isCharging());
				this.ampGauge.setMaxAmpere(max);

				if(data.isCharging()){
					this.ampLabel.setText(this.session.getLocalizer().getString("txt_batt_soa_charging"));
					// The charging text shows the clamped value, so the example above reads "10.0
					// A"; Locale.ENGLISH keeps a dot as decimal separator on any device locale.
					this.ampValue.setText(String.format(Locale.ENGLISH, "%.1f A", amp));
				}
				else{
					this.ampLabel.setText(this.session.getLocalizer().getString("txt_batt_soa_discharging"));
					// The discharging text formats the raw current, not the clamped one, with a
					// leading minus sign.
					this.ampValue.setText(String.format(Locale.ENGLISH, "-%.1f A", data.getCurrent()));				
				}
			}
			
			this.ampGauge.invalidate();
			this.voltValue.setText(String.format(Locale.ENGLISH, "%.1f V", data.getVoltage()));
			// %.0f rounds power to whole watts, e.g. 152.6 shows "153 W".
			this.wattValue.setText(String.format(Locale.ENGLISH,"%.0f W", data.getPower()));
			
			// The icon only appears while the controller reports suspended and the data has a
			// critical fault, which wins over a warning, or a warning; the early returns keep it
			// visible, and every other case falls through to hiding it.
			if(BatteryTreeAdapter.getHubSession(BatteryTreeAdapter.this).isSuspended()){

				this.statusIcon.setVisibility(View.VISIBLE);				
				if(data.hasCriticalFault()){
					this.statusIcon.setImageResource(R.drawable.batt_error);
					return;
				}
				else if(data.hasWarning()){
					this.statusIcon.setImageResource(R.drawable.batt_warning);
					return;
				}
			}
			// no fault or warning to show
			this.statusIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Lets the inner holder reach the outer adapter's controller.
	 */
	static BatteryController getHubSession(BatteryTreeAdapter adapter) {
		return adapter.hubSession;
	}
	
}
