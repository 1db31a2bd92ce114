/*
 * Renders a list of plain strings as notification rows with alternating backgrounds. Each row is
 * inflated once and reused through the ViewHolder in its tag, and refresh() asks the list to bind
 * rows again after the data list changes.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.core.HubUtils;

import java.util.List;

class NotifyAdapter extends ArrayAdapter {

    private Context context;
    private int layoutId;
    private List items;

    NotifyAdapter(Context aContext, int aLayoutId, List aData) {
        super(aContext, aLayoutId, aData);
        context = aContext;
        layoutId = aLayoutId;
        items = aData;
    }

    /**
     * Only calls notifyDataSetChanged; callers change the list first and then call this so rows
     * bind again.
     */
    void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row;

        ViewHolder holder = null;

        if (view == null) {
            // Casting requires the adapter's context to be an Activity; otherwise this line throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();

            holder.layout = (RelativeLayout) row.findViewById(R.id.notify_layout);
            holder.text = (TextView) row.findViewById(R.id.notify_txt);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
            row = view;
        }

        // With an empty list the text is left as it is, so a reused row keeps its earlier text.
        if (items.size() > 0) {

            String text = (String) items.get(position);

            holder.text.setText(text);
        }

        // Even positions (0, 2, 4 …) get the light gray background, and odd positions are reset to
        // transparent so a recycled row does not keep the gray.
        if (position % 2 == 0)
            holder.layout.setBackgroundColor(HubUtils.getColorValue(context, R.color.lightGray));
        else
            holder.layout.setBackgroundColor(Color.TRANSPARENT);

        return row;
    }

    static class ViewHolder {
        RelativeLayout layout;
        TextView text;
    }
}
