/*
 * Base for API requests: a subclass supplies the body text and parses the reply into an
 * HttpResult, while HttpTask reads the method and url.
 */
package com.sellaren.sdkdemo.api;

public abstract class HttpRequest {
    /**
     * -1 until the constructor stores the caller's id.
     */
    protected int requestId = -1;
    protected String method;
    /**
     * Not set here; a subclass must assign it, because HttpTask returns null when the url is null.
     */
    protected String url;

    public HttpRequest(int id, String method) {
        this.requestId = id;
        this.method = method;
    }

    public abstract String getContent();

    public abstract HttpResult parseResponse(String response);

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }
}
