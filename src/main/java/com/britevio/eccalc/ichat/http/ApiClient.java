/*
 * Keeps one shared ApiClient whose OkHttpClient is built on first use. It also offers static
 * factories that return a new request builder on each call: get and newShopApi return a
 * GetRequestBuilder, and post, getClient and getMsg return a PostRequestBuilder.
 */
package com.britevio.eccalc.ichat.http;

import okhttp3.OkHttpClient;

public class ApiClient {

    private OkHttpClient client;

    private ApiClient() {
    }

    public static String PROTOCOL = "HTTP";
    private static ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getCode() {
        // The OkHttpClient is created on the first call and the same instance is returned on every
        // later call.
        if (client == null) {
            client = new OkHttpClient();
        }

        return client;
    }

    /** A GET request builder, like {@link #newShopApi()}. */
    public static com.britevio.eccalc.ichat.net.GetRequestBuilder get() {
        return newShopApi();
    }

    /** A form POST request builder, like {@link #getMsg()}. */
    public static com.britevio.eccalc.ichat.net.PostRequestBuilder post() {
        return getMsg();
    }

    /** A form POST request builder, like {@link #getMsg()}. */
    public static com.britevio.eccalc.ichat.net.PostRequestBuilder getClient() {
        return getMsg();
    }

    /**
     * Each call constructs a new builder, so callers never receive the same builder instance.
     */
    public static com.britevio.eccalc.ichat.net.PostRequestBuilder getMsg() {
        return new com.britevio.eccalc.ichat.net.PostRequestBuilder();
    }

    /**
     * @return
     */
    public static com.britevio.eccalc.ichat.net.GetRequestBuilder newShopApi() {
        // Each call constructs a new GetRequestBuilder.
        return new com.britevio.eccalc.ichat.net.GetRequestBuilder();
    }
}
