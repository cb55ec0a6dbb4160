// Replacement for the app's HTTP API (the real server can't be had): moments (the knowledge feed:
// ideas with text and pictures), their comments and praise, and the upload of their pictures.
package replacement.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ideas: POST /b/circle/msg/add (type 1 text, 2 pictures; text; images: the JSON list an upload
 * answered), /b/circle/msg/list (pageSize; messageId: the last one shown, for the next page;
 * userId: that user's only),
 * /circle/msg/delete. Comments: /b/circle/msg/comment/add (messageId, body, toUserId, toNickname,
 * toBody; also /circle/comment/add), /b/circle/msg/comment/delete (messageId, commentId: by the
 * comment's author or the idea's). Praise: /b/circle/msg/praise/add and /delete (also
 * /circle/praise/...). Uploads: multipart POST /upload/UploadV1Servlet and /upload/file keep the
 * files, served back from /upload/files/.
 * Each answers {"resultCode":1,"success":true,...}; a refusal answers success false.
 */
final class Moments {

    private final ApiServer server;
    private final Accounts accounts;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    Moments(ApiServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/b/circle/msg/add", Http.handler((p, x) -> add(p)));
        http.createContext("/b/circle/msg/list", Http.handler((p, x) -> list(p)));
        http.createContext("/circle/msg/list", Http.handler((p, x) -> list(p)));
        http.createContext("/circle/msg/delete", Http.handler((p, x) -> delete(p)));
        http.createContext("/b/circle/msg/comment/add", Http.handler((p, x) -> comment(p)));
        http.createContext("/circle/comment/add", Http.handler((p, x) -> comment(p)));
        http.createContext("/b/circle/msg/comment/delete", Http.handler((p, x) -> uncomment(p)));
        http.createContext("/b/circle/msg/praise/add", Http.handler((p, x) -> praise(p, true)));
        http.createContext("/b/circle/msg/praise/delete", Http.handler((p, x) -> praise(p, false)));
        http.createContext("/circle/praise/add", Http.handler((p, x) -> praise(p, true)));
        http.createContext("/circle/praise/delete", Http.handler((p, x) -> praise(p, false)));
        http.createContext("/upload/UploadV1Servlet", this::upload);
        http.createContext("/upload/file", this::upload);
        http.createContext("/upload/files/", this::download);
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = Http.ok(data);
        reply.put("success", true);
        reply.put("currentTime", System.currentTimeMillis() / 1000);
        return reply;
    }

    private static JSONObject fail(int code, String message) {
        JSONObject reply = Http.fail(code, message);
        reply.put("success", false);
        return reply;
    }

    private JSONObject byId(String msgId) {
        for (JSONObject m : messages) {
            if (m.getString("msgId").equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    private synchronized JSONObject add(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String text = p.get("text") == null ? "" : p.get("text").trim();
        JSONArray images = new JSONArray();
        if (!Http.empty(p.get("images"))) {
            for (Object o : JSON.parseArray(p.get("images"))) {
                JSONObject src = (JSONObject) o;
                JSONObject image = new JSONObject();
                image.put("oUrl", src.getString("oUrl"));
                image.put("tUrl", src.containsKey("tUrl") ? src.getString("tUrl") : src.getString("oUrl"));
                images.add(image);
            }
        }
        if (text.isEmpty() && images.isEmpty()) {
            return fail(Http.ARGUMENT_EMPTY, "An idea needs text or pictures");
        }
        JSONObject body = new JSONObject();
        body.put("type", images.isEmpty() ? 1 : 2);
        body.put("text", text);
        body.put("images", images);
        JSONObject m = new JSONObject();
        m.put("msgId", String.valueOf(nextId++));
        m.put("userId", a.userId);
        m.put("nickname", a.nickName);
        m.put("time", System.currentTimeMillis() / 1000);
        m.put("body", body);
        m.put("comments", new JSONArray());
        m.put("praises", new JSONArray());
        messages.add(m);
        return ok(m.getString("msgId"));
    }

    /** A message as the viewer sees it: whether he praised it, and the praise count. */
    private static JSONObject view(JSONObject m, String viewerId) {
        JSONObject v = m.clone();
        JSONArray praises = m.getJSONArray("praises");
        int mine = 0;
        for (int i = 0; i < praises.size(); i++) {
            if (viewerId.equals(praises.getJSONObject(i).getString("userId"))) {
                mine = 1;
            }
        }
        v.put("isPraise", mine);
        v.put("praise", praises.size());
        JSONObject count = new JSONObject();
        count.put("praise", praises.size());
        count.put("comment", m.getJSONArray("comments").size());
        v.put("count", count);
        return v;
    }

    private synchronized JSONObject list(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return fail(Http.TOKEN_ERROR, "Not logged in");
        }
        int size = Http.empty(p.get("pageSize")) ? 10 : Integer.parseInt(p.get("pageSize").trim());
        String after = p.get("messageId");
        JSONArray page = new JSONArray();
        boolean started = Http.empty(after);
        for (int i = messages.size() - 1; i >= 0 && page.size() < size; i--) {
            JSONObject m = messages.get(i);
            if (!Http.empty(p.get("userId")) && !p.get("userId").trim().equals(m.getString("userId"))) {
                continue;
            }
            if (started) {
                page.add(view(m, a.userId));
            } else if (m.getString("msgId").equals(after.trim())) {
                started = true;
            }
        }
        return ok(page);
    }

    private synchronized JSONObject delete(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject m = byId(p.get("messageId"));
        if (m == null || !m.getString("userId").equals(a.userId)) {
            return fail(Http.ERROR, "No such idea of yours");
        }
        messages.remove(m);
        return ok(null);
    }

    private synchronized JSONObject comment(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject m = byId(p.get("messageId"));
        if (m == null) {
            return fail(Http.ERROR, "No such idea");
        }
        if (Http.empty(p.get("body"))) {
            return fail(Http.ARGUMENT_EMPTY, "A comment needs text");
        }
        JSONObject c = new JSONObject();
        c.put("commentId", String.valueOf(nextId++));
        c.put("msgId", m.getString("msgId"));
        c.put("userId", a.userId);
        c.put("nickname", a.nickName);
        c.put("body", p.get("body").trim());
        for (String k : new String[]{"toUserId", "toNickname", "toBody"}) {
            if (!Http.empty(p.get(k))) {
                c.put(k, p.get(k));
            }
        }
        c.put("time", System.currentTimeMillis() / 1000);
        m.getJSONArray("comments").add(c);
        return ok(c.getString("commentId"));
    }

    private synchronized JSONObject uncomment(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject m = byId(p.get("messageId"));
        if (m == null) {
            return fail(Http.ERROR, "No such idea");
        }
        JSONArray comments = m.getJSONArray("comments");
        for (int i = 0; i < comments.size(); i++) {
            JSONObject c = comments.getJSONObject(i);
            if (c.getString("commentId").equals(p.get("commentId"))) {
                if (!a.userId.equals(c.getString("userId")) && !a.userId.equals(m.getString("userId"))) {
                    return fail(Http.ERROR, "Only its author or the idea's deletes a comment");
                }
                comments.remove(i);
                return ok(null);
            }
        }
        return fail(Http.ERROR, "No such comment");
    }

    private synchronized JSONObject praise(Map<String, String> p, boolean add) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject m = byId(p.get("messageId"));
        if (m == null) {
            return fail(Http.ERROR, "No such idea");
        }
        JSONArray praises = m.getJSONArray("praises");
        for (int i = 0; i < praises.size(); i++) {
            if (a.userId.equals(praises.getJSONObject(i).getString("userId"))) {
                if (!add) {
                    praises.remove(i);
                }
                return ok(null);
            }
        }
        if (add) {
            JSONObject praise = new JSONObject();
            praise.put("userId", a.userId);
            praise.put("nickName", a.nickName);
            praise.put("time", System.currentTimeMillis() / 1000);
            praises.add(praise);
        }
        return ok(null);
    }

    /** Multipart form: the text fields and each file part; keeps the files and answers their addresses. */
    private void upload(HttpExchange x) throws IOException {
        try {
            byte[] body = readAll(x.getRequestBody());
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            int b = type.indexOf("boundary=");
            JSONObject reply;
            if (!"POST".equals(x.getRequestMethod()) || b < 0) {
                reply = fail(Http.ARGUMENT_EMPTY, "A multipart form is expected");
            } else {
                reply = store(body, type.substring(b + 9).replace("\"", "").trim());
            }
            System.out.println("[api-server] POST " + x.getRequestURI().getPath() + " -> " + reply.getIntValue("resultCode"));
            Http.send(x, 200, reply);
        } finally {
            x.close();
        }
    }

    private synchronized JSONObject store(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        JSONArray images = new JSONArray();
        JSONArray others = new JSONArray();
        int total = 0;
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName == null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            } else if (data.length > 0) {
                total++;
                String key = (nextId++) + "/" + fileName.replaceAll("[^\\w.-]", "_");
                files.put(key, data);
                JSONObject src = new JSONObject();
                src.put("oFileName", fileName);
                src.put("oUrl", server.baseUrl() + "/upload/files/" + key);
                src.put("tUrl", server.baseUrl() + "/upload/files/" + key);
                src.put("status", 1);
                String lower = head.toLowerCase();
                (lower.contains("content-type: image/") || fileName.matches("(?i).*\\.(png|jpe?g|bmp|gif|webp)")
                        ? images : others).add(src);
            }
            at = next;
        }
        if (accounts.byToken(fields.get("access_token")) == null) {
            return fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (total == 0) {
            return fail(Http.ARGUMENT_EMPTY, "No file");
        }
        JSONObject data = new JSONObject();
        data.put("images", images);
        data.put("audios", new JSONArray());
        data.put("videos", new JSONArray());
        data.put("others", others);
        JSONObject reply = ok(data);
        reply.put("total", total);
        reply.put("successCount", total);
        return reply;
    }

    private static String attr(String head, String key) {
        String marker = key + "=\"";
        int i = head.indexOf("; " + marker);
        if (i < 0) {
            return null;
        }
        i += 2 + marker.length();
        return head.substring(i, head.indexOf('"', i));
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
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void download(HttpExchange x) throws IOException {
        try {
            byte[] data;
            synchronized (this) {
                data = files.get(x.getRequestURI().getPath().substring("/upload/files/".length()));
            }
            if (data == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.sendResponseHeaders(200, data.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(data);
            }
        } finally {
            x.close();
        }
    }
}
