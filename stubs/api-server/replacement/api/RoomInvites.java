// Replacement for the app's HTTP API (the real server can't be had): requests to join the rooms
// Rooms keeps, which the owner agrees to or refuses (rooms that need the owner's approval).
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

/**
 * POST /room/join/apply (roomId, memo): the logged-in user asks to join; /room/invite/apply
 * (roomId, memo, memberId: ids joined by commas): a member asks to bring others in. Each answers
 * the requests made (MucRoom.Invites: id, roomId, userId and userName of the one asking, memberId
 * and memberName of the one to join, memo, createTime). The owner reads them with
 * /room/invite/list (roomId: the room with its invites) and settles one with /room/invite/agree
 * or /room/invite/reject (id); an agreed member is then added with /room/member/add.
 */
final class RoomInvites {

    private final Accounts accounts;
    private final Rooms rooms;
    private int nextId = 1;

    RoomInvites(Accounts accounts, Rooms rooms) {
        this.accounts = accounts;
        this.rooms = rooms;
    }

    void mount(HttpServer http) {
        http.createContext("/room/join/apply", Http.handler((p, x) -> apply(p, true)));
        http.createContext("/room/invite/apply", Http.handler((p, x) -> apply(p, false)));
        http.createContext("/room/invite/list", Http.handler((p, x) -> list(p)));
        http.createContext("/room/invite/agree", Http.handler((p, x) -> settle(p)));
        http.createContext("/room/invite/reject", Http.handler((p, x) -> settle(p)));
    }

    private static JSONArray invites(JSONObject room) {
        JSONArray invites = room.getJSONArray("invites");
        if (invites == null) {
            invites = new JSONArray();
            room.put("invites", invites);
        }
        return invites;
    }

    private static boolean isMember(JSONObject room, String userId) {
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.size(); i++) {
            if (userId.equals(members.getJSONObject(i).getString("userId"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject apply(Map<String, String> p, boolean self) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        synchronized (rooms) {
            JSONObject room = rooms.room(p.get("roomId"));
            if (room == null) {
                return Http.fail(Http.ERROR, "No such room");
            }
            if (!self && !isMember(room, me.userId)) {
                return Http.fail(Http.ERROR, "Not a member of this room");
            }
            String[] ids = self ? new String[]{me.userId} : String.valueOf(p.get("memberId")).split(",");
            JSONArray made = new JSONArray();
            for (String id : ids) {
                Accounts.Account member = accounts.byId(id.trim());
                if (id.trim().isEmpty()) {
                    continue;
                }
                if (member == null) {
                    return Http.fail(Http.ERROR, "No such user: " + id);
                }
                if (isMember(room, member.userId)) {
                    continue;
                }
                JSONObject invite = new JSONObject();
                invite.put("id", String.valueOf(nextId++));
                invite.put("roomId", room.getString("id"));
                invite.put("userId", me.userId);
                invite.put("userName", me.nickName);
                invite.put("memberId", member.userId);
                invite.put("memberName", member.nickName);
                invite.put("memo", p.get("memo") == null ? "" : p.get("memo"));
                invite.put("createTime", System.currentTimeMillis() / 1000);
                invites(room).add(invite);
                made.add(invite);
            }
            if (made.isEmpty()) {
                return Http.fail(Http.ERROR, "Already a member of this room");
            }
            return Http.ok(made);
        }
    }

    private JSONObject list(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        synchronized (rooms) {
            JSONObject room = rooms.room(p.get("roomId"));
            if (room == null) {
                return Http.fail(Http.ERROR, "No such room");
            }
            if (!me.userId.equals(room.getString("userId"))) {
                return Http.fail(Http.ERROR, "Only the owner reads the requests");
            }
            JSONObject answer = new JSONObject();
            answer.put("id", room.getString("id"));
            answer.put("jid", room.getString("jid"));
            answer.put("invites", invites(room));
            return Http.ok(answer);
        }
    }

    /** Agreeing and refusing both take the request out of the list; only the owner does either. */
    private JSONObject settle(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String id = p.get("id") == null ? "" : p.get("id").trim();
        synchronized (rooms) {
            JSONObject room = rooms.roomOfInvite(id);
            if (room == null) {
                return Http.fail(Http.ERROR, "No such request");
            }
            if (!me.userId.equals(room.getString("userId"))) {
                return Http.fail(Http.ERROR, "Only the owner answers requests");
            }
            JSONArray invites = invites(room);
            for (int i = 0; i < invites.size(); i++) {
                if (id.equals(invites.getJSONObject(i).getString("id"))) {
                    invites.remove(i);
                    break;
                }
            }
            return Http.ok(null);
        }
    }
}
