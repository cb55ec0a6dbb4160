// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central): no media is
// encoded or decoded here. What the stand-ins can do for real is reach the stream's server: this
// opens a connection to the host of an rtmp:// (TCP, default port 1935) or http(s):// URL (a GET
// that must answer 2xx) and reports whether it answered.
package com.tencent.rtmp;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

final class StreamProbe {
    private static final int TIMEOUT_MS = 8000;

    private StreamProbe() {
    }

    /** @return null when the server answered, else why not. */
    static String probe(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "empty url";
        }
        try {
            URI uri = URI.create(url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (scheme.startsWith("http")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url.trim()).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                try {
                    int code = conn.getResponseCode();
                    return code >= 200 && code < 300 ? null : "http " + code;
                } finally {
                    conn.disconnect();
                }
            }
            if (uri.getHost() == null) {
                return "no host in " + url;
            }
            int port = uri.getPort() > 0 ? uri.getPort() : 1935;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MS);
            }
            return null;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }
}
