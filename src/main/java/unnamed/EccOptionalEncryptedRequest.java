package unnamed;

import com.sellaren.ulocksdk.core.ecc.ECCUtil;
import com.sellaren.ulocksdk.util.ByteUtils;

/**
 * ECC非加密与加密共用
 */

public class EccOptionalEncryptedRequest extends Message{
    private static final String TAG = "cs";
    private byte[] encryptionKey;
    private byte[] publicX;
    private byte[] publicY;
    private byte[] payload;

    public EccOptionalEncryptedRequest(byte[] payload, byte[] encKey, byte[] pub_x, byte[] pub_y){

        super((byte) 3);

        this.encryptionKey = encKey;
        byte[] temp = ECCUtil.encodeReversedHex(pub_x);
        byte[] temp1 = ECCUtil.encodeReversedHex(pub_y);

        publicX = new byte[1+temp.length];
        publicY = new byte[1+temp1.length];
        System.arraycopy(temp, 0, publicX, 0, temp.length);
        System.arraycopy(temp1, 0, publicY, 0, temp1.length);

        this.payload = payload;

        if(Logger.isEnabled()){
            Logger.log(TAG, "Using ekey:" + encryptionKey.length);
        }

        byte[] ret;

        if(this.payload != null){

            ret = new byte[encryptionKey.length+this.payload.length];
            System.arraycopy(encryptionKey, 0, ret, 0, encryptionKey.length);
            System.arraycopy(this.payload, 0, ret, encryptionKey.length, this.payload.length);

            if (Logger.isEnabled())
                Logger.log(TAG, "Before being encrypted:" + ret.length);

            ret = ECCUtil.encryptWithPublicKey(ret, ret.length, publicX, publicY);

            if (Logger.isEnabled())
                Logger.log(TAG, "Encrypted: " + ret.length + "\n" + ByteUtils.bytesToHex(ret));
        }
        else{
            ret = encryptionKey;
        }

        if (ret == null || ret.length == 0) {
            Logger.error(TAG, "Null or wrong length. exit.");
            ret = null;
        }
        else {
            bodyLength = ret.length;
            body = new byte[2+bodyLength];
            body[0] = this.type;
            body[1] = ByteUtils.toByte(bodyLength);
            System.arraycopy(ret, 0, body, 2, ret.length);

            ret = body;
        }
        body = ret;

    }

}
