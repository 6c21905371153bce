package com.zalratia.disney.tokyo.ui.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalratia.disney.tokyo.ui.map.MapActivity;
import com.zalratia.disney.tokyo3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebMapActivityTest {

    private static WebView webViewOf(android.app.Activity activity) {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.root)).getChildAt(0);
    }

    @Test
    public void webActivityLoadsTheGivenPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .setData(Uri.parse("https://example.invalid/page/"));
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("https://example.invalid/page/", shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }

    @Test
    public void mapActivityShowsMapWithTitleAndSubtitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.EXTRA_URL, "https://example.invalid/map/1.png")
                .putExtra(MapActivity.EXTRA_TITLE, "Parade")
                .putExtra(MapActivity.EXTRA_SUBTITLE, "Square");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Parade", toolbar.getTitle());
        assertEquals("Square", toolbar.getSubtitle());
        assertEquals("https://example.invalid/map/1.png", shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }
}
