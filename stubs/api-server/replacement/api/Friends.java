// Replacement for the app's HTTP API (the real server can't be had): the users each account
// follows (its friends), as the data download after a log-in fetches them.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each account's attention list (AttentionUser: userId, toUserId, toNickName, accid, remarkName, status,
 * blacklist, createTime). The friend endpoints that change it come with the contacts job.
 */
final class Friends {

    private final Accounts accounts;
    private final Map<String, List<JSONObject>> attention = new HashMap<>();

    Friends(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/friends/attention/list", Http.handler((p, x) -> list(p)));
    }

    synchronized List<JSONObject> of(String userId) {
        return attention.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private synchronized JSONObject list(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        return Http.ok(new JSONArray(new ArrayList<Object>(of(me.userId))));
    }
}
