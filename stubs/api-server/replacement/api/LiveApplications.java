// Replacement for the app's HTTP API (the real server can't be had): live applications (apply,
// admin review, lists, delete) on POST /live/data, and the stream addresses approved lives carry.
package replacement.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /live/data?df=... answers the app's bean itself (no envelope):
 * 5 apply (JSON body authorid, authorname, firedate, firetime, title, summary, marquee, headdata,
 * coverdata as base64; retcode 0 and the stored live, state 0 = awaiting review; retcode 1 when a
 * required field is missing), 1 modify (same body with id), 15 the lives awaiting review, 14 review
 * (msg = {id, state, pushhome}), 13 a page of reviewed lives (pageIndex, pageSize), 12 the lives of
 * uid, 10 delete id (answers the id, or 0). Admins (who see the review entry) are the user ids in
 * -Dapi.liveAdmins (a comma list). /live/push/ and /live/play/ are the stream addresses (they
 * answer that the server is there; no media passes). nextLive() is the home tab's live.
 */
final class LiveApplications {

    static final int STATE_PENDING = 0;
    static final int STATE_APPROVED = 1;

    private final ApiServer server;
    private final Map<Integer, JSONObject> lives = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private int nextId = 1;

    LiveApplications(ApiServer server) {
        this.server = server;
    }

    static boolean isAdmin(String userId) {
        for (String id : System.getProperty("api.liveAdmins", "").split(",")) {
            if (!id.trim().isEmpty() && id.trim().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    void mount(HttpServer http) {
        http.createContext("/live/data", this::data);
        http.createContext("/live/img/", this::image);
        http.createContext("/live/push/", this::stream);
        http.createContext("/live/play/", this::stream);
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private void image(HttpExchange exchange) throws IOException {
        try {
            byte[] bytes;
            synchronized (this) {
                bytes = images.get(exchange.getRequestURI().getPath().substring("/live/img/".length()));
            }
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                AppUpdates.sendBytes(exchange, "image/jpeg", bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private void data(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = Http.params(exchange);
            int df = parseInt(p.get("df"));
            Object reply;
            synchronized (this) {
                switch (df) {
                    case 5:
                    case 1:
                        reply = apply(p, df == 1);
                        break;
                    case 15:
                        reply = list(STATE_PENDING, null, 1, Integer.MAX_VALUE);
                        break;
                    case 14:
                        reply = review(p.get("msg"));
                        break;
                    case 13:
                        reply = list(STATE_APPROVED, null, Math.max(1, parseInt(p.get("pageIndex"))),
                                Math.max(1, parseInt(p.get("pageSize"))));
                        break;
                    case 12:
                        reply = list(-1, p.get("uid"), 1, Integer.MAX_VALUE);
                        break;
                    case 10:
                        reply = lives.remove(parseInt(p.get("id"))) != null ? parseInt(p.get("id")) : 0;
                        break;
                    default:
                        reply = result(1, "unknown df " + df);
                }
            }
            byte[] bytes = JSON.toJSONString(reply).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject result(int retcode, String message) {
        JSONObject r = new JSONObject();
        r.put("retcode", retcode);
        r.put("success", retcode == 0);
        r.put("summary", message);
        return r;
    }

    private JSONObject apply(Map<String, String> p, boolean modify) {
        String[] required = {"authorid", "authorname", "firedate", "firetime", "title"};
        for (String field : required) {
            if (Http.empty(p.get(field))) {
                return result(1, field + " is required");
            }
        }
        JSONObject live = modify ? lives.get(parseInt(p.get("id"))) : new JSONObject();
        if (live == null) {
            return result(1, "no such live");
        }
        if (!modify) {
            live.put("id", nextId++);
            live.put("state", STATE_PENDING);
            live.put("pushhome", 0);
            live.put("booked", 0);
            live.put("booknum", 0);
        }
        int id = live.getIntValue("id");
        int authorId = parseInt(p.get("authorid"));
        live.put("authorid", authorId);
        live.put("userid", String.valueOf(authorId));
        for (String field : new String[]{"authorname", "firedate", "firetime", "title", "summary", "marquee"}) {
            live.put(field, p.get(field) == null ? "" : p.get(field).trim());
        }
        live.put("fireDatetime", live.getString("firedate") + " " + live.getString("firetime") + ":00");
        live.put("prettydate", live.getString("firedate"));
        live.put("prettytime", live.getString("firetime"));
        if (!Http.empty(p.get("headdata"))) {
            images.put(id + "-head.jpg", Base64.getMimeDecoder().decode(p.get("headdata")));
            live.put("authorhead", "live/img/" + id + "-head.jpg");
        }
        if (!Http.empty(p.get("coverdata"))) {
            images.put(id + "-cover.jpg", Base64.getMimeDecoder().decode(p.get("coverdata")));
            live.put("coverurl", "live/img/" + id + "-cover.jpg");
        }
        String stream = "hvac" + authorId + "_" + id;
        live.put("stream", stream);
        live.put("pushurl", server.baseUrl() + "/live/push");
        live.put("pushstream", stream);
        live.put("playurl", server.baseUrl() + "/live/play/" + stream + ".flv");
        live.put("livedomain", server.baseUrl());
        lives.put(id, live);
        JSONObject reply = new JSONObject(new LinkedHashMap<>(live));
        reply.put("retcode", 0);
        reply.put("success", true);
        return reply;
    }

    private JSONObject review(String msg) {
        JSONObject m = Http.empty(msg) ? null : JSON.parseObject(msg);
        JSONObject live = m == null ? null : lives.get(m.getIntValue("id"));
        if (live == null) {
            return result(1, "no such live");
        }
        live.put("state", m.getIntValue("state"));
        live.put("pushhome", m.getIntValue("pushhome"));
        JSONObject reply = new JSONObject(new LinkedHashMap<>(live));
        reply.put("retcode", 0);
        reply.put("success", true);
        return reply;
    }

    /** Lives in state (-1: any) of uid (null: anyone), newest start first, one page of them. */
    private JSONArray list(int state, String uid, int pageIndex, int pageSize) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject live : lives.values()) {
            if ((state < 0 || live.getIntValue("state") == state || (state == STATE_APPROVED && live.getIntValue("state") == 3))
                    && (uid == null || uid.trim().equals(live.getString("userid")))) {
                found.add(live);
            }
        }
        found.sort((a, b) -> b.getString("fireDatetime").compareTo(a.getString("fireDatetime")));
        JSONArray page = new JSONArray();
        long from = (long) (pageIndex - 1) * pageSize;
        for (long i = from; i < found.size() && i < from + pageSize; i++) {
            page.add(found.get((int) i));
        }
        return page;
    }

    /** The next approved live to show on the home tab (pushed home first), or null. */
    synchronized JSONObject nextLive() {
        JSONObject next = null;
        for (Object o : list(STATE_APPROVED, null, 1, Integer.MAX_VALUE)) {
            JSONObject live = (JSONObject) o;
            if (next == null || live.getIntValue("pushhome") > next.getIntValue("pushhome")) {
                next = live;
            }
        }
        return next;
    }
}
