// Replacement for the app's HTTP API (the real server can't be had): the web pages the app's web
// screens open (config.xml's link heads /web/, /dist/, /money/) and the media upload they use.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /web/..., /dist/..., /money/... (and the IoT tab's /iot/, /news/, /hxmall/, WebViewActivity's
 * /app/) answer an HTML page for each page path (a folder: its index.html): the page talks to the
 * app through price:// links and receives the app's answers in window.price.excCallBack /
 * excEventCallBack. Media, style and script paths answer 404 (no such files are kept).
 * POST /upload takes a multipart body (the app's HttpUtil), keeps each file part and answers
 * {"returncode": "0", "data": "url1,url2", "filename": url1}; GET /upload/media/NAME gives a file back.
 */
final class WebPages {

    private final ApiServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    WebPages(ApiServer server) {
        this.server = server;
    }

    void mount(HttpServer http) {
        for (String prefix : new String[]{"/web/", "/dist/", "/money/", "/iot/", "/news/", "/hxmall/", "/app/"}) {
            http.createContext(prefix, this::page);
        }
        http.createContext("/upload", exchange -> {
            try {
                Http.send(exchange, 200, upload(exchange));
            } finally {
                exchange.close();
            }
        });
        http.createContext("/upload/media/", this::file);
    }

    private void page(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/")) {
                path += "index.html";
            }
            if (path.contains("..") || path.matches(".*\\.(png|jpe?g|gif|css|js|mp3|mp4)$")) {
                Http.send(exchange, 404, Http.fail(Http.ERROR, "no such page: " + path));
                return;
            }
            String title = path.substring(1);
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>\n"
                    + "<script>\nwindow.price = {\n"
                    + "  excCallBack: function (r) { document.getElementById('answer').textContent = JSON.stringify(r); },\n"
                    + "  excEventCallBack: function (name, data) { document.getElementById('event').textContent = name + ' ' + JSON.stringify(data); }\n"
                    + "};\n</script></head>\n<body><h1>" + title + "</h1>\n"
                    + "<p><a href=\"price://getData/?key=app_version&callid=1\">app_version</a></p>\n"
                    + "<p><a href=\"price://closeWeb/?data=closed&callid=2\">close</a></p>\n"
                    + "<pre id=\"answer\"></pre><pre id=\"event\"></pre>\n</body></html>\n";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            return Http.fail(Http.ARGUMENT_EMPTY, "a multipart POST is expected");
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        JSONArray urls = new JSONArray();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            int fn = head.indexOf("filename=\"");
            if (fn < 0) {
                continue;
            }
            String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            int dot = name.lastIndexOf('.');
            String stored = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? name.substring(dot) : "");
            files.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
            urls.add(server.baseUrl() + "/upload/media/" + stored);
        }
        if (urls.isEmpty()) {
            return Http.fail(Http.ARGUMENT_EMPTY, "no file in the upload");
        }
        JSONObject reply = Http.ok(String.join(",", urls.toJavaList(String.class)));
        reply.put("returncode", "0");
        reply.put("filename", urls.getString(0));
        return reply;
    }

    private void file(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/upload/media/".length());
            byte[] bytes = files.get(name);
            if (bytes == null) {
                Http.send(exchange, 404, Http.fail(Http.ERROR, "no such file: " + name));
            } else {
                send(exchange, 200, "application/octet-stream", bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
