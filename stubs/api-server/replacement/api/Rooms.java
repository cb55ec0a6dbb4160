// Replacement for the app's HTTP API (the real server can't be had): group chat rooms as far as a
// scanned room QR code needs them (create, read, join).
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST /room/add (jid, name, desc, showRead): the logged-in user creates a room and is its first
 * member. /room/get (roomId) answers the room with its members; /room/join (roomId) adds the
 * logged-in user to its members.
 */
final class Rooms {

    private final Accounts accounts;
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    private int nextId = 1;

    Rooms(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/room/add", Http.handler((p, x) -> add(p)));
        http.createContext("/room/get", Http.handler((p, x) -> get(p)));
        http.createContext("/room/join", Http.handler((p, x) -> join(p)));
    }

    private static JSONObject member(Accounts.Account a, int role) {
        JSONObject m = new JSONObject();
        m.put("userId", a.userId);
        m.put("nickname", a.nickName);
        m.put("role", role);
        m.put("createTime", System.currentTimeMillis() / 1000);
        return m;
    }

    private synchronized JSONObject add(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("jid")) || Http.empty(p.get("name"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "jid and name are required");
        }
        JSONObject room = new JSONObject();
        room.put("id", String.valueOf(nextId++));
        room.put("jid", p.get("jid").trim());
        room.put("name", p.get("name").trim());
        room.put("desc", p.get("desc") == null ? "" : p.get("desc"));
        room.put("userId", a.userId);
        room.put("nickname", a.nickName);
        room.put("showRead", "1".equals(p.get("showRead")) ? 1 : 0);
        room.put("createTime", System.currentTimeMillis() / 1000);
        JSONArray members = new JSONArray();
        members.add(member(a, 1));
        room.put("members", members);
        room.put("userSize", 1);
        rooms.put(room.getString("id"), room);
        return Http.ok(room);
    }

    /** The room with this id, or null; callers hold this object's lock while they change it. */
    synchronized JSONObject room(String roomId) {
        return rooms.get(roomId == null ? "" : roomId.trim());
    }

    private synchronized JSONObject get(Map<String, String> p) {
        if (accounts.byToken(p.get("access_token")) == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject room = rooms.get(p.get("roomId") == null ? "" : p.get("roomId").trim());
        return room == null ? Http.fail(Http.ERROR, "No such room") : Http.ok(room);
    }

    private synchronized JSONObject join(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject room = rooms.get(p.get("roomId") == null ? "" : p.get("roomId").trim());
        if (room == null) {
            return Http.fail(Http.ERROR, "No such room");
        }
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.size(); i++) {
            if (a.userId.equals(members.getJSONObject(i).getString("userId"))) {
                return Http.ok(null);
            }
        }
        members.add(member(a, 3));
        room.put("userSize", members.size());
        return Http.ok(null);
    }
}
