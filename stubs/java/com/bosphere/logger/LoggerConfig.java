// Stand-in for the app's logging library, written for this project: the logger's settings.
package com.bosphere.logger;

import android.content.Context;

/**
 * Settings that Logger.write reads: an optional adapter and an enabled switch, on by default,
 * where false silences every log call.
 */
public final class LoggerConfig {

    final Logger.Adapter adapter;
    final boolean enabled;

    private LoggerConfig(Builder builder) {
        adapter = builder.adapter;
        enabled = builder.enabled;
    }

    public static final class Builder {
        private Logger.Adapter adapter;
        private boolean enabled = true;

        public Builder(Context context) {
        }

        public Builder setAdapter(Logger.Adapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public LoggerConfig build() {
            return new LoggerConfig(this);
        }
    }
}
