/*
 * Changes the app language on the Settings screen. It then checks that the data controller and
 * each controller's store report the new code, and that the labels on Settings and on Home are
 * redrawn. Each store is opened with acquire or open before it is read and released or closed
 * afterwards.
 */
package com.cylavik.app.telecohub.view;

import static com.cylavik.app.telecohub.view.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.AppContext;
import app.lorlatra.AbsLorlaTraController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void thePickedLanguageReachesEveryStoreAndTheLabels() throws Exception {
        HomeActivity home = AppStart.home();
        SettingsActivity settings = AppStart.open(home, h -> h.onTapOpenSettings(null), SettingsActivity.class);
        settings.findViewById(R.id.txt_settings_lang).performClick();
        // Item 0 of the language list is the choice that the Italian titles and the it-IT code
        // checked below follow from.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.idle();
        assertEquals("Impostazioni", text(settings, R.id.txt_settings_title));
        assertEquals("Italiano", text(settings, R.id.txt_settings_lang));

        AppContext app = AppStart.appContext();
        assertEquals("it-IT", app.getDataController().getLanguage());
        // The hub store is acquired only around the read and is released right after, so the test
        // leaves no store held.
        app.getHubController().getStore().acquire();
        assertEquals("it-IT", app.getHubController().getStore().getAppLang());
        app.getHubController().getStore().release();
        // These two stores are read without an acquire call, yet each is released once it has been
        // read.
        for (AbsLorlaTraController store : new AbsLorlaTraController[]{
                app.getAutoSatController().getDataStore(), app.getPortSatController().getPreferences()}) {
            assertEquals("it-IT", store.getAppLanguage());
            store.release();
        }
        app.getBatteryController().getDataController().acquire();
        assertEquals("it-IT", app.getBatteryController().getDataController().getLanguage());
        app.getBatteryController().getDataController().release();
        app.getSolarController().getCache().open();
        assertEquals("it-IT", app.getSolarController().getCache().getLanguage());
        app.getSolarController().getCache().close();

        // Going back must also redraw Home's own settings label in the new language, not only the
        // Settings screen.
        AppStart.back(settings);
        assertEquals("Impostazioni", text(home, R.id.txt_home_settings));
    }
}
