/*
 * Shared base for responses carrying an integer ack code and a local parse error message.
 */
package unnamed;

public abstract class BaseAckResponse extends HttpResponse {
    protected int ack;
    protected String errorMessage;

    public BaseAckResponse(MethodRequest request, String string) {
        super(request, string);
    }

    public final int getAck() {
        return ack;
    }
}
