/*
 * Stand-in for the Google Mobile Ads service (interstitial ads), written for this project.
 * It sends nothing and loads no ad: loadAd() does nothing, isLoaded() is always false and show()
 * shows nothing. The unit id and the listener are not kept, so no callback ever comes.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial that never loads. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** Ignored. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Ignored: the stand-in never has an ad event to report. */
    public void setAdListener(AdListener adListener) {
    }

    /** Does nothing: no request is made and no callback follows. */
    public void loadAd(AdRequest adRequest) {
    }

    /** Always false: no ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Always false: loadAd() never starts a load. */
    public boolean isLoading() {
        return false;
    }

    /** Does nothing: there is never an ad to show. */
    public void show() {
    }
}
