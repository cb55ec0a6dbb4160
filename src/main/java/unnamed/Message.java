/*
 * Base of protocol messages: a fixed type byte and a body that getBody exposes.
 */
package unnamed;

public abstract class Message {

    protected final byte type;
    protected byte[] body;
    protected int bodyLength;

    public Message(byte b) {
        type = b;
    }

    public final byte[] getBody() {
        return this.body;
    }

}
