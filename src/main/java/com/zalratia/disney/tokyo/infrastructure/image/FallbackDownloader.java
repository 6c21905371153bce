/*
 * Picasso Downloader that wraps another and tries each load at most twice. The first try uses a
 * fixed policy value, and the second uses the caller's networkPolicy only if the first throws
 * IOException. A second IOException reaches Picasso, and shutdown just passes through.
 */
package com.zalratia.disney.tokyo.infrastructure.image;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;

public class FallbackDownloader implements Downloader {
    private final Downloader delegate;

    public FallbackDownloader(Downloader delegate) {
        this.delegate = delegate;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        try {
            // Try the offline cache first, then fall back to the requested policy.
            return delegate.load(uri, 4);
        } catch (IOException ioException) {
            return delegate.load(uri, networkPolicy);
        }
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }
}
