/*
 * Renders VersionItem rows using a view holder cached in each row's tag, and inflates a row only
 * when none is passed in for reuse. For an unavailable item, the warning text comes from the
 * AutoSat controller's localizer, reached through AppContext's controller provider, so that
 * controller must exist whenever such a row is drawn. refresh rebinds the visible rows after the
 * caller changes the list.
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
import app.VersionItem;
import app.bootloader2.AsatController;
import app.core.HubUtils;

import java.util.List;

/**
 * Adapter for VersionItem rows. Items that are not available are greyed out and show a localized
 * unavailable warning instead of their subtitle.
 */
class VersionListAdapter extends ArrayAdapter {

    /**
     * Must be an Activity, since getView casts it to get the layout inflater.
     */
    private Context context;
    private int layoutResourceId;
    private List items;

    VersionListAdapter(Context context, int layoutResourceId, List objects) {
        super(context, layoutResourceId, objects);

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = objects;
    }

    void refresh() {

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VersionRowHolder rowHolder;

        // On first use a row is inflated and its two text views are cached. Later uses read the
        // holder back from the tag.
        if(convertView == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            convertView = inflater.inflate(layoutResourceId, parent, false);

            rowHolder = new VersionRowHolder();

            rowHolder.titleText = (TextView) convertView.findViewById(R.id.vers_cell_txt);
            rowHolder.subtitleText = (TextView) convertView.findViewById(R.id.vers_cell_subtxt);

            convertView.setTag(rowHolder);
        }
        else {

            rowHolder = (VersionRowHolder) convertView.getTag();
        }

        // An empty list leaves the row's previous content in place.
        if(this.items.size() > 0) {

            VersionItem version = (VersionItem) items.get(position);

            if(version.isAvailable()) {

                rowHolder.titleText.setText(version.getTitle());
                rowHolder.subtitleText.setText(version.getSubtitle());

                // Colors are set in both branches because a reused row may still carry black or
                // the disabled color from the item it showed before.
                rowHolder.titleText.setTextColor(HubUtils.getColorValue(this.context, R.color.black));
                rowHolder.subtitleText.setTextColor(HubUtils.getColorValue(this.context, R.color.black));
            }
            else {

                AsatController asatController = ((AppContext) AppContext.getControllerProvider().getController()).getAutoSatController();

                rowHolder.titleText.setText(version.getTitle());
                rowHolder.subtitleText.setText(asatController.getLocalizerInstance().getString("warn_tile_unavailable"));

                rowHolder.titleText.setTextColor(HubUtils.getColorValue(this.context, R.color.txt_disabled_color));
                rowHolder.subtitleText.setTextColor(HubUtils.getColorValue(this.context, R.color.txt_disabled_color));
            }
        }

        return convertView;
    }

    static class VersionRowHolder {

        TextView titleText;
        TextView subtitleText;
    }
}
