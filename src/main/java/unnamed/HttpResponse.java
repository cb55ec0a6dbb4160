/*
 * Keeps the request and raw response text; getContent returns that text unparsed, as
 * ConfigUpdateTask saves it.
 */
package unnamed;

public abstract class HttpResponse {
    protected HttpRequest request;
    private String content;

    public HttpResponse(HttpRequest request, String content) {
        this.request = request;
        this.content = content;
    }

    public final String getContent() {
        return content;
    }
}
