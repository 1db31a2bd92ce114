/*
 * Binds version entries to two-line rows. An available entry shows its title and subtitle in
 * black. An unavailable entry shows its title with a localized warning in the disabled text color.
 * Rows are reused through a holder kept in the row's tag, and refresh calls notifyDataSetChanged
 * so the rows bind again. The warning text comes from the port-satellite controller's localizer,
 * which is reached through the application's controller provider only when an unavailable entry is
 * bound.
 */
package com.cylavik.app.telecohub.view.portsat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.VersionItem;
import app.core.HubUtils;
import app.psat.PSatController;

import java.util.List;

class VersionListAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    private List items;

    VersionListAdapter(Context context, int layoutResourceId, List data) {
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
        VersionViewHolder holder;

        // With no recycled view, the row is inflated from the layout given to the constructor,
        // using the Activity's inflater.
        if(convertView == null){
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new VersionViewHolder();

            holder.titleText = convertView.findViewById(R.id.vers_cell_txt);
            holder.subtitleText = convertView.findViewById(R.id.vers_cell_subtxt);

            convertView.setTag(holder);
        }
        else {
            holder = (VersionViewHolder) convertView.getTag();
        }

        if(items.size() > 0) {

            // Items must be VersionItem instances, which provide isAvailable, getTitle and
            // getSubtitle.
            VersionItem firmware = (VersionItem)items.get(position);

            // Holds a color resource id, not a color value. It is resolved below and applied to
            // both lines, so the title and subtitle always match.
            int textColor;

            if(firmware.isAvailable()){
                holder.titleText.setText(firmware.getTitle());
                holder.subtitleText.setText(firmware.getSubtitle());
                textColor = R.color.black;
            }
            else{
                // The controller is looked up only on this branch, because only the unavailable
                // case needs localized text.
                AppContext myApp = (AppContext) AppContext.getControllerProvider().getController();
                PSatController controller = myApp.getPortSatController();

                holder.titleText.setText(firmware.getTitle());
                holder.subtitleText.setText(controller.getLocalizer().getString("warn_tile_unavailable"));
                textColor = R.color.txt_disabled_color;
            }

            // The color is set on every bind because a recycled row may still carry the disabled
            // color from an earlier unavailable entry.
            holder.titleText.setTextColor(HubUtils.getColorValue(context, textColor));
            holder.subtitleText.setTextColor(HubUtils.getColorValue(context, textColor));
        }

        return convertView;
    }

    static class VersionViewHolder
    {

        TextView titleText;
        TextView subtitleText;

    }
}
