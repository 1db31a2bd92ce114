/*
 * Lists phone numbers as strings, one per row, on alternating light gray and white backgrounds.
 * The hub controller is read once in the constructor and used to label the delete button of each
 * row, which every newly inflated row gets hidden. Rows are inflated once and reused through the
 * ViewHolder in their tag, and refresh() makes the list bind again after the numbers change.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.bootloader.HubController;
import app.core.HubUtils;

import java.util.List;

class PhoneAdapter extends ArrayAdapter {

    private Context context;
    private int layoutId;
    private List items;

    /**
     * Fetched once at construction and reused when labeling the delete button of each newly
     * inflated row.
     */
    private HubController strings;

    PhoneAdapter(Context aContext, int aLayoutId, List aData) {
        super(aContext, aLayoutId, aData);
        context = aContext;
        layoutId = aLayoutId;
        items = aData;

        AppContext appState = (AppContext) AppContext.getControllerProvider().getController();
        strings = appState.getHubController();
    }

    void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row;

        ViewHolder holder = null;

        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();

            holder.layout = (RelativeLayout) row.findViewById(R.id.phone_layout);
            holder.numberText = (TextView) row.findViewById(R.id.phone_cell_num);
            holder.deleteButton = (Button) row.findViewById(R.id.phone_cell_btn);

            // Label and GONE visibility are set only when a row is inflated; getView never changes
            // the button afterwards, so reused rows keep whatever state it has.
            holder.deleteButton.setText(strings.getLocalizations().getString("delete"));
            holder.deleteButton.setVisibility(View.GONE);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
            row = view;
        }

        if (items.size() > 0) {

            String num = (String) items.get(position);

            holder.numberText.setText(num);
        }

        // Both colors are set explicitly so reused rows repaint; position 3 gives 3 % 2 = 1 and a
        // white background.
        if (position % 2 == 0)
            holder.layout.setBackgroundColor(HubUtils.getColorValue(context, R.color.lightGray));
        else
            holder.layout.setBackgroundColor(HubUtils.getColorValue(context, R.color.white));

        return row;
    }

    static class ViewHolder {
        RelativeLayout layout;
        TextView numberText;
        Button deleteButton;
    }
}
