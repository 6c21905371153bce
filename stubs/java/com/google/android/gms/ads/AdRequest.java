/*
 * Stand-in for the Google Mobile Ads service, written for this project.
 * It sends nothing and loads no ad: a request carries nothing.
 */
package com.google.android.gms.ads;

/** An empty ad request. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
