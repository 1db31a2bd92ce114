/*
 * Opens News from Home after setting the stored app language to fr-FR, then checks the address the
 * news web view last loaded.
 */
package com.cylavik.app.telecohub.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cylavik.app.telecohub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    @Test
    public void loadsTheNewsAddressOfTheAppLanguage() throws Exception {
        HomeActivity home = AppStart.home();
        // This is set after Home starts but before News opens, so the loaded address depends on
        // the language News reads when it starts.
        AppStart.appContext().getDataController().setLanguage("fr-FR");
        NewsActivity news = AppStart.open(home, h -> h.onTapOpenNews(null), NewsActivity.class);
        WebView page = news.findViewById(R.id.news_webview);
        assertEquals("https://www.news-portal.example/fr/", shadowOf(page).getLastLoadedUrl());
    }
}
