/*
 * Stand-in for the Crashlytics crash-reporting service, written for this project.
 * It sends nothing: its settings are ignored.
 */
package com.crashlytics.android.core;

/** No-op Crashlytics core settings. */
public class CrashlyticsCore {

    private CrashlyticsCore() {
    }

    public static class Builder {

        /** Ignored: the stand-in is always inert, whatever is passed. */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
