package com.prirelio.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the ad page at the "url" extra, opened from the SDK's alert, its direct ad and its
 * notifications.
 */
public class SRWebViewAdContent extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The WebView is the whole content view, the first child of android.R.id.content.
        WebView webView = new WebView(this);
        setContentView(webView);
        // Whatever is in the "url" extra is loaded as it is.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
