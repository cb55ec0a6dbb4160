/*
 * Base result that keeps the request it answers and the raw reply body.
 */
package com.sellaren.sdkdemo.api;

public abstract class HttpResult {
    protected HttpRequest request;
    protected String body;

    public HttpResult(HttpRequest request, String body) {
        this.request = request;
        this.body = body;
    }
}
