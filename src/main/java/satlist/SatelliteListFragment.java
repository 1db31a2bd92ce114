/*
 * Builds a multiple-choice ListView over the items a SatelliteListProvider returns and keeps each
 * item's selected flag in step with its row. The labels are built once in onCreateView, so later
 * changes to the items show only when the view is created again.
 */
package satlist;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.core.HubUtils;
import app.core.LocalizedStringParser;
import satellitedata.IndexedSatellite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checklist of satellites: one row per provider item, showing the name and the orbit, ticked as
 * the item is. Ticking a row updates its item; getItems returns the items in the order shown.
 */
public class SatelliteListFragment extends Fragment {

    private SatelliteListProvider provider;
    private List items = new ArrayList();

    /**
     * The provider lives only in a field, so a fragment created without this method has none.
     * onCreateView then falls back to the host activity, which must implement
     * SatelliteListProvider.
     */
    public static SatelliteListFragment create(Activity activity, SatelliteListProvider provider, LocalizedStringParser localizer) {
        SatelliteListFragment fragment = new SatelliteListFragment();
        fragment.provider = provider;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (provider == null) {
            provider = (SatelliteListProvider) getActivity();
        }
        // items is the provider's own list, so getItems returns those same objects with their
        // updated flags. Before this line runs, it is an empty list.
        items = provider.getItems();
        List labels = new ArrayList();
        for (Object item : items) {
            IndexedSatellite sat = ((SatelliteItem) item).getSatellite();
            labels.add(String.format(Locale.ENGLISH, "%s\t\t\t(%s)", sat.getDisplayName(), HubUtils.formatAngleWithSide(sat.getUsername())));
        }
        final ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < items.size(); i++) {
            list.setItemChecked(i, ((SatelliteItem) items.get(i)).isSelected());
        }
        // In multiple-choice mode the ListView flips the row's check before calling this listener,
        // so isItemChecked already gives the new state.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((SatelliteItem) items.get(position)).setSelected(list.isItemChecked(position));
            }
        });
        return list;
    }

    public List getItems() {
        return items;
    }
}
