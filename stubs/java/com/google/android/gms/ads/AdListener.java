/*
 * Stand-in for the Google Mobile Ads service, written for this project.
 * It sends nothing and loads no ad, so the stand-in never calls any of these methods.
 */
package com.google.android.gms.ads;

/** Ad event callbacks; every method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
