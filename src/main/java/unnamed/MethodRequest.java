package unnamed;

/**
 * Base for requests that name an HTTP method; HttpClient dispatches on that method string.
 */
public abstract class MethodRequest extends HttpRequest {
    public MethodRequest(int type, String method) {
        super(2);
        this.method = method;
    }

    public MethodRequest(int type) {
        super(type);
    }
}
