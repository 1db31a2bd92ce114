/*
 * Renders VersionItem rows, reusing row views through a holder stored in each row's tag. Available
 * items show their own title and subtitle in black. Unavailable items keep their title but show a
 * localized warning from the controller in place of the subtitle, with both texts in the disabled
 * color.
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
import app.core.HubUtils;
import app.readyevents.SolarController;
import app.VersionItem;

import java.util.List;

class VersionListAdapter extends ArrayAdapter {
    
    private Context context;
    
    private int layoutId;
    
    /**
     * The same list object the info screen builds. Its size is read on every getView call.
     */
    private List items;
    
    VersionListAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        VersionViewHolder viewHolder;
        if (row == null) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            viewHolder = new VersionViewHolder();
            viewHolder.titleText = (TextView) row.findViewById(R.id.vers_cell_txt);
            viewHolder.subtitleText = (TextView) row.findViewById(R.id.vers_cell_subtxt);
            row.setTag(viewHolder);
        } else {
            viewHolder = (VersionViewHolder) row.getTag();
        }
        
        // Only guards an empty list. The position must still be in range.
        if (items.size() > 0) {
            VersionItem item = (VersionItem) items.get(position);
            
            if (item.isAvailable()) {
                // Assign the version
                viewHolder.titleText.setText(item.getTitle());
                viewHolder.subtitleText.setText(item.getSubtitle());
                // Both branches set both colors, so a recycled row never keeps the color from its
                // previous item.
                viewHolder.titleText.setTextColor(HubUtils.getColorValue(context, R.color.black));
                viewHolder.subtitleText.setTextColor(HubUtils.getColorValue(context, R.color.black));
            } else {
                // The controller is looked up only for unavailable rows, to read the warning text.
                AppContext application = (AppContext) AppContext.getControllerProvider()
                        .getController();
                SolarController deviceManager = application.getSolarController();
                
                viewHolder.titleText.setText(item.getTitle());
                viewHolder.subtitleText.setText(deviceManager.getLocalizationsFile()
                        .getString("warn_tile_unavailable"));
                viewHolder.titleText.setTextColor(HubUtils.getColorValue(context,
                        R.color.txt_disabled_color));
                viewHolder.subtitleText.setTextColor(HubUtils.getColorValue(context,
                        R.color.txt_disabled_color));
            }
        }
        
        return row;
    }

    static class VersionViewHolder {
        
        TextView titleText;

        TextView subtitleText;
    }
}
