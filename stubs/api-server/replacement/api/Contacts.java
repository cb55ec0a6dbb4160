// Replacement for the app's HTTP API (the real server can't be had): the calls that change who an
// account follows (add, remark, blacklist, delete), kept in Friends' attention lists.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

/**
 * POST /friends/attention/add (toUserId): follows; answers AddAttentionResult type 1 (a request the
 * other side has to agree to), 2 (the other side follows already: both are friends now) or 5 (the
 * other side has blacklisted the caller). /friends/remark (toUserId, remarkName),
 * /friends/blacklist/add and /friends/blacklist/delete (toUserId), /friends/delete (toUserId: both
 * sides stop following each other).
 */
final class Contacts {

    private final Accounts accounts;
    private final Friends friends;

    Contacts(Accounts accounts, Friends friends) {
        this.accounts = accounts;
        this.friends = friends;
    }

    void mount(HttpServer http) {
        http.createContext("/friends/attention/add", Http.handler((p, x) -> add(p)));
        http.createContext("/friends/remark", Http.handler((p, x) -> remark(p)));
        http.createContext("/friends/blacklist/add", Http.handler((p, x) -> blacklist(p, 1)));
        http.createContext("/friends/blacklist/delete", Http.handler((p, x) -> blacklist(p, 0)));
        http.createContext("/friends/delete", Http.handler((p, x) -> delete(p)));
    }

    /** The entry for toUserId in owner's attention list, or null. */
    private JSONObject entry(String ownerId, String toUserId) {
        for (JSONObject e : friends.of(ownerId)) {
            if (toUserId.equals(e.getString("toUserId"))) {
                return e;
            }
        }
        return null;
    }

    private JSONObject follow(Accounts.Account owner, Accounts.Account to, int status) {
        JSONObject e = entry(owner.userId, to.userId);
        if (e == null) {
            e = new JSONObject();
            e.put("userId", owner.userId);
            e.put("toUserId", to.userId);
            e.put("toNickName", to.nickName);
            e.put("accid", to.userId);
            e.put("telephone", to.telephone == null ? "" : to.telephone);
            // The name's spellings: initials and the whole name, lower case.
            StringBuilder initials = new StringBuilder();
            for (String word : to.nickName.trim().split("\\s+")) {
                initials.append(word.isEmpty() ? "" : word.substring(0, 1));
            }
            e.put("shortcut", initials.toString().toLowerCase());
            e.put("fullcut", to.nickName.replaceAll("\\s", "").toLowerCase());
            e.put("blacklist", 0);
            e.put("createTime", System.currentTimeMillis() / 1000);
            friends.of(owner.userId).add(e);
        }
        e.put("status", status);
        return e;
    }

    private JSONObject add(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        Accounts.Account to = Http.empty(p.get("toUserId")) ? null : accounts.byId(p.get("toUserId").trim());
        if (to == null || to.userId.equals(me.userId)) {
            return Http.fail(Http.ERROR, "No such user");
        }
        JSONObject result = new JSONObject();
        result.put("fromUserId", me.userId);
        result.put("toUserId", to.userId);
        synchronized (friends) {
            JSONObject back = entry(to.userId, me.userId);
            if (back != null && back.getIntValue("blacklist") == 1) {
                result.put("type", 5);
            } else if (back != null && back.getIntValue("status") >= 1) {
                follow(me, to, 2);
                back.put("status", 2);
                result.put("type", 2);
            } else {
                follow(me, to, 1);
                result.put("type", 1);
            }
        }
        return Http.ok(result);
    }

    private JSONObject remark(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        synchronized (friends) {
            JSONObject e = Http.empty(p.get("toUserId")) ? null : entry(me.userId, p.get("toUserId").trim());
            if (e == null) {
                return Http.fail(Http.ERROR, "Not a friend");
            }
            e.put("remarkName", p.get("remarkName") == null ? "" : p.get("remarkName").trim());
        }
        return Http.ok(null);
    }

    private JSONObject blacklist(Map<String, String> p, int flag) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        Accounts.Account to = Http.empty(p.get("toUserId")) ? null : accounts.byId(p.get("toUserId").trim());
        if (to == null || to.userId.equals(me.userId)) {
            return Http.fail(Http.ERROR, "No such user");
        }
        synchronized (friends) {
            JSONObject e = entry(me.userId, to.userId);
            if (e == null) {
                if (flag == 0) {
                    return Http.fail(Http.ERROR, "Not in the blacklist");
                }
                e = follow(me, to, 0);
            }
            e.put("blacklist", flag);
            if (flag == 0 && e.getIntValue("status") == 0) {
                // Nobody followed before the blacklist: the entry goes with it.
                friends.of(me.userId).remove(e);
            }
        }
        return Http.ok(null);
    }

    private JSONObject delete(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String to = p.get("toUserId") == null ? "" : p.get("toUserId").trim();
        synchronized (friends) {
            JSONObject e = entry(me.userId, to);
            if (e == null) {
                return Http.fail(Http.ERROR, "Not a friend");
            }
            friends.of(me.userId).remove(e);
            JSONObject back = entry(to, me.userId);
            if (back != null && back.getIntValue("blacklist") == 0) {
                friends.of(to).remove(back);
            }
        }
        return Http.ok(null);
    }
}
