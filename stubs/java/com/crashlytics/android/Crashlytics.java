/*
 * Stand-in for the Crashlytics crash-reporting service, written for this project.
 * It sends nothing: reports are dropped and nothing is kept.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/** No-op Crashlytics kit. */
public class Crashlytics extends Kit {

    private Crashlytics() {
    }

    /** Drops the throwable: nothing is sent or stored. Safe to call at any time, with null too. */
    public static void logException(Throwable throwable) {
    }

    public static class Builder {

        /** The core is ignored. */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
