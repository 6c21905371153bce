/*
 * Stand-in for the Facebook Audience Network service (native ads), written for this project.
 * It sends nothing and loads no ad: isAdLoaded() is always false, every ad text is null, and
 * images are never downloaded.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/** A native ad that never loads. */
public class NativeAd {

    /** An ad image; the stand-in never hands one out. */
    public static class Image {

        private Image() {
        }
    }

    public NativeAd(Context context, String placementId) {
    }

    /** Always false: the ad never loads. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Always null. */
    public String getAdTitle() {
        return null;
    }

    /** Always null. */
    public String getAdBody() {
        return null;
    }

    /** Always null. */
    public String getAdSocialContext() {
        return null;
    }

    /** Always null. */
    public String getAdCallToAction() {
        return null;
    }

    /** Always null. */
    public Image getAdIcon() {
        return null;
    }

    /** Does nothing: nothing is downloaded and the view is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /** Does nothing: no click handlers are set on the views. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    /** Does nothing. */
    public void unregisterView() {
    }
}
