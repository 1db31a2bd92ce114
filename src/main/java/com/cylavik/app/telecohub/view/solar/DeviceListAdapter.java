/*
 * Renders devices as list rows, one per LocalizedLabel, and reuses row views through a holder
 * stored in each row's tag. Only the row at the position given to setSelectedPosition shows a
 * localized "connected" label. Every other row hides it, and -1 means that no row is marked. The
 * owning screen changes the list it passed in and then calls refresh to redraw.
 */
package com.cylavik.app.telecohub.view.solar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.readyevents.SolarController;
import app.lannevex.LocalizedLabel;

import java.util.List;

class DeviceListAdapter extends ArrayAdapter {
    
    private Context context;
    
    private int layoutId;
    
    private List items;
    
    /**
     * Starts at -1. A value that matches no row position marks nothing.
     */
    private int selectedPosition;

    /**
     * The adapter keeps the same list object the caller passed, so the caller's later changes to
     * that list show up after refresh.
     */
    DeviceListAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
        selectedPosition = -1;
    }
    
    void refresh() {
        notifyDataSetChanged();
    }
    
    void setSelectedPosition(int position) {
        selectedPosition = position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        DeviceViewHolder viewHolder;
        if (row == null) {
            // The cast needs the context to be an Activity, which it is when the list screen
            // constructs the adapter.
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            viewHolder = new DeviceViewHolder();
            viewHolder.nameText = (TextView) row.findViewById(R.id.device_cell_txt);
            viewHolder.connectedText = (TextView) row.findViewById(R.id.device_cell_connected_txt);
            row.setTag(viewHolder);
        } else {
            viewHolder = (DeviceViewHolder) row.getTag();
        }
        
        // INVISIBLE keeps the label's space, so marked and unmarked rows keep the same height.
        if (selectedPosition != -1 && position == selectedPosition) {
            // Show connection text
            viewHolder.connectedText.setVisibility(View.VISIBLE);
        } else {
            // Hide connection status
            viewHolder.connectedText.setVisibility(View.INVISIBLE);
        }
        
        // The size check only guards an empty list. A non-empty list still needs position to be in
        // range.
        if (items.size() > 0) {
            LocalizedLabel item = (LocalizedLabel) items.get(position);
            
            AppContext application = (AppContext) AppContext.getControllerProvider().getController();
            SolarController deviceManager = application.getSolarController();
            
            // Assign the name
            viewHolder.nameText.setText(item.getLocalizedName());
            
            // Localized connection label
            viewHolder.connectedText.setText(
                    application.getStrings().getStringForCulture("connected",
                            deviceManager.getLocalizationsFile().getCulture()));
        }
        
        return row;
    }

    static class DeviceViewHolder {
        
        TextView nameText;

        TextView connectedText;
    }
}
