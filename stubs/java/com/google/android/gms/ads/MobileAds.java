/*
 * Stand-in for the Google Mobile Ads service, written for this project.
 * It sends nothing and loads no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** No-op Mobile Ads entry point. */
public class MobileAds {

    private MobileAds() {
    }

    /** Does nothing: no SDK is started and the app id is ignored. */
    public static void initialize(Context context, String applicationCode) {
    }
}
