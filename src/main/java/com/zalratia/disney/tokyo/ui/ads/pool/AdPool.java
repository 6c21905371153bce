/*
 * Keeps a list of native ads handed out by index and recycles AdChoicesView instances per ad.
 * obtainView takes a cached view for that ad or builds one, tagging it with the ad, and
 * releaseView reads that tag to return the view to the ad's list. The cache map has weak keys, so
 * an ad's cached views go away once the ad is not otherwise reachable.
 */
package com.zalratia.disney.tokyo.ui.ads.pool;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * A class as an ad pool and also a flyweight factory for reused view holders
 */
public class AdPool {

    public interface Callback {

    }

    private List<NativeAd> ads = new ArrayList<>();
    private List<WeakReference<Callback>> slotRefs = new ArrayList<>();
    private WeakHashMap<NativeAd, List<AdChoicesView>> cachedViews = new WeakHashMap<>();

    public NativeAd getAd(int index) {
        if (ads.size() > 0) {
            // The index wraps around the pool, so with 3 ads index 5 gives the ad at 2; an empty
            // pool returns null.
            index %= ads.size();
            return ads.get(index);
        }
        return null;
    }

    public AdChoicesView obtainView(Context context, NativeAd ad) {
        if (ad == null)
            return null;

        AdChoicesView adView;
        List<AdChoicesView> adViews = cachedViews.get(ad);
        if (adViews == null || adViews.isEmpty()) {
            adView = new AdChoicesView(context, ad, true);
        } else {
            // Reuses a view released for this same ad; views are not moved between ads.
            adView = adViews.remove(0);
        }
        adView.setTag(ad);
        return adView;
    }

    public void releaseView(AdChoicesView adView) {
        Object tag = adView.getTag();
        // Only views tagged by obtainView are taken back; anything else is ignored.
        if (!(tag instanceof NativeAd))
            return;
        NativeAd ad = (NativeAd) tag;

        List<AdChoicesView> adViews = cachedViews.get(ad);
        if (adViews == null) {
            adViews = new ArrayList<>();
            cachedViews.put(ad, adViews);
        }
        // Detaching first lets the view be added to a new parent when it is reused.
        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        adView.setTag(null);
        adViews.add(adView);
    }

    public void registerSlot(Callback callback) {
        slotRefs.add(new WeakReference<>(callback));
    }

    public void unregisterSlot(Callback callback) {
        Iterator<WeakReference<Callback>> it = slotRefs.iterator();
        while (it.hasNext()) {
            WeakReference<Callback> item = it.next();
            Callback slot = item.get();
            // Also prunes entries whose callback has already been collected.
            if (slot == null || slot == callback)
                it.remove();
        }
    }

}
