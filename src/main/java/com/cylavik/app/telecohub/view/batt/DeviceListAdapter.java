/*
 * Fills list rows from a list of LocalizedLabel devices, caching each row's two text views in a
 * holder stored as the view tag so recycled rows skip the id lookups. At most one row, chosen
 * through setSelectedPosition, shows a localized "connected" text. Callers change the selection,
 * then call refresh to redraw the rows.
 */
package com.cylavik.app.telecohub.view.batt;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import battery.BatteryController;
import app.lannevex.LocalizedLabel;

import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
class DeviceListAdapter extends ArrayAdapter{
	
	// -1 means no selection; any other value makes only that row show the connected text.
	private int selectedPosition;
	private Context context;
	private int layoutResId;
	private List devices;
	
	DeviceListAdapter(Context context, int layoutResId, List devices) {
		
		super(context, layoutResId, devices);
		
		this.context = context;
		this.layoutResId = layoutResId;
		this.devices = devices;
		this.selectedPosition = -1;
	}

	void refresh(){		
		this.notifyDataSetChanged();
	}
	
	void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DeviceCellHolder deviceCell = null;
		
		if(convertView == null){
			
			// The context must be an Activity, since the inflater comes from it; any other Context
			// fails this cast.
			convertView = ((Activity)this.context).getLayoutInflater().inflate(this.layoutResId, parent, false);
			deviceCell = new DeviceCellHolder();
			deviceCell.nameText = (TextView) convertView.findViewById(R.id.device_cell_txt);
			deviceCell.connectedText = (TextView) convertView.findViewById(R.id.device_cell_connected_txt);
			convertView.setTag(deviceCell);
		}
		else{
			deviceCell = (DeviceCellHolder) convertView.getTag();
		}
		
		// Visibility is set on every path so a recycled row never keeps the connected text of the
		// row it showed before.
		if(this.selectedPosition != -1){
			if(position == this.selectedPosition){
				deviceCell.connectedText.setVisibility(View.VISIBLE);
			}
			else{
				deviceCell.connectedText.setVisibility(View.INVISIBLE);
			}
		}
		else{
			deviceCell.connectedText.setVisibility(View.INVISIBLE);
		}
		
		// With an empty list, the row's text is left untouched.
		if(this.devices.size() > 0){
			
			LocalizedLabel currentDeviceLabel = (LocalizedLabel)this.devices.get(position);
			
			AppContext app = (AppContext)AppContext.getControllerProvider().getController();
			BatteryController hubSession = app.getBatteryController();
			
			deviceCell.nameText.setText(currentDeviceLabel.getLocalizedName());
			// The connected text is looked up in the battery controller's current culture each
			// time a row binds, so a culture change shows after refresh.
			deviceCell.connectedText.setText(app.getStrings().getStringForCulture("connected", hubSession.getLocalizer().getCulture()));
		}
		
		return convertView;
	}
	
	static class DeviceCellHolder {
		TextView nameText;
		TextView connectedText;
	}
}
