/*
 * Parses a type-18 reply by keeping the first byte after the two header bytes as state; bodies
 * under three bytes fail.
 */
package unnamed;

/**
 * State response (type 18).
 */
public final class StateResponse extends ResponseReader {

    public byte state;

    public StateResponse(DataChannel channel) {
        super((byte) 18, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        int tmpLength = bodyLength;

        if (body == null || body.length < 3) {
            return false;
        }
        state = body[2];

        return true;
    }

}
