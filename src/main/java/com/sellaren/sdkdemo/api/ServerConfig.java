package com.sellaren.sdkdemo.api;

/**
 * Host name of the API server. It is read only through getHost.
 */
public class ServerConfig {

    private static String host = System.getProperty("ulock.server", "server.example");

    public static String getHost() {
        return host;
    }
}
