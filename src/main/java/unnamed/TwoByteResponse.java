/*
 * Parses a type-3 reply into firstByte and, when the declared length is 2, secondByte as well.
 */
package unnamed;

public final class TwoByteResponse extends ResponseReader {
    public byte firstByte;
    public byte secondByte;

    public TwoByteResponse(DataChannel channel) {
        super((byte) 3, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        int tmpLength = bodyLength;

        if (body == null || body.length < 3) {
            return false;
        }
        // With any other declared length, only firstByte is read, and secondByte keeps its earlier
        // value.
        if (tmpLength == 2) {
            firstByte = body[2];
            secondByte = body[3];
        }
        else {
            firstByte = body[2];
        }

        return true;
    }

}
