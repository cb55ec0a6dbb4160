// Replacement for the app's HTTP API (the real server can't be had): companies (teams) created by
// users.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /company/create (access_token, companyName, createUserId): the logged-in user creates a
 * company of a name no other company has; a user creates one company at most. GET /company/get
 * answers the company of the logged-in user.
 */
final class Companies {

    static final class Company {
        String id;
        String name;
        String createUserId;
        long createTime;
    }

    private final Accounts accounts;
    private final List<Company> companies = new ArrayList<>();
    private int nextId = 1;

    Companies(Accounts accounts) {
        this.accounts = accounts;
    }

    void mount(HttpServer http) {
        http.createContext("/company/create", Http.handler((p, x) -> create(p)));
        http.createContext("/company/get", Http.handler((p, x) -> get(p)));
    }

    private static JSONObject data(Company c) {
        JSONObject data = new JSONObject();
        data.put("id", c.id);
        data.put("companyName", c.name);
        data.put("createUserId", c.createUserId);
        data.put("createTime", c.createTime);
        return data;
    }

    private Company ofUser(String userId) {
        for (Company c : companies) {
            if (c.createUserId.equals(userId)) {
                return c;
            }
        }
        return null;
    }

    private synchronized JSONObject create(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        String name = p.get("companyName");
        if (Http.empty(name)) {
            return Http.fail(Http.ARGUMENT_EMPTY, "companyName is required");
        }
        if (!Http.empty(p.get("createUserId")) && !a.userId.equals(p.get("createUserId").trim())) {
            return Http.fail(Http.ERROR, "A company is created by the logged-in user only");
        }
        if (ofUser(a.userId) != null) {
            return Http.fail(Http.ERROR, "You have already created a company");
        }
        for (Company c : companies) {
            if (c.name.equalsIgnoreCase(name.trim())) {
                return Http.fail(Http.ERROR, "A company of this name exists");
            }
        }
        Company c = new Company();
        c.id = String.valueOf(nextId++);
        c.name = name.trim();
        c.createUserId = a.userId;
        c.createTime = System.currentTimeMillis() / 1000;
        companies.add(c);
        return Http.ok(data(c));
    }

    private synchronized JSONObject get(Map<String, String> p) {
        Accounts.Account a = accounts.byToken(p.get("access_token"));
        if (a == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        Company c = ofUser(a.userId);
        return c == null ? Http.fail(Http.ERROR, "No company") : Http.ok(data(c));
    }
}
