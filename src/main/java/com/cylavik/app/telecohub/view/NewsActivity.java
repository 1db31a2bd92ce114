/*
 * Shows a news web page for the app's language in a WebView, but only when the network is
 * connected; offline the layout stays empty. Back resets the screen and returns RESULT_OK to
 * HomeActivity.
 */
package com.cylavik.app.telecohub.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylavik.app.telecohub.R;

import app.AppContext;
import app.core.HubUtils;

public class NewsActivity extends Activity
{
    private String newsUrl;

    private String buildNewsUrl()
    {
        // The first two characters of the language pick the path, so "en_US" gives ".../en/". A
        // value shorter than two characters makes substring throw.
        return "https://www.news-portal.example/" + ((AppContext) AppContext.getControllerProvider().getController()).getDataController().getLanguage().substring(0, 2) + "/";
    }

    @Override
    public void onBackPressed()
    {
        ((AppContext) AppContext.getControllerProvider().getController()).resetScreen();
        // -1 is RESULT_OK. HomeActivity handles the return under request code 25.
        setResult(-1);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_webview);
        if (HubUtils.isNetworkConnected(this))
        {
            this.newsUrl = buildNewsUrl();
            WebView webView = (WebView) findViewById(R.id.news_webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String str)
                {
                    // Returning false lets the WebView load followed links itself instead of
                    // handing them to another app.
                    return false;
                }
            });
            webView.loadUrl(this.newsUrl);
        }
    }
}
