/*
 * Builds device list rows: each row shows the localized name of a LocalizedLabel and a connected
 * marker that is visible only on the selected row. A row is inflated once and reused through the
 * ViewHolder kept in its tag. Selection lives in selectedPosition, where -1 means none;
 * setSelected only stores it, so rows already on screen change only after refresh() makes the list
 * bind them again.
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
import app.lannevex.LocalizedLabel;

import java.util.List;

class DeviceAdapter extends ArrayAdapter {

    private Context context;
    private int layoutId;
    private List items;

    private int selectedPosition;

    DeviceAdapter(Context aContext, int aLayoutId, List aData) {
        super(aContext, aLayoutId, aData);
        context = aContext;
        layoutId = aLayoutId;
        items = aData;

        selectedPosition = -1;
    }

    void refresh() {
        notifyDataSetChanged();
    }

    void setSelected(int aPos) {
        selectedPosition = aPos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row;

        ViewHolder holder = null;

        if (view == null) {
            // The stored context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();

            holder.name = (TextView) row.findViewById(R.id.device_cell_txt);
            holder.connectedText = (TextView) row.findViewById(R.id.device_cell_connected_txt);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
            row = view;
        }

        // Visibility is set in both branches because a reused row may still show the marker from
        // an earlier position; with selectedPosition 2, only position 2 shows it.
        if (selectedPosition != -1 && position == selectedPosition)
            holder.connectedText.setVisibility(View.VISIBLE);
        else
            holder.connectedText.setVisibility(View.INVISIBLE);

        if (items.size() > 0) {

            LocalizedLabel deviceModel = (LocalizedLabel) items.get(position);
            AppContext appState = (AppContext) AppContext.getControllerProvider().getController();
            HubController strings = appState.getHubController();

            holder.name.setText(deviceModel.getLocalizedName());

            // The connected text is fetched for the hub controller's current culture on every
            // bind.
            holder.connectedText.setText(appState.getStrings().getStringForCulture("connected", strings.getLocalizations().getCulture()));
        }

        return row;
    }

    static class ViewHolder {
        TextView name;
        TextView connectedText;
    }
}
