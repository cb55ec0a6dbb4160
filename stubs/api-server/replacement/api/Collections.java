// Replacement for the app's HTTP API (the real server can't be had): the items a user collected
// ("my collection"): pictures and messages kept to be looked at or sent again later.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /collection/add (url, type, msgId, or msg: a message's stored form): keeps an item for the
 * logged-in user; a picture given by its url is kept as an image message of that user. An item
 * already kept (same url and message) is not kept twice. /collection/list (also
 * /user/collection/list) answers the user's items, newest first; /collection/delete (emojiId)
 * removes one of his items.
 */
final class Collections {

    private final Accounts accounts;
    private final List<JSONObject> items = new ArrayList<>();
    private int nextId = 1;

    Collections(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/collection/add", Http.handler((p, x) -> add(p)));
        http.createContext("/collection/list", Http.handler((p, x) -> list(p)));
        http.createContext("/user/collection/list", Http.handler((p, x) -> list(p)));
        http.createContext("/collection/delete", Http.handler((p, x) -> delete(p)));
    }

    /** The stored form of a message: its body (the chat message's JSON) and the stanza naming its sender. */
    private static String messageOf(String userId, int type, String content, String packetId, long time) {
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("content", content);
        body.put("fromUserId", userId);
        body.put("packetId", packetId);
        body.put("timeSend", time);
        JSONObject msg = new JSONObject();
        msg.put("message", "<message from=\"" + userId + "\" type=\"chat\" id=\"" + packetId + "\"/>");
        msg.put("body", body.toJSONString());
        return msg.toJSONString();
    }

    private synchronized JSONObject add(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String url = p.get("url") == null ? "" : p.get("url").trim();
        String msg = p.get("msg");
        if (url.isEmpty() && Http.empty(msg)) {
            return Http.fail(Http.ARGUMENT_EMPTY, "url or msg is required");
        }
        String msgId = Http.empty(p.get("msgId")) ? "" : p.get("msgId").trim();
        for (JSONObject item : items) {
            if (item.getString("userId").equals(a.userId) && item.getString("url").equals(url)
                    && item.getString("msgId").equals(msgId) && (msg == null || msg.equals(item.getString("msg")))) {
                return Http.ok(item);
            }
        }
        JSONObject item = new JSONObject();
        String id = String.valueOf(nextId++);
        long now = System.currentTimeMillis() / 1000;
        int type = Http.empty(p.get("type")) ? 1 : Integer.parseInt(p.get("type").trim());
        item.put("emojiId", id);
        item.put("userId", a.userId);
        item.put("url", url);
        item.put("msgId", msgId);
        item.put("type", type);
        item.put("createTime", now);
        // a picture (type 1) is kept as an image message (chat type 2)
        item.put("msg", !Http.empty(msg) ? msg : messageOf(a.userId, 2, url, msgId.isEmpty() ? "c" + id : msgId, now));
        items.add(item);
        return Http.ok(item);
    }

    private synchronized JSONObject list(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONArray mine = new JSONArray();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getString("userId").equals(a.userId)) {
                mine.add(items.get(i));
            }
        }
        return Http.ok(mine);
    }

    private synchronized JSONObject delete(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        for (JSONObject item : items) {
            if (item.getString("emojiId").equals(p.get("emojiId")) && item.getString("userId").equals(a.userId)) {
                items.remove(item);
                return Http.ok(null);
            }
        }
        return Http.fail(Http.ERROR, "No such item");
    }
}
