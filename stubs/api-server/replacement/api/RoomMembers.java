// Replacement for the app's HTTP API (the real server can't be had): the members of the rooms
// Rooms keeps (invite into a room, settings of one member, remove members or leave).
package replacement.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * POST /room/member/update (roomId; text: a JSON array of user ids to add, or userId with a
 * member's settings such as offlineNoPushMsg), /room/invite (roomId; text: a JSON array of user ids
 * to add, as /room/member/update), /room/member/delete (roomId; text: a JSON array of
 * user ids, or userId: one member leaves), /room/member/list (roomId: the room with its members), /room/member/add (roomId,
 * text: a JSON array of user ids; 1020200 for a non-owner in a room that needs approval).
 * Members the owner removes are banned from the room's XMPP room (its jid on the conference service),
 * and become its members again when invited again (the XMPP server the log-in reply names).
 */
final class RoomMembers {

    private final ApiServer server;
    private final Accounts accounts;
    private final Rooms rooms;
    /** roomId/userId of the members the owner removed, kept out of the XMPP room (guarded by rooms). */
    private final Set<String> removed = new HashSet<>();

    RoomMembers(ApiServer server, Accounts accounts, Rooms rooms) {
        this.server = server;
        this.accounts = accounts;
        this.rooms = rooms;
    }

    void mount(HttpServer http) {
        http.createContext("/room/member/update", Http.handler((p, x) -> update(p)));
        http.createContext("/room/invite", Http.handler((p, x) -> update(p)));
        http.createContext("/room/member/add", Http.handler((p, x) -> add(p)));
        http.createContext("/room/member/delete", Http.handler((p, x) -> delete(p)));
        http.createContext("/room/member/list", Http.handler((p, x) -> list(p)));
    }

    private static List<String> ids(Map<String, String> p) {
        List<String> ids = new ArrayList<>();
        if (!Http.empty(p.get("text"))) {
            for (Object id : JSON.parseArray(p.get("text"))) {
                ids.add(String.valueOf(id));
            }
        } else if (!Http.empty(p.get("userId"))) {
            ids.add(p.get("userId").trim());
        }
        return ids;
    }

    private static int indexOf(JSONArray members, String userId) {
        for (int i = 0; i < members.size(); i++) {
            if (userId.equals(members.getJSONObject(i).getString("userId"))) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject update(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject room;
        List<String> back = new ArrayList<>();
        synchronized (rooms) {
            room = rooms.room(p.get("roomId"));
            if (room == null) {
                return Http.fail(Http.ERROR, "No such room");
            }
            JSONArray members = room.getJSONArray("members");
            if (indexOf(members, me.userId) < 0) {
                return Http.fail(Http.ERROR, "Not a member of this room");
            }
            if (Http.empty(p.get("text")) && !Http.empty(p.get("userId"))) {
                int i = indexOf(members, p.get("userId").trim());
                if (i < 0) {
                    return Http.fail(Http.ERROR, "Not a member of this room");
                }
                if (p.get("offlineNoPushMsg") != null) {
                    members.getJSONObject(i).put("offlineNoPushMsg", "1".equals(p.get("offlineNoPushMsg")) ? 1 : 0);
                }
                return Http.ok(null);
            }
            List<String> ids = ids(p);
            for (String id : ids) {
                if (accounts.byId(id) == null) {
                    return Http.fail(Http.ERROR, "No such user: " + id);
                }
            }
            for (String id : ids) {
                if (indexOf(members, id) < 0) {
                    Accounts.Account a = accounts.byId(id);
                    JSONObject m = new JSONObject();
                    m.put("userId", a.userId);
                    m.put("nickname", a.nickName);
                    m.put("role", 3);
                    m.put("createTime", System.currentTimeMillis() / 1000);
                    members.add(m);
                    if (removed.remove(room.getString("id") + "/" + id)) {
                        back.add(id);
                    }
                }
            }
            room.put("userSize", members.size());
        }
        affiliate(room, back, true);
        return Http.ok(null);
    }

    /** Adds the users of text (a JSON array); in a room that needs approval only its owner may. */
    private JSONObject add(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("text"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "text is required");
        }
        synchronized (rooms) {
            JSONObject room = rooms.room(p.get("roomId"));
            if (room != null && room.getIntValue("isNeedVerify") == 1 && !me.userId.equals(room.getString("userId"))) {
                return Http.fail(Rooms.NEED_VERIFY, "The owner approves who joins this room");
            }
            return update(p);
        }
    }

    private JSONObject delete(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject room;
        List<String> out = new ArrayList<>();
        synchronized (rooms) {
            room = rooms.room(p.get("roomId"));
            if (room == null) {
                return Http.fail(Http.ERROR, "No such room");
            }
            JSONArray members = room.getJSONArray("members");
            List<String> ids = ids(p);
            boolean owner = me.userId.equals(room.getString("userId"));
            for (String id : ids) {
                // Only the owner removes others; anyone may leave.
                if (!owner && !id.equals(me.userId)) {
                    return Http.fail(Http.ERROR, "Only the owner removes members");
                }
            }
            for (String id : ids) {
                int i = indexOf(members, id);
                if (i >= 0) {
                    members.remove(i);
                    if (!id.equals(me.userId) && removed.add(room.getString("id") + "/" + id)) {
                        out.add(id);
                    }
                }
            }
            room.put("userSize", members.size());
        }
        affiliate(room, out, false);
        return Http.ok(null);
    }

    /**
     * Logged in as the room's owner on the XMPP server (as ChatRecords logs in as the caller): bans
     * these users from the room, which takes them out of it and keeps them out, or (in) makes them its
     * members again, so that their apps join it again. A room the XMPP server lacks has nobody in it.
     */
    private void affiliate(JSONObject room, List<String> ids, boolean in) {
        if (ids.isEmpty()) {
            return;
        }
        Accounts.Account owner = accounts.byId(room.getString("userId"));
        JSONObject where = server.serverAddresses();
        String domain = where.getString("xmppDomain");
        String jid = room.getString("jid");
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost(where.getString("xmppHost")).setPort(where.getIntValue("xmppPort")).setServiceName(domain)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setSendPresence(false).build());
        try {
            c.connect();
            c.login(owner.userId, owner.password, "rooms-" + UUID.randomUUID().toString().substring(0, 8));
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(c)
                    .getMultiUserChat(jid.contains("@") ? jid : jid + "@conference." + domain);
            for (String id : ids) {
                if (in) {
                    muc.grantMembership(id + "@" + domain);
                } else {
                    muc.banUser(id + "@" + domain, null);
                }
            }
        } catch (Exception e) {
            System.out.println("[api-server] room " + jid + " on the XMPP server: " + e);
        } finally {
            c.disconnect();
        }
    }

    private JSONObject list(Map<String, String> p) {
        if (accounts.byToken(p.get("access_token")) == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        synchronized (rooms) {
            JSONObject room = rooms.room(p.get("roomId"));
            return room == null ? Http.fail(Http.ERROR, "No such room") : Http.ok(room); // the room with its members
        }
    }
}
