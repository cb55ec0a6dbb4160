package unnamed;

/**
 * Describes one request for HttpClient: URL, optional query, HTTP method and body.
 */
public abstract class HttpRequest {
    protected String method;
    protected String query;
    protected int type;
    protected String url;

    public HttpRequest(int type) {
        this.type = -1;
        this.type = type;
    }

    public abstract HttpResponse parseResponse(String content);

    public abstract String getBody();
}
