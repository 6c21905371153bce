// Stand-in for the app's logging library, written for this project (no registry serves it):
// a static logger that formats each line and hands it to the configured adapter, and to logcat
// when that is enabled. Only the members that the app calls.
package com.bosphere.logger;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

public final class Logger {

    /** Receives every formatted line while the logger is enabled. */
    public interface Adapter {
        void log(int priority, String tag, String message);
    }

    private static final String DEFAULT_TAG = "App";
    private static volatile LoggerConfig config;
    private static volatile boolean logcatEnabled = true;

    private Logger() {
    }

    public static void init(LoggerConfig loggerConfig) {
        config = loggerConfig;
    }

    public static void setLogcatEnabled(boolean enabled) {
        logcatEnabled = enabled;
    }

    public static void debug(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format(format, args));
    }

    public static void info(String format, Object... args) {
        write(Log.INFO, DEFAULT_TAG, format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        write(Log.WARN, tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format(format, args));
    }

    public static void error(String tag, Throwable t) {
        write(Log.ERROR, tag, stackTrace(t));
    }

    public static void error(String tag, Throwable t, String format, Object... args) {
        write(Log.ERROR, tag, format(format, args) + "\n" + stackTrace(t));
    }

    public static void logFailure(Throwable t, String format, Object... args) {
        error(DEFAULT_TAG, t, format, args);
    }

    public static void printStackTrace(Throwable t) {
        write(Log.ERROR, DEFAULT_TAG, stackTrace(t));
    }

    // Kotlin callers pass templates with no args: a '%' in their data must not be parsed.
    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    private static String stackTrace(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static void write(int priority, String tag, String message) {
        LoggerConfig cfg = config;
        if (cfg != null && !cfg.enabled) {
            return;
        }
        String t = tag == null ? DEFAULT_TAG : tag;
        if (logcatEnabled) {
            Log.println(priority, t, message);
        }
        if (cfg != null && cfg.adapter != null) {
            cfg.adapter.log(priority, t, message);
        }
    }
}
