/*
 * Stand-in for the Fabric service (host of Crashlytics and Answers), written for this project.
 * It sends nothing: starting it does nothing and keeps nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

/** No-op Fabric. {@link #with(Fabric)} accepts the built instance and starts nothing. */
public class Fabric {

    private Fabric() {
    }

    /** Does nothing; returns the instance it was given. */
    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    /** Builds a Fabric that holds nothing. */
    public static class Builder {

        public Builder(Context context) {
        }

        /** The kits are ignored. */
        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
