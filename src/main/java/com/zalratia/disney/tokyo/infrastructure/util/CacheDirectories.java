package com.zalratia.disney.tokyo.infrastructure.util;

import android.content.Context;

import java.io.File;

/**
 * Named folders under the app's cache directory.
 */
public class CacheDirectories {

    /** The folder {@code name} under the cache directory, created when missing. */
    public static File getDirectory(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
