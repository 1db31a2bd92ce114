/*
 * Binds satellite entries to list rows, showing a display name and a formatted angle string on
 * rows whose backgrounds alternate. Rows are reused through a view holder kept as the row's tag.
 * refresh calls notifyDataSetChanged so that the rows bind again after the data list changes.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.core.HubUtils;
import satellitedata.IndexedSatellite;
import satellitedata.UserInfo;

import java.util.List;

public class SatelliteListAdapter extends ArrayAdapter{
    private Context context;
    private int layoutResourceId;
    /**
     * This is the same list reference that is passed to ArrayAdapter, so the count and the binding
     * read the same data.
     */
    private List items;

    SatelliteListAdapter(Context context, int layoutResourceId, List data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = data;
    }

    void refresh() {
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SatelliteViewHolder holder;

        // With no view to recycle, the row is inflated through the Activity's inflater. The
        // context therefore has to be an Activity.
        if(convertView == null){
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new SatelliteViewHolder();

            holder.rowLayout = convertView.findViewById(R.id.row_satlist_layout);
            holder.satelliteText = convertView.findViewById(R.id.row_satlist_sat_txt);
            holder.orbitText = convertView.findViewById(R.id.row_satlist_orbit_txt);

            convertView.setTag(holder);
        }
        else {
            holder = (SatelliteViewHolder) convertView.getTag();
        }

        if(items.size() > 0) {

            // Each item must be an IndexedSatellite. It is then read through the UserInfo type for
            // both of the values shown.
            UserInfo satellite = (IndexedSatellite) items.get(position);

            holder.satelliteText.setText(satellite.getDisplayName());
            // The orbit column shows the username value after it passes through
            // HubUtils.formatAngleWithSide.
            holder.orbitText.setText(HubUtils.formatAngleWithSide(satellite.getUsername()));
        }

        // The stripe depends only on position parity and is set on every call. Positions 0, 2 and
        // 4 get light gray, and 1, 3 and 5 get white, so a recycled row never keeps its old color.
        if (position % 2 == 0){
            holder.rowLayout.setBackgroundColor(HubUtils.getColorValue(context, R.color.lightGray));
        }
        else{
            holder.rowLayout.setBackgroundColor(HubUtils.getColorValue(context, R.color.white));
        }

        return convertView;
    }

    static class SatelliteViewHolder
    {
        RelativeLayout rowLayout;
        TextView satelliteText;
        TextView orbitText;
    }
}
