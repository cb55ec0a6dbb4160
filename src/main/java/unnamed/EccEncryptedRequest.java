/*
 * Builds a type-8 request by joining the encryption key and the payload and encrypting them with
 * ECCUtil under the given public key. The ciphertext is framed as [type, length, ciphertext].
 */
package unnamed;

import com.sellaren.ulocksdk.core.ecc.ECCUtil;
import com.sellaren.ulocksdk.util.ByteUtils;

public class EccEncryptedRequest extends Message{
    private static final String TAG = "cx";
    private byte[] encryptionKey;
    private byte[] publicX;
    private byte[] publicY;
    private byte[] payload;

    public EccEncryptedRequest(byte[] payload, byte[] encKey, byte[] pub_x, byte[] pub_y){

        super((byte) 8);

        this.encryptionKey = encKey;
        // Each coordinate is re-encoded by encodeReversedHex and copied into an array one byte
        // longer, so the last byte of publicX and publicY stays zero.
        byte[] encodedX = ECCUtil.encodeReversedHex(pub_x);
        byte[] encodedY = ECCUtil.encodeReversedHex(pub_y);

        publicX = new byte[1+encodedX.length];
        publicY = new byte[1+encodedY.length];
        System.arraycopy(encodedX, 0, publicX, 0, encodedX.length);
        System.arraycopy(encodedY, 0, publicY, 0, encodedY.length);

        this.payload = payload;

        if(Logger.isEnabled()){
            Logger.debug(TAG, "Using ekey:" + encryptionKey.length);
        }

        // The key bytes come first and the payload follows, e.g. a 16-byte key and a 4-byte
        // payload make 20 plaintext bytes.
        byte[] ret = new byte[encryptionKey.length+this.payload.length];
        System.arraycopy(encryptionKey, 0, ret, 0, encryptionKey.length);
        System.arraycopy(this.payload, 0, ret, encryptionKey.length, this.payload.length);

        if (Logger.isEnabled())
            Logger.debug(TAG, "Before being encrypted:" + ret.length);

        ret = ECCUtil.encryptWithPublicKey(ret, ret.length, publicX, publicY);

        if (Logger.isEnabled())
            Logger.debug(TAG, "Encrypted: " + ret.length + "\n" + ByteUtils.bytesToHex(ret));

        bodyLength = ret.length;
        body = new byte[2+bodyLength];
        body[0] = this.type;
        // The ciphertext length goes in the single length byte, and the message totals that length
        // plus 2.
        body[1] = ByteUtils.toByte(bodyLength);
        System.arraycopy(ret, 0, body, 2, ret.length);

    }
}
/*
        APP请求加密指令

        消息类型08	1 字节
        消息总长度			1字节
        消息体
        加密数据包	 长度字节
 */
