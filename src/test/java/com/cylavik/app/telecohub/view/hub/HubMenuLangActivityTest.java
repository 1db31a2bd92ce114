/*
 * Shows the hub's language on the language screen and changes it. The hub's language is set before
 * the screen opens, so the list marks that entry as selected. Tapping another entry must update
 * the hub, move the tick to the new row and change the culture held by the app's hub controller.
 */
package com.cylavik.app.telecohub.view.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.view.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BleStandIn;
import standin.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubMenuLangActivityTest {
    @Test
    public void showsTheHubsLanguageAndSetsAnotherOnHubAndApp() throws Exception {
        HubStandIn hub = new HubStandIn();
        HubMainActivity main = HubSession.open(hub, true);
        // The language is changed after the session opens but before the screen, so the screen
        // reads "fr-FR" when it loads.
        hub.language = "fr-FR";
        main.onMenuClick(null);
        HubMenuLangActivity screen = HubSession.fromDrawer(main, R.id.main_nav_view, R.id.nav_hub_langs, HubMenuLangActivity.class);
        ListView rows = screen.findViewById(R.id.menu_lang_list);
        // The list has five rows, and "fr-FR" is the third of them.
        assertTrue(BleStandIn.waitFor(() -> rows.getChildCount() == 5 && selected(rows, 2), 5000));
        assertEquals("Français", ((TextView) rows.getChildAt(2).findViewById(R.id.lang_cell_txt)).getText().toString());

        // The first row is "it-IT". Choosing it must remove the tick from the French row as well
        // as setting the hub.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(BleStandIn.waitFor(() -> hub.language.equals("it-IT") && selected(rows, 0) && !selected(rows, 2), 5000));
        // The choice also changes the localizations the app uses, not only the setting on the hub.
        assertEquals("it-IT", AppStart.appContext().getHubController().getLocalizations().getCulture());
    }

    /**
     * A row counts as selected when its image is visible. Only rows on screen can be checked this
     * way.
     */
    private static boolean selected(ListView rows, int row) {
        return rows.getChildAt(row).findViewById(R.id.lang_cell_img).getVisibility() == View.VISIBLE;
    }
}
