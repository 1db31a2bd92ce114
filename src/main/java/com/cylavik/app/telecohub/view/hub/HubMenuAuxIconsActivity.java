/*
 * Lists seventeen icon keys, numbered "00" to "16", for one auxiliary point and state, marks the
 * one passed in as selected and returns the number of the tapped icon to the caller. The launching
 * intent supplies the direction code, index and low/high flag, and the flag decides whether
 * HubUtils.formatHKey or formatLKey builds each key.
 */
package com.cylavik.app.telecohub.view.hub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylavik.app.telecohub.R;

import app.core.HubUtils;
import device.peripherals.IoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HubMenuAuxIconsActivity extends Activity implements AdapterView.OnItemClickListener {

    private IconAdapter iconAdapter;
    private List iconNames;
    private int auxType;
    private int auxIndex;
    private boolean isLow;

    /**
     * Builds the key for the given number in the same way onCreate builds the list entries, then
     * selects its position; when nothing matches, setSelected receives -1.
     */
    private void highlightIcon(String icon) {

        String iconName = HubUtils.formatHKey(auxType, auxIndex, icon);
        if (isLow) {

            iconName = HubUtils.formatLKey(auxType, auxIndex, icon);
        }

        int selectIndex = -1;
        for (int i = 0; i < iconNames.size(); i++) {

            if (((String) iconNames.get(i)).equals(iconName)) {

                selectIndex = i;
                break;
            }
        }

        iconAdapter.setSelected(selectIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_menu_aux_icons);

        ListView iconList = findViewById(R.id.aux_list_icons);
        iconList.setOnItemClickListener(this);

        auxType = getIntent().getIntExtra("INTENT_AUX_TYPE",
                IoPoint.Direction.Input.getCode());
        auxIndex = getIntent().getIntExtra("INTENT_AUX_INDEX", 0);
        isLow = getIntent().getBooleanExtra("INTENT_AUX_IS_LOW", true);
        String icon = getIntent().getStringExtra("INTENT_AUX_ICON_SELECTED");

        iconNames = new ArrayList<String>();
        // Runs for i from 0 to 16 inclusive, which gives 17 entries; i is zero-padded, so 3
        // becomes "03", and each list position equals its number.
        for (int i = 0; i <= 16; i++) {

            String iconName = String.format(Locale.ENGLISH, "%02d", i);
            String iconKey = HubUtils.formatHKey(auxType, auxIndex, iconName);
            if (isLow) {

                iconKey = HubUtils.formatLKey(auxType, auxIndex, iconName);
            }
            iconNames.add(iconKey);
        }

        iconAdapter = new IconAdapter(this, R.layout.list_row_hub_icon, iconNames);
        iconList.setAdapter(iconAdapter);
        iconList.smoothScrollToPosition(0);

        highlightIcon(icon);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // Reuses the launching intent, so the caller's other extras come back unchanged while the
        // flag and the selection are overwritten; tapping position 7 returns "07".
        Intent intent = getIntent();
        intent.putExtra("INTENT_AUX_IS_LOW", isLow);
        intent.putExtra("INTENT_AUX_ICON_SELECTED",
                String.format(Locale.ENGLISH, "%02d", position));
        setResult(RESULT_OK, intent);
        finish();
    }
}
