/*
 * Map screen. start packs the url, title and subtitle into the intent. onCreate puts the title and
 * subtitle in the action bar. createContentView builds the web view and loads the url, and
 * onDestroy destroys that web view.
 */
package com.zalratia.disney.tokyo.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;

import com.zalratia.disney.tokyo.infrastructure.activity.ToolbarActivity;
import com.zalratia.disney.tokyo.infrastructure.widget.webview.BPWebView;

/**
 * Shows the map (image or page) at a url, zoomable, with a title and subtitle in the toolbar.
 */
public class MapActivity extends ToolbarActivity {

    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_SUBTITLE = "EXTRA_SUBTITLE";

    private BPWebView webView;

    public static void start(Context context, String url, String title, String subtitle) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUBTITLE, subtitle);
        // Starting an activity from a context that is not an activity, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        getSupportActionBar().setSubtitle(getIntent().getStringExtra(EXTRA_SUBTITLE));
    }

    @Override
    public View createContentView(Bundle savedInstanceState) {
        webView = new BPWebView(this, null);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no url extra, the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity finishes, which releases what the view
        // holds.
        webView.destroy();
        super.onDestroy();
    }
}
