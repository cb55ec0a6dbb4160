/*
 * Parses a type-6 reply into a status byte and, for two-byte bodies, a value byte, which
 * getValueOrNull exposes as unsigned.
 */
package unnamed;

public final class StatusResponse extends ResponseReader {
    public byte status;
    private byte value;

    public StatusResponse(DataChannel channel) {
        super((byte) 6, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        if (body == null || body.length < 3) {
            return false;
        }
        if (bodyLength == 2) {
            status = body[2];
            value = body[3];
        }
        else {
            status = body[2];
        }

        return true;
    }

    public final Integer getValueOrNull()
    {
        // The value is returned only for status 0x00 or 0xf7, e.g. a value byte 0xC8 becomes 200;
        // with a one-byte body, value is never set by parsing.
        if (status == (byte)0x00 || status == (byte)0xf7) {
            return value & 0xff;
        }
        return null;
    }
}
