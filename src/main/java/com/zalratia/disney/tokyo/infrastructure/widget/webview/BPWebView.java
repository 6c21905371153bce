/*
 * A WebView that applies a fixed set of browser settings when it is built and refuses any content
 * load once it has been destroyed. The constructor chains through the nested-scrolling and base
 * WebView superclasses, then configures JavaScript, zoom, storage, caching and cookies. Each of
 * the four load overrides checks the flag set by destroy(). If the flag is set, it logs and
 * returns instead of forwarding, so a load requested after teardown never reaches the released
 * platform view.
 */
package com.zalratia.disney.tokyo.infrastructure.widget.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.bosphere.logger.Logger;

import java.util.Map;

public class BPWebView extends NestedScrollWebView {
    /**
     * Set only by destroy() and never cleared; once it is true, every load method becomes a logged
     * no-op.
     */
    private boolean destroyed;

    public BPWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings(context);
    }

    /**
     * Runs once, from the constructor. The cache path comes from getContext(), and cookie
     * acceptance is set on the process-wide CookieManager, so it affects every WebView in the app
     * and not just this one.
     */
    private void initSettings(Context context) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSavePassword(false);
        CookieManager.getInstance().setAcceptCookie(true);

        // The mixed-content mode and third-party cookie APIs exist only from API 21, so older
        // devices keep the platform defaults for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    public void loadUrl(String url) {
        if (destroyed) {
            Logger.debug("BPWebView", "failed to load url: webview has already been destroyed");
            return;
        }

        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (destroyed) {
            Logger.debug("BPWebView", "failed to load url: webview has already been destroyed");
            return;
        }

        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (destroyed) {
            Logger.debug("BPWebView", "failed to load data: webview has already been destroyed");
            return;
        }

        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (destroyed) {
            Logger.debug("BPWebView", "failed to load data: webview has already been destroyed");
            return;
        }

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void destroy() {
        // The flag is raised before super.destroy(), so a load triggered during teardown is
        // already rejected. Child views are removed before the platform view is released.
        destroyed = true;
        removeAllViews();
        super.destroy();
    }
}
