package unnamed;

public abstract class Message2 {

    protected final byte type;
    protected byte[] body;
    protected int bodyLength;

    public Message2(byte b) {
        type = b;
    }

    public final byte[] getBody() {
        return this.body;
    }

}
