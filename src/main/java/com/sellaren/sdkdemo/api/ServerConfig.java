package com.sellaren.sdkdemo.api;

/**
 * Host name of the API server. It is read only through getHost, which prefers the setting.
 */
public class ServerConfig {

    private static String host = "server.example";

    public static String getHost() {
        // The setting "ulock.server" (host[:port]) points the demo at another server.
        return System.getProperty("ulock.server", host);
    }
}
