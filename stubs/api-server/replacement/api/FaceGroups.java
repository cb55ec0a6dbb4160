// Replacement for the app's HTTP API (the real server can't be had): face-to-face groups, where
// people in one place enter the same four digits and see each other before making a room.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * POST /room/face/join (partyId: four digits) puts the caller into the party of that code (the
 * first one opens it) and answers its members' user ids; /room/face/members (partyId) answers the
 * members (userId, nickName) to a member, an empty list to anyone else; /room/face/quit (partyId)
 * leaves it. A party closes when its last member leaves, or api.faceMinutes (default 10) after it
 * was opened.
 */
final class FaceGroups {

    private static final class Party {
        final long opened = System.currentTimeMillis();
        final Set<String> members = new LinkedHashSet<>();
    }

    private final Accounts accounts;
    private final Map<String, Party> parties = new HashMap<>();

    FaceGroups(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/room/face/join", Http.handler((p, x) -> join(p)));
        http.createContext("/room/face/members", Http.handler((p, x) -> members(p)));
        http.createContext("/room/face/quit", Http.handler((p, x) -> quit(p)));
    }

    /** The open party of this code, or null (an expired one is closed here). */
    private Party party(String code) {
        Party party = parties.get(code);
        long life = Long.getLong("api.faceMinutes", 10) * 60000L;
        if (party != null && (party.members.isEmpty() || System.currentTimeMillis() - party.opened > life)) {
            parties.remove(code);
            return null;
        }
        return party;
    }

    private static String code(Map<String, String> p) {
        String code = p.get("partyId") == null ? "" : p.get("partyId").trim();
        return code.matches("\\d{4}") ? code : null;
    }

    private synchronized JSONObject join(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String code = code(p);
        if (code == null) {
            return Http.fail(Http.ARGUMENT_EMPTY, "Four digits are required");
        }
        Party party = party(code);
        if (party == null) {
            party = new Party();
            parties.put(code, party);
        }
        party.members.add(me.userId);
        return Http.ok(new JSONArray(new ArrayList<Object>(party.members)));
    }

    private synchronized JSONObject members(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String code = code(p);
        Party party = code == null ? null : party(code);
        List<Object> list = new ArrayList<>();
        if (party != null && party.members.contains(me.userId)) {
            for (String id : party.members) {
                Accounts.Account a = accounts.byId(id);
                JSONObject m = new JSONObject();
                m.put("userId", id);
                m.put("nickName", a == null ? id : a.nickName);
                list.add(m);
            }
        }
        return Http.ok(new JSONArray(list));
    }

    private synchronized JSONObject quit(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String code = code(p);
        Party party = code == null ? null : party(code);
        if (party != null) {
            party.members.remove(me.userId);
            party(code);
        }
        return Http.ok(null);
    }
}
