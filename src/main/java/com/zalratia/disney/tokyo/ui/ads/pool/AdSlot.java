/*
 * Holds a position and lazily fetches its ad from an AdPool, keeping the first non-null result;
 * while none is found, each call tries again.
 */
package com.zalratia.disney.tokyo.ui.ads.pool;

import com.facebook.ads.NativeAd;

/**
 * A class wraps Facebook ads waiting to be resolved
 */
public class AdSlot {

    private int index;
    private NativeAd ad;

    public AdSlot(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public NativeAd resolveAd(AdPool adsManager) {
        if (ad != null)
            return ad;

        if (adsManager != null)
            ad = adsManager.getAd(index);
        return ad;
    }
}
