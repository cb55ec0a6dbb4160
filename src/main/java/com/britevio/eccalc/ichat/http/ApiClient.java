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
        if (client == null) {
            client = new OkHttpClient();
        }

        return client;
    }

    public static com.britevio.eccalc.ichat.net.PostRequestBuilder getMsg() {
        return new com.britevio.eccalc.ichat.net.PostRequestBuilder();
    }

    /**
     * @return
     */
    public static com.britevio.eccalc.ichat.net.GetRequestBuilder newShopApi() {
        return new com.britevio.eccalc.ichat.net.GetRequestBuilder();
    }
}
