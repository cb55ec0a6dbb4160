// Replacement for the app's HTTP API (the real server can't be had): the audio-translate call's
// uploads. Speech recognition can't be had for a JVM, so the recording is kept and served as it is,
// and its texts are left empty: nothing here knows the words said.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /translate/audio (multipart: access_token, origLanguageCode, destLanguageCode, a file part):
 * {resultCode: 1, success: true, data: {audioUrl, origText: "", destText: ""}}; refused without a valid token
 * or a non-empty file. GET /translate/audio/files/N/NAME serves a kept recording.
 */
final class TranslateAudio {

    private final ApiServer server;
    private final Accounts accounts;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int nextId = 1;

    TranslateAudio(ApiServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/translate/audio", this::handle);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/translate/audio/files/")) {
                byte[] data = files.get(path.substring("/translate/audio/files/".length()));
                x.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                if (data != null) {
                    try (OutputStream out = x.getResponseBody()) {
                        out.write(data);
                    }
                }
                return;
            }
            JSONObject reply = upload(x);
            System.out.println("[api-server] POST " + path + " -> " + reply.getIntValue("resultCode"));
            Http.send(x, 200, reply);
        } finally {
            x.close();
        }
    }

    private JSONObject upload(HttpExchange x) throws IOException {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!"POST".equals(x.getRequestMethod()) || b < 0) {
            return Http.fail(Http.ARGUMENT_EMPTY, "a multipart form is expected");
        }
        byte[] body = readAll(x.getRequestBody());
        byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] audio = null;
        for (int at = indexOf(body, delim, 0); at >= 0; ) {
            int start = at + delim.length;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "filename");
            if (name == null) {
                fields.put(attr(head, "name"), new String(data, StandardCharsets.UTF_8));
            } else if (data.length > 0) {
                fileName = name;
                audio = data;
            }
            at = next;
        }
        if (accounts.byToken(fields.get("access_token")) == null) {
            return Http.fail(Http.TOKEN_ERROR, "access_token is not valid");
        }
        if (audio == null) {
            return Http.fail(Http.ARGUMENT_EMPTY, "no recording was sent");
        }
        String key;
        synchronized (this) {
            key = (nextId++) + "/" + fileName.replaceAll("[^\\w.-]", "_");
        }
        files.put(key, audio);
        JSONObject data = new JSONObject();
        data.put("audioUrl", server.baseUrl() + "/translate/audio/files/" + key);
        data.put("origText", "");
        data.put("destText", "");
        JSONObject reply = Http.ok(data);
        reply.put("success", true);
        return reply;
    }

    private static String attr(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = head.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
