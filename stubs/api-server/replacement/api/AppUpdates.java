// Replacement for the app's HTTP API (the real server can't be had): the app's update check, the
// update package it downloads, and the server notice.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The published release is read from system properties on each request: api.appVersionNum (the
 * version name without dots, as the app compares it; 0 = nothing published), api.appRemark,
 * api.appForce, api.apkFile (the package, served at /download/ichat-N.apk and, for the about
 * screen, at /download/ichat-VERSIONCODE.apk, api.versionCode of /config). The update check answers
 * on the shop convention (resultCode 0, success "true").
 */
final class AppUpdates {

    private final ApiServer server;

    AppUpdates(ApiServer server) {
        this.server = server;
    }

    void mount(HttpServer http) {
        http.createContext("/app/version", Http.handler((p, x) -> version()));
        http.createContext("/app/notice", Http.handler((p, x) -> Http.ok(null)));
        http.createContext("/download/", this::download);
    }

    private JSONObject version() {
        int num = Integer.getInteger("api.appVersionNum", 0);
        JSONObject data = new JSONObject();
        data.put("versionNum", num);
        data.put("remark", System.getProperty("api.appRemark", ""));
        data.put("forceUpdating", Boolean.getBoolean("api.appForce"));
        if (num > 0) {
            data.put("url", server.baseUrl() + "/download/ichat-" + num + ".apk");
        }
        JSONObject reply = new JSONObject();
        reply.put("resultCode", 0);
        reply.put("success", "true");
        reply.put("data", data);
        return reply;
    }

    /** The published package, under the name of its version; any other name is not there. */
    private void download(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/download/".length());
            String apk = System.getProperty("api.apkFile", "");
            int num = Integer.getInteger("api.appVersionNum", 0);
            File file = new File(apk);
            // The update check names it by versionNum, the about screen by the config's versionCode.
            boolean published = name.equals("ichat-" + num + ".apk")
                    || name.equals("ichat-" + System.getProperty("api.versionCode", "1") + ".apk");
            if (num <= 0 || apk.isEmpty() || !file.isFile() || !published) {
                Http.send(exchange, 404, Http.fail(Http.ERROR, "no such package: " + name));
                return;
            }
            sendBytes(exchange, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
