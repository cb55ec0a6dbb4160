// Replacement for the app's HTTP API (the real server can't be had): the home tab's data and the
// pages its tiles open.
package replacement.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * POST /home/data (df, os, userid) answers the home data itself (no envelope): the experts (the
 * users named by -Dapi.experts, a comma list of user ids, that exist), the IoT summary (this server
 * knows no devices), the next approved live (none: an empty one dated now) and the caller's role
 * (1: a live admin, -Dapi.liveAdmins).
 * /nav/... answers a small page of the tool the tile names.
 */
final class HomeData {

    private final Accounts accounts;
    private final LiveApplications lives;

    HomeData(Accounts accounts, LiveApplications lives) {
        this.accounts = accounts;
        this.lives = lives;
    }

    void mount(HttpServer http) {
        http.createContext("/home/data", this::home);
        http.createContext("/nav/", this::page);
    }

    private void home(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = Http.params(exchange);
            JSONObject home = new JSONObject();
            JSONArray experts = new JSONArray();
            for (String id : System.getProperty("api.experts", "").split(",")) {
                Accounts.Account a = id.trim().isEmpty() ? null : accounts.byId(id.trim());
                if (a != null) {
                    JSONObject e = new JSONObject();
                    e.put("caption", a.nickName);
                    e.put("scaption", a.company == null ? "" : a.company);
                    e.put("skey", a.description == null ? "" : a.description);
                    e.put("img", "avatar/" + a.userId);
                    e.put("url", a.userId);
                    experts.add(e);
                }
            }
            home.put("experts", experts);
            JSONObject iot = new JSONObject();
            iot.put("caption", "0");
            iot.put("scaption", "0");
            iot.put("skey", "0");
            home.put("iot", iot);
            Date now = new Date();
            JSONObject live = new JSONObject();
            live.put("title", "");
            live.put("authorname", "");
            live.put("authorhead", "");
            live.put("prettydate", new SimpleDateFormat("yyyy-MM-dd").format(now));
            live.put("prettytime", new SimpleDateFormat("HH:mm").format(now));
            live.put("fireDatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            JSONObject next = lives.nextLive();
            home.put("live", next != null ? next : live);
            JSONObject user = new JSONObject();
            Accounts.Account me = Http.empty(p.get("userid")) ? null : accounts.byId(p.get("userid").trim());
            if (me != null) {
                user.put("userId", me.userId);
                user.put("nickName", me.nickName);
            }
            user.put("roleid", me != null && LiveApplications.isAdmin(me.userId) ? 1 : 0);
            home.put("user", user);
            Http.send(exchange, 200, home);
        } finally {
            exchange.close();
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        try {
            String tool = exchange.getRequestURI().getPath().substring("/nav/".length());
            String query = exchange.getRequestURI().getQuery();
            String html = "<html><head><meta charset=\"utf-8\"><title>" + tool + "</title></head><body><h1>" + tool
                    + "</h1><p>" + (query == null ? "" : query.replaceAll("token=[^&]*", "").replace('&', ' ').replace('<', ' ')) + "</p></body></html>";
            AppUpdates.sendBytes(exchange, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }
}
