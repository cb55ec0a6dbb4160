/*
 * Holds one exchange's result: all three fields are final and set once in the constructor, and
 * headers keeps the caller's map reference as given.
 */
package cn.jpush.android.http;

import java.util.List;
import java.util.Map;

/**
 * Status code, headers and body text of one HTTP exchange.
 */
public final class HttpResponse {

    public final int code;
    public final Map<String, List<String>> headers;
    public final String body;

    public HttpResponse(int code, Map<String, List<String>> headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public String toString() {
        return "HttpResponse{code=" + code + ", headers=" + headers + ", body=" + body + "}";
    }
}
