/*
 * A WebView subclass whose only constructor passes the context and attributes straight to WebView.
 */
package com.zalratia.disney.tokyo.infrastructure.widget.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Root of the app's WebViews.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
