// Replacement for the app's HTTP API (the real server can't be had): request and reply helpers.
package replacement.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app sends its parameters as a query string (OkHttp GET builders) or as a url-encoded form
 * (Volley POSTs) and reads a JSON envelope: resultCode (1 = success), resultMsg, data.
 */
final class Http {

    /** Codes the app tells apart (net.BaseResponse). */
    static final int OK = 1;
    static final int ERROR = 0;
    static final int ACCOUNT_INEXISTENCE = 1040101;
    static final int ACCOUNT_ERROR = 1040102;
    static final int ARGUMENT_EMPTY = 1010101;
    static final int NO_TOKEN = 1030101;
    static final int TOKEN_ERROR = 1030102;

    private Http() {
    }

    /** A handler that answers a JSON object built from the request's parameters. */
    interface Endpoint {
        JSONObject answer(Map<String, String> params, HttpExchange exchange) throws IOException;
    }

    static HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            try {
                Map<String, String> params = params(exchange);
                JSONObject reply = endpoint.answer(params, exchange);
                System.out.println("[api-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " -> " + reply.getIntValue("resultCode"));
                send(exchange, 200, reply);
            } catch (RuntimeException e) {
                e.printStackTrace();
                JSONObject reply = fail(ERROR, "server error: " + e);
                reply.remove("success");
                send(exchange, 500, reply);
            } finally {
                exchange.close();
            }
        };
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (type != null && type.contains("json")) {
                JSONObject json = JSON.parseObject(text);
                for (String key : json.keySet()) {
                    params.put(key, json.getString(key));
                }
            } else {
                parse(text, params);
            }
        }
        return params;
    }

    private static void parse(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("resultCode", OK);
        reply.put("resultMsg", "success");
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    /**
     * A refusal: the request was understood and answered ("success", which the app's JsonCallback
     * reads, so that the screen gets the resultCode and message); token errors make the app end
     * the session whatever "success" says.
     */
    static JSONObject fail(int code, String message) {
        JSONObject reply = new JSONObject();
        reply.put("resultCode", code);
        reply.put("resultMsg", message);
        reply.put("success", "true");
        return reply;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
