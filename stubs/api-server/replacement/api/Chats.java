// Replacement for the app's HTTP API (the real server can't be had): the chat endpoints the chat
// screens call besides XMPP. A recall (withdrawal) is recorded here before the app tells the peer
// over XMPP; the recalled message ids of each user are kept.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** POST /chat/room/recall: messageId, type (1 one-to-one, else a room), access_token. */
final class Chats {

    private final Accounts accounts;
    private final Map<String, Set<String>> recalled = new HashMap<>();

    Chats(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/chat/room/recall", Http.handler((p, x) -> recall(p)));
    }

    /** Whether this user recalled the message. */
    synchronized boolean isRecalled(String userId, String messageId) {
        return recalled.getOrDefault(userId, new HashSet<>()).contains(messageId);
    }

    private synchronized JSONObject recall(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("messageId"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "messageId is required");
        }
        recalled.computeIfAbsent(me.userId, k -> new HashSet<>()).add(p.get("messageId").trim());
        return Http.ok(new JSONArray());
    }
}
