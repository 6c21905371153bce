package com.zalratia.disney.infrastructure.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes image requests look like a browser's, for image hosts that refuse unknown clients.
 * Headers the request already has are kept.
 */
public class BrowserHeaderInterceptor implements Interceptor {
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.88 Safari/537.36";
    private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 9; Mobile) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.93 Mobile Safari/537.36";
    private static final String IMAGE_ACCEPT = "image/webp,image/apng,image/*,*/*;q=0.8";

    private final String userAgent;

    /**
     * @param browser 1 sends a desktop browser's User-Agent; any other value a mobile one.
     */
    public BrowserHeaderInterceptor(int browser) {
        this.userAgent = browser == 1 ? DESKTOP_USER_AGENT : MOBILE_USER_AGENT;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (request.header("User-Agent") == null) {
            builder.header("User-Agent", userAgent);
        }
        if (request.header("Accept") == null) {
            builder.header("Accept", IMAGE_ACCEPT);
        }
        return chain.proceed(builder.build());
    }
}
