// Replacement for the app's HTTP API (the real server can't be had): the configuration the app
// fetches at start (ConfigBean) and the caller's country.
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

/**
 * GET /config (and GET /) answers the configuration, its addresses derived from this server's own
 * address; /location/country answers the country of the caller's address when the server was
 * told one (-Dapi.country), and no country otherwise (a loopback caller has none).
 */
final class Config {

    private final ApiServer server;

    Config(ApiServer server) {
        this.server = server;
    }

    void mount(HttpServer http) {
        http.createContext("/config", Http.handler((p, x) -> config()));
        http.createContext("/location/country", Http.handler(this::country));
        http.createContext("/", exchange -> {
            if ("/".equals(exchange.getRequestURI().getPath())) {
                Http.handler((p, x) -> config()).handle(exchange);
            } else {
                Http.send(exchange, 404, Http.fail(Http.ERROR, "no such endpoint: " + exchange.getRequestURI().getPath()));
                exchange.close();
            }
        });
    }

    private JSONObject config() {
        JSONObject data = new JSONObject();
        data.put("apiUrl", server.baseUrl());
        data.put("versionCode", System.getProperty("api.versionCode", "1"));
        data.put("versionName", System.getProperty("api.versionName", "1.0"));
        data.put("minAppVersion", Integer.getInteger("api.minAppVersion", 0));
        data.put("mall", 0);
        data.putAll(server.serverAddresses());
        return Http.ok(data);
    }

    private JSONObject country(Map<String, String> params, HttpExchange exchange) {
        JSONObject data = new JSONObject();
        data.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        String country = System.getProperty("api.country", "");
        if (!country.isEmpty()) {
            data.put("country", country);
        }
        return Http.ok(data);
    }
}
