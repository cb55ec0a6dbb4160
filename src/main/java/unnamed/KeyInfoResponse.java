package unnamed;

public final class KeyInfoResponse extends ResponseReader {

    public byte[] firstKey;
    public byte[] secondKey;
    public byte[] nonce;
    private byte[] flags;
/*B0 	消息类型（固定值：01）	1字节
    B1  消息体长度		1字节
    B2 ~ B25 密钥1		24字节
    B26 ~ B49 密钥2		24字节
    B50 ~ B57 Nonce		8字节

    B58   FLAG      1字节
*/
    public KeyInfoResponse(DataChannel channel) {
        super((byte) 1, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        if (body.length < 58) {
            return false;
        }
        firstKey = new byte[24];
        secondKey = new byte[24];
        nonce = new byte[8];
        flags = new byte[1];

        System.arraycopy(body, 2, firstKey, 0, 24);
        System.arraycopy(body, 26, secondKey, 0, 24);
        System.arraycopy(body, 50, nonce, 0, 8);
        if(body.length > 58 ){
            System.arraycopy(body, 58, flags, 0, 1);
        }

        return true;
    }
}
