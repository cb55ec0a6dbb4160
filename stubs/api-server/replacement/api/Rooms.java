// Replacement for the app's HTTP API (the real server can't be had):
// group chat rooms (create, read, join, list all, search by name).
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /room/add (jid, name, desc, showRead, isNeedVerify): the logged-in user creates a room and is
 * its first member. /room/get (roomId) answers the room with its members and pending join requests;
 * /room/join (roomId) adds the logged-in user to its members (1020200 when the room needs the
 * owner's approval). /room/list (pageIndex, pageSize): all rooms, newest first;
 * /room/list/joined (roomName): rooms whose name holds it, or without it the caller's rooms.
 */
final class Rooms {

    /** The answer of a join (or a direct add) that the room's owner has to approve. */
    static final int NEED_VERIFY = 1020200;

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
        http.createContext("/room/list", Http.handler((p, x) -> list(p)));
        http.createContext("/room/list/joined", Http.handler((p, x) -> search(p)));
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
        room.put("isNeedVerify", "1".equals(p.get("isNeedVerify")) ? 1 : 0);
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

    /** The room holding the join request with this id, or null. */
    synchronized JSONObject roomOfInvite(String inviteId) {
        for (JSONObject room : rooms.values()) {
            JSONArray invites = room.getJSONArray("invites");
            for (int i = 0; invites != null && i < invites.size(); i++) {
                if (inviteId.equals(invites.getJSONObject(i).getString("id"))) {
                    return room;
                }
            }
        }
        return null;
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
        // A room that needs the owner's approval takes a join request (/room/join/apply) instead.
        if (room.getIntValue("isNeedVerify") == 1 && !a.userId.equals(room.getString("userId"))) {
            return Http.fail(NEED_VERIFY, "The owner approves who joins this room");
        }
        members.add(member(a, 3));
        room.put("userSize", members.size());
        return Http.ok(null);
    }

    /** A room as the lists answer it: without its members and join requests. */
    private static JSONObject summary(JSONObject room) {
        JSONObject s = new JSONObject(new LinkedHashMap<>(room));
        s.remove("members");
        s.remove("invites");
        return s;
    }

    /** All rooms, newest first, a page (pageIndex from 0, pageSize) at a time. */
    private synchronized JSONObject list(Map<String, String> p) {
        if (accounts.byToken(p.get("access_token")) == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        int index = Http.empty(p.get("pageIndex")) ? 0 : Integer.parseInt(p.get("pageIndex").trim());
        int size = Http.empty(p.get("pageSize")) ? 50 : Integer.parseInt(p.get("pageSize").trim());
        List<JSONObject> all = new ArrayList<>(rooms.values());
        java.util.Collections.reverse(all);
        JSONArray page = new JSONArray();
        for (int i = index * size; i < all.size() && i < (index + 1) * size; i++) {
            page.add(summary(all.get(i)));
        }
        return Http.ok(page);
    }

    /** Rooms whose name holds roomName (any case); without a name, the rooms the caller is in. */
    private synchronized JSONObject search(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String name = p.get("roomName") == null ? "" : p.get("roomName").trim().toLowerCase();
        JSONArray found = new JSONArray();
        for (JSONObject room : rooms.values()) {
            boolean hit = name.isEmpty() ? room.getJSONArray("members").toJSONString().contains("\"" + a.userId + "\"")
                    : room.getString("name").toLowerCase().contains(name);
            if (hit) {
                found.add(summary(room));
            }
        }
        return Http.ok(found);
    }
}
