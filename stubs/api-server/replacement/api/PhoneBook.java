// Replacement for the app's HTTP API (the real server can't be had): the numbers of a phone's
// address book matched to registered users, and the invite sent to a number that is not.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

/**
 * POST /contact/query and /contact/upload (telephone: numbers joined by commas): one
 * ContactQueryBean (userId, phone: the number as sent, telephone: as registered, business) for
 * each number a user other than the caller registered with, with or without the area code.
 * /contact/invite (to: a number): the invite link for it (to, url: the download page naming the
 * caller, as "my QR code" holds it).
 */
final class PhoneBook {

    private final ApiServer server;
    private final Accounts accounts;

    PhoneBook(ApiServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/contact/query", Http.handler((p, x) -> match(p)));
        http.createContext("/contact/upload", Http.handler((p, x) -> match(p)));
        http.createContext("/contact/invite", Http.handler((p, x) -> invite(p)));
    }

    private static String digits(String number) {
        StringBuilder sb = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private JSONObject match(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("telephone"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "telephone is required");
        }
        JSONArray found = new JSONArray();
        for (String sent : p.get("telephone").split(",")) {
            String number = digits(sent);
            if (number.isEmpty()) {
                continue;
            }
            // As registered, or with the area code in front (find also knows ids: those are no numbers).
            Accounts.Account a = accounts.find(number);
            if (a == null || !number.equals(a.telephone)) {
                Accounts.Account withCode = number.length() > 11 ? accounts.find(number.substring(number.length() - 11)) : null;
                a = withCode != null && number.equals(withCode.areaCode + withCode.telephone) ? withCode : null;
            }
            if (a == null || a.userId.equals(me.userId)) {
                continue;
            }
            JSONObject bean = new JSONObject();
            bean.put("userId", a.userId);
            bean.put("phone", sent.trim());
            bean.put("telephone", a.telephone);
            bean.put("business", false);
            found.add(bean);
        }
        return Http.ok(found);
    }

    private JSONObject invite(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("to")) || digits(p.get("to")).isEmpty()) {
            return Http.fail(Http.ARGUMENT_EMPTY, "to is required");
        }
        JSONObject data = new JSONObject();
        data.put("to", p.get("to").trim());
        data.put("url", server.baseUrl() + "/im-download.html?action=user&shikuId=" + me.userId);
        return Http.ok(data);
    }
}
