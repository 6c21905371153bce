package com.zalratia.disney.tokyo.ui.ads.pool;

import com.facebook.ads.f;

/**
 * A class wraps Facebook ads waiting to be resolved
 */
public class AdSlot {

    private int index;
    private f ad;

    public int getIndex() {
        return index;
    }

    /**
     * Once an ad is resolved it is kept; a null result is retried on the next call.
     */
    public f resolveAd(AdPool adsManager) {
        if (ad != null)
            return ad;

        if (adsManager != null)
            ad = adsManager.getAd(index);
        return ad;
    }
}
