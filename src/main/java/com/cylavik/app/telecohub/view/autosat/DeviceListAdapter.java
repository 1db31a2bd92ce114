/*
 * Lists LocalizedLabel items, showing a localized "connected" marker only on the row at
 * selectedPosition. Callers set the position and then call refresh to redraw. Rows are recycled
 * through a DeviceViewHolder kept in each view's tag, so the text views are looked up only when a
 * row is first inflated.
 */
package com.cylavik.app.telecohub.view.autosat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader2.AsatController;
import app.lannevex.LocalizedLabel;

import java.util.List;

class DeviceListAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    private List items;
    /**
     * -1 means no row is marked connected; the constructor starts with that value.
     */
    private int selectedPosition;

    DeviceListAdapter(Context context, int layoutResourceId, List data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = data;
        this.selectedPosition = -1;
    }

    void refresh() {
        this.notifyDataSetChanged();
    }

    void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * The context must be an Activity, because the inflater is taken from it through a cast.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DeviceListAdapter.DeviceViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
            row = inflater.inflate(this.layoutResourceId, parent, false);
            holder = new DeviceListAdapter.DeviceViewHolder();
            holder.nameText = (TextView) row.findViewById(R.id.device_cell_txt);
            holder.connectedText = (TextView) row.findViewById(R.id.device_cell_connected_txt);
            row.setTag(holder);
        } else {
            holder = (DeviceListAdapter.DeviceViewHolder) row.getTag();
        }

        // Visibility is set on every call, because a recycled row may still carry the marker from
        // another position.
        if (this.selectedPosition == -1 || position != this.selectedPosition) {
            holder.connectedText.setVisibility(4);
        } else {
            holder.connectedText.setVisibility(0);
        }

        if (this.items.size() > 0) {
            LocalizedLabel item = (LocalizedLabel) this.items.get(position);
            AppContext appContext = (AppContext) AppContext.getControllerProvider().getController();
            AsatController session = appContext.getAutoSatController();
            holder.nameText.setText(item.getLocalizedName());
            // The marker text is looked up per row in the session's current culture, so a culture
            // change shows after the next refresh.
            holder.connectedText.setText(appContext.getStrings().getStringForCulture("connected", session.getLocalizerInstance().getCulture()));
        }

        return row;
    }

    /**
     * Caches the two text views of a row so recycled rows skip findViewById.
     */
    static class DeviceViewHolder {
        TextView nameText;
        TextView connectedText;
    }
}
