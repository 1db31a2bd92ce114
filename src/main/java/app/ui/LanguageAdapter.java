/*
 * Adapts a list of string keys for a list view: each row shows the text found for its key in the
 * app's current strings. An icon is visible only on the row whose index was passed to
 * setSelectedPosition. Callers set that index and then call refresh so the rows are drawn again.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppContext;

import com.cylavik.app.telecohub.R;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<String> {

	private Context context;
	private int layoutId;
	private List<String> items;
	/**
	 * Index of the row whose icon is shown; the initial value -1 marks no row.
	 */
	private int selectedPosition;

	public LanguageAdapter(Context context, int resourceId, List<String> items) {
		super(context, resourceId, items);
		this.context = context;
		this.layoutId = resourceId;
		this.items = items;
		selectedPosition = -1;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}
	
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder = null;

		if (view == null) {
			// This cast requires the context given to the constructor to be an Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutId, parent, false);

			holder = new ViewHolder();
			holder.label = (TextView) view.findViewById(R.id.lang_cell_txt);
			holder.icon = (ImageView) view.findViewById(R.id.lang_cell_img);

			// Keeping the holder on the view lets recycled rows skip the findViewById lookups.
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		if (selectedPosition != -1 && position == selectedPosition)
			holder.icon.setVisibility(View.VISIBLE);
		else 
			holder.icon.setVisibility(View.INVISIBLE);

		if (items.size() > 0) {
			String key = items.get(position);
			AppContext app = (AppContext) AppContext
					.getControllerProvider().getController();

			holder.label.setText(app.getCurrentStrings().getString(key));
		}
		return view;
	}

	static class ViewHolder {
		TextView label;
		ImageView icon;

	}
}
