/*
 * Parses a type-22 reply, keeping the byte after the header as status and any further bytes as
 * body2.
 */
package unnamed;

/**
 * Response with a result byte and optional returned data (type 22).
 */
public final class DataResponse extends ResponseReader {

    public byte status;
    public byte[] body2;

    public DataResponse(DataChannel channel) {
        super((byte) 22, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        if (body.length < 3) {
            return false;
        }
        status = body[2];   //请求响应结果

        if (body[1] == 0) {
            return true;
        }
        else{
            // The declared length must match what was read. For example, body[1]=4 needs a 6-byte
            // body and yields a 3-byte body2 from indices 3 to 5.
            if(body.length != (2+body[1])){
                return false;
            }
            body2 = new byte[body[1]-1];
            System.arraycopy(body, 3, body2, 0, body2.length);

            return true;
        }

    }
}
