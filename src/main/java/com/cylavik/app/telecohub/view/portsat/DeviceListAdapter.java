/*
 * Renders device labels as list rows and shows a "connected" status label only on the row marked
 * as selected. Rows are reused through a view holder kept in each row's tag. The owner calls
 * setSelectedPosition and then refresh, whose notifyDataSetChanged makes getView run again so the
 * status label moves to the new row. The status text comes from the app's string table, in the
 * culture of the port-satellite controller's localizer.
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
import app.psat.PSatController;
import app.lannevex.LocalizedLabel;

import java.util.List;

class DeviceListAdapter extends ArrayAdapter{
    private Context context;
    private int layoutResourceId;
    private List items;
    /**
     * Index of the row whose status label is visible. -1 means no row, and the constructor starts
     * it at that value.
     */
    private int selectedPosition;

    DeviceListAdapter(Context context, int layoutResourceId, List data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = data;
        this.selectedPosition = -1;
    }
    void refresh() {
        this.notifyDataSetChanged();
    }
    /**
     * Only stores the index. Nothing is redrawn until refresh is called.
     */
    void setSelectedPosition(int position){
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;

        if(convertView == null){
            // The context given to the constructor must be an Activity, or this cast throws
            // ClassCastException.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new DeviceViewHolder();

            holder.nameText = convertView.findViewById(R.id.device_cell_txt);
            holder.statusText = convertView.findViewById(R.id.device_cell_connected_txt);

            // The holder is stored on the row so that a recycled row skips the findViewById
            // lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // Visibility is set on every call, not only on new rows, because a recycled row still
        // carries the visibility it had for its previous position.
        if(selectedPosition != -1 && position == selectedPosition){
            holder.statusText.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the label's space, so the row's height stays the
            // same when the selection moves.
            holder.statusText.setVisibility(View.INVISIBLE);
        }

        // Each item is cast to LocalizedLabel, so an item of any other type throws here.
        if(items.size() > 0) {

            LocalizedLabel device = (LocalizedLabel) items.get(position);
            AppContext myApp = (AppContext) AppContext.getControllerProvider().getController();
            PSatController controller = myApp.getPortSatController();

            holder.nameText.setText(device.getLocalizedName());
            holder.statusText.setText(myApp.getStrings().getStringForCulture("connected", controller.getLocalizer().getCulture()));
        }

        return convertView;
    }

    static class DeviceViewHolder
    {
        TextView nameText;
        TextView statusText;
    }

}
