// Replacement for the app's HTTP API (the real server can't be had): the logged-in user's invite
// link, which "my QR code" holds.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

/**
 * GET /user/invite/qrcode: the address of the app's download page naming the logged-in user, in
 * the form the app's scanner reads back ("...im-download.html?action=user&shikuId=userId").
 */
final class Invites {

    private final ApiServer server;
    private final Accounts accounts;

    Invites(ApiServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/user/invite/qrcode", Http.handler((p, x) -> invite(p)));
    }

    private JSONObject invite(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        JSONObject data = new JSONObject();
        data.put("url", server.baseUrl() + "/im-download.html?action=user&shikuId=" + a.userId);
        return Http.ok(data);
    }
}
