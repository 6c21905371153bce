/*
 * Shows the page at the starting Intent's data Uri in a BPWebView that the activity builds as its
 * content view. A plain WebViewClient keeps followed links loading inside the view, and the chrome
 * client copies each page title into the activity title. Back steps through the view's history
 * before leaving, and the view is destroyed along with the activity.
 */
package com.zalratia.disney.tokyo.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalratia.disney.tokyo.infrastructure.activity.ToolbarActivity;
import com.zalratia.disney.tokyo.infrastructure.widget.webview.BPWebView;

/**
 * In-app browser: shows the page of the Intent's data Uri in a BPWebView; links open in place.
 */
public class WebActivity extends ToolbarActivity {

    private BPWebView webView;

    public static void start(Context context, Uri uri) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.setData(uri);
        // Starting an activity from a context that is not an Activity, such as an Application or
        // Service, needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public View createContentView(Bundle savedInstanceState) {
        // The view is kept in a field because onBackPressed and onDestroy both use it, and both
        // rely on createContentView having run first.
        webView = new BPWebView(this, null);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        Uri uri = getIntent().getData();
        // With no data Uri the view is returned blank rather than failing.
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
        return webView;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; only when there is none left does the activity close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
