/*
 * Binds VersionItem entries to two-line rows. Available items show their title and subtitle in
 * black; unavailable ones keep the title but replace the subtitle with a localized unavailable
 * warning and use the disabled text color. Rows are inflated once and reused through the
 * ViewHolder in their tag, and refresh() makes the list bind again after the data changes.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.core.HubUtils;
import app.VersionItem;

import java.util.List;

class VersionAdapter extends ArrayAdapter {

    private Context context;
    private int layoutId;
    private List items;

    VersionAdapter(Context aContext, int aLayoutId, List aData) {
        super(aContext, aLayoutId, aData);
        context = aContext;
        layoutId = aLayoutId;
        items = aData;
    }

    void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row;

        ViewHolder holder = null;

        if (view == null) {
            // Requires the adapter's context to be an Activity, or the cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();

            holder.title = (TextView) row.findViewById(R.id.vers_cell_txt);
            holder.subtitle = (TextView) row.findViewById(R.id.vers_cell_subtxt);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
            row = view;
        }

        if (items.size() > 0) {

            VersionItem item = (VersionItem)items.get(position);

            // Each branch sets text and color for both views, so a reused row that last showed an
            // unavailable item gets black text back, and the reverse.
            if (item.isAvailable()) {
                holder.title.setText(item.getTitle());
                holder.subtitle.setText(item.getSubtitle());

                holder.title.setTextColor(HubUtils.getColorValue(context, R.color.black));
                holder.subtitle.setTextColor(HubUtils.getColorValue(context, R.color.black));
            }
            else {
                // The hub controller is fetched only for unavailable items, to look up the warning
                // text on each such bind.
                AppContext appState = (AppContext)AppContext.getControllerProvider().getController();
                HubController strings = appState.getHubController();

                holder.title.setText(item.getTitle());
                holder.subtitle.setText(strings.getLocalizations().getString("warn_tile_unavailable"));

                holder.title.setTextColor(HubUtils.getColorValue(context, R.color.txt_disabled_color));
                holder.subtitle.setTextColor(HubUtils.getColorValue(context, R.color.txt_disabled_color));
            }
        }

        return row;
    }

    static class ViewHolder {
        TextView title;
        TextView subtitle;
    }
}
