/*
 * Shows drawable icons named by the strings in the data list, with a selection overlay on the row
 * at selectedPosition. Rows are inflated once and reused via the ViewHolder in the row tag.
 * selectedPosition is -1 until setSelected stores an index, and rows already shown change only
 * when getView runs for them again.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.cylavik.app.telecohub.R;

import java.util.List;

class IconAdapter extends ArrayAdapter {

    private Context context;
    private int layoutId;
    private List items;

    private int selectedPosition;

    IconAdapter(Context aContext, int aLayoutId, List aData) {
        super(aContext, aLayoutId, aData);
        context = aContext;
        layoutId = aLayoutId;
        items = aData;

        selectedPosition = -1;
    }

    void setSelected(int aPos) {
        selectedPosition = aPos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row;

        ViewHolder holder = null;

        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();

            holder.icon = (ImageView) row.findViewById(R.id.icon_cell_img);
            holder.selectedIcon = (ImageView) row.findViewById(R.id.icon_select_cell_img);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
            row = view;
        }

        // Both branches set visibility so a reused row does not keep the overlay from the position
        // it showed before.
        if (selectedPosition != -1 && position == selectedPosition)
            holder.selectedIcon.setVisibility(View.VISIBLE);
        else
            holder.selectedIcon.setVisibility(View.INVISIBLE);

        if (items.size() > 0) {

            String iconName = (String) items.get(position);

            // Resolves the string as a drawable resource name in this app's package, so "icon_a"
            // maps to res/drawable/icon_a; getIdentifier returns 0 when no such drawable exists.
            int resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

            holder.icon.setImageResource(resId);
        }

        return row;
    }

    static class ViewHolder {
        ImageView selectedIcon;
        ImageView icon;
    }
}
