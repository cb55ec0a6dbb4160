package com.sellaren.sdkdemo.api;

/**
 * Host name of the API server. It is read only through getHost.
 */
public class ServerConfig {

    private static String host = "server.example";

    public static String getHost() {
        return host;
    }
}
