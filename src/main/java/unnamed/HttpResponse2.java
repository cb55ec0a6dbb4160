package unnamed;

/**
 * Keeps the originating request and the raw body text, which callers may persist as is.
 */
public abstract class HttpResponse2 {
    protected HttpRequest request;
    private String content;

    public HttpResponse2(HttpRequest request, String content) {
        this.request = request;
        this.content = content;
    }

    public final String getContent() {
        return content;
    }
}
