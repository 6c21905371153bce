package com.zalratia.disney.tokyo.infrastructure.util.log;

import android.util.Log;

import com.bosphere.logger.Logger;

/**
 * The logger's sink: every line goes to the system log once (App turns the logger's own logcat
 * output off).
 */
public class LogAdapter implements Logger.Adapter {

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
