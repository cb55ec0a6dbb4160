/*
 * Parses a type-8 reply, keeping only the byte right after the header as result.
 */
package unnamed;

/**
 * Result response (type 8).
 */
public final class ResultResponse extends ResponseReader {

    public byte result;

    public ResultResponse(DataChannel channel) {
        super((byte) 8, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        // At least three bytes are needed, so the two header bytes and the result byte must all be
        // present.
        if (body == null || body.length < 3) {
            return false;
        }
        result = body[2];

        return true;
    }

}
