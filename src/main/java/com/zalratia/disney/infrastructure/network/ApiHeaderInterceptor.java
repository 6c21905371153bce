package com.zalratia.disney.infrastructure.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the device id to every API request. The id is shared by the whole process and is set by
 * the auth chain in AuthCachedDataStream.
 */
public class ApiHeaderInterceptor implements Interceptor {
    private static final String HEADER_DEVICE_ID = "X-Device-Id";

    /**
     * Null sends no header, which is what device registration expects.
     */
    public static volatile String deviceId;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read once, so a change from another thread cannot slip in between the check and the use.
        String id = deviceId;
        if (id != null) {
            request = request.newBuilder()
                    .header(HEADER_DEVICE_ID, id)
                    .build();
        }
        return chain.proceed(request);
    }
}
