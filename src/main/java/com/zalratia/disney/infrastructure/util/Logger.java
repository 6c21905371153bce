/*
 * Static logging facade that forwards info, warn, debug and error calls to a replaceable sink.
 * Until setDelegate installs one, a no-op sink drops everything, and null sinks are ignored, so
 * the delegate is never null. Formatting is left to the sink, which receives the tag, the format
 * and the raw arguments.
 */
package com.zalratia.disney.infrastructure.util;

public class Logger {
    private static LogSink delegate;

    static {
        delegate = new NoOpLogger();
    }

    public static void setDelegate(LogSink sink) {
        if (sink != null) {
            delegate = sink;
        }
    }

    public static void info(String tag, String format, Object... args) {
        delegate.info(tag,format,args);
    }

    public static void warn(String tag, String format, Object... args) {
        delegate.warn(tag,format,args);
    }

    public static void debug(String tag, String format, Object... args) {
        delegate.debug(tag,format,args);
    }

    /**
     * Unlike the other levels, error takes only a throwable and no format string or arguments.
     */
    public static void error(String tag, Throwable error) {
        delegate.error(tag,error);
    }

    public interface LogSink {

        void info(String tag, String format, Object... args);

        void error(String tag, Throwable error);

        void warn(String tag, String format, Object... args);

        void debug(String tag, String format, Object... args);
    }

    /**
     * Default sink that discards every call, so by default nothing is formatted or printed.
     */
    private static class NoOpLogger implements LogSink {

        @Override
        public void info(String tag, String format, Object... args) {
        }

        @Override
        public void error(String tag, Throwable error) {
        }

        @Override
        public void warn(String tag, String format, Object... args) {
        }

        @Override
        public void debug(String tag, String format, Object... args) {
        }
    }
}
