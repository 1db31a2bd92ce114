/*
 * Fills satellite list rows from UserInfo objects. Each row shows the display name, the username
 * formatted by HubUtils.formatAngleWithSide, and a light gray or white background that alternates
 * by position. Rows are reused through a view holder stored in the row's tag, so the view lookups
 * by id run only when a row is first inflated.
 */
package com.cylavik.app.telecohub.view.autosat;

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
import satellitedata.UserInfo;

import java.util.List;

public class SatelliteListAdapter extends ArrayAdapter{

    /**
     * Must be an Activity, because getView casts it to get the layout inflater; any other Context
     * fails on the first inflate.
     */
    private Context context;
    private int layoutResourceId;
    private List items;

    SatelliteListAdapter(Context context, int layoutResourceId, List objects) {
        super(context, layoutResourceId, objects);

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = objects;
    }

    /**
     * Call this after changing the list passed to the constructor so the visible rows are bound
     * again.
     */
    void refresh() {

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SatelliteRowHolder rowHolder;

        // A new row is inflated and its three views are cached in a holder. A reused row gets its
        // holder back from the tag.
        if(convertView == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            convertView = inflater.inflate(layoutResourceId, parent, false);

            rowHolder = new SatelliteRowHolder();

            rowHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.row_satlist_layout);
            rowHolder.satNameText = (TextView) convertView.findViewById(R.id.row_satlist_sat_txt);
            rowHolder.orbitText = (TextView) convertView.findViewById(R.id.row_satlist_orbit_txt);

            convertView.setTag(rowHolder);
        }
        else {

            rowHolder = (SatelliteRowHolder) convertView.getTag();
        }

        // With an empty list the row keeps whatever text it had.
        if(this.items.size() > 0) {

            UserInfo myStation = (UserInfo) items.get(position);

            rowHolder.satNameText.setText(myStation.getDisplayName());
            rowHolder.orbitText.setText(HubUtils.formatAngleWithSide(myStation.getUsername()));
        }

        // Even positions are light gray and odd ones white, so rows 0 and 2 are gray and row 1 is
        // white. Both branches set a color because a reused row keeps its old background.
        if(position % 2 == 0) {

            rowHolder.rowLayout.setBackgroundColor(HubUtils.getColorValue(this.context, R.color.lightGray));
        }
        else {

            rowHolder.rowLayout.setBackgroundColor(HubUtils.getColorValue(this.context, R.color.white));
        }

        return convertView;
    }

    static class SatelliteRowHolder {

        TextView orbitText;
        TextView satNameText;
        RelativeLayout rowLayout;
    }
}
