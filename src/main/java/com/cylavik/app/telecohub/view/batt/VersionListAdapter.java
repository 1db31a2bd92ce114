/*
 * Fills list rows from a list of VersionItem entries, caching the title and subtitle views in a
 * holder kept in the view tag. Available items show their own subtitle in black. For unavailable
 * items the subtitle is swapped for a localized warning from the battery controller, and both
 * texts are drawn in the disabled color.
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
import app.core.HubUtils;
import app.VersionItem;

import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
class VersionListAdapter extends ArrayAdapter{

	private Context context;
	private int layoutResId;
	// Same list handed to the ArrayAdapter superclass; getView indexes it directly and casts each
	// element to VersionItem.
	private List versions;

	VersionListAdapter(Context context, int layoutResId, List versions) {

		super(context, layoutResId, versions);

		this.context = context;
		this.layoutResId = layoutResId;
		this.versions = versions;
	}

	void refresh(){		
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VersionCellHolder versionCell = null;
		if(convertView == null){

			// Inflation needs an Activity; a non-Activity context throws ClassCastException here.
			convertView = ((Activity)this.context).getLayoutInflater().inflate(this.layoutResId, parent, false);
			versionCell = new VersionCellHolder();
			versionCell.titleText = (TextView) convertView.findViewById(R.id.vers_cell_txt);
			versionCell.subtitleText = (TextView) convertView.findViewById(R.id.vers_cell_subtxt);
			convertView.setTag(versionCell);
		}
		else{
			versionCell = (VersionCellHolder) convertView.getTag();
		}

		// With an empty list, a recycled row keeps its earlier text.
		if(this.versions.size() > 0){

			VersionItem row = (VersionItem)this.versions.get(position);
			int currentColor = 0;
			
			// Both branches set text and color together, so a recycled row never keeps the other
			// state's grey or black.
			if(row.isAvailable()){
				versionCell.titleText.setText(row.getTitle());
				versionCell.subtitleText.setText(row.getSubtitle());
				
				currentColor = HubUtils.getColorValue(this.context, R.color.black);
				versionCell.titleText.setTextColor(currentColor);
				versionCell.subtitleText.setTextColor(currentColor);
			}
			else{
				// The controller is only fetched for unavailable items, whose subtitle needs the
				// localized warning.
				AppContext app = (AppContext)AppContext.getControllerProvider().getController();
				BatteryController hubSession = app.getBatteryController();
				
				versionCell.titleText.setText(row.getTitle());
				versionCell.subtitleText.setText(hubSession.getLocalizer().getString("warn_tile_unavailable"));
				
				currentColor = HubUtils.getColorValue(this.context, R.color.txt_disabled_color);
				versionCell.titleText.setTextColor(currentColor);
				versionCell.subtitleText.setTextColor(currentColor);
			}
		}

		return convertView;
	}

	static class VersionCellHolder {
		TextView titleText;
		TextView subtitleText;
	}
}
