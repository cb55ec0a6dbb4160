/*
 * Builds a type-2 request. A 12-byte header and the data are joined, and, only if ECCUtil accepts
 * the public key, encrypted with it and framed as [type, length, ciphertext]. When the key is
 * rejected, no body is assigned here.
 */
package unnamed;

import com.sellaren.ulocksdk.core.ecc.ECCUtil;
import com.sellaren.ulocksdk.util.ByteUtils;

public class EccKeyExchangeRequest extends Message{
    private static final String TAG = "cn";
    /**
     * Fixed at 12 bytes: a shorter header is zero-padded, and a longer one makes the arraycopy in
     * the constructor throw.
     */
    private byte[] header = new byte[12];
    private byte[] data;
    private byte[] publicX;
    private byte[] publicY;

    public EccKeyExchangeRequest(byte[] header, byte[] data, byte[] pub_x, byte[] pub_y){

        super((byte) 2);
        System.arraycopy(header, 0, this.header, 0, header.length); //拷贝头部数据
        this.data = data;

        byte[] encodedX = ECCUtil.encodeReversedHex(pub_x);
        byte[] encodedY = ECCUtil.encodeReversedHex(pub_y);

        // Each encoded coordinate goes into an array one byte longer, whose last byte stays zero.
        publicX = new byte[1+encodedX.length];
        publicY = new byte[1+encodedY.length];
        System.arraycopy(encodedX, 0, publicX, 0, encodedX.length);
        System.arraycopy(encodedY, 0, publicY, 0, encodedY.length);

        // Header first, then data, e.g. 12 + 20 bytes give 32 bytes of plaintext.
        byte[] ret = new byte[this.header.length+this.data.length];
        System.arraycopy(this.header, 0, ret, 0, this.header.length);
        System.arraycopy(this.data, 0, ret, this.header.length, this.data.length);


        // validatePublicKey signals rejection with a negative result; zero or positive is treated
        // as valid.
        int res = ECCUtil.validatePublicKey(publicX, publicY);
        boolean passValidation = true;
        if (res < 0) {
            Logger.error(TAG, "Public is not valid: " + res);
            ret = null;
            passValidation = false;
        }
        else {
            if (Logger.isEnabled())
                Logger.debug(TAG, "Public is valid: " + res);
        }

        if (passValidation) {

            if (Logger.isEnabled())
                Logger.debug(TAG, "Before being encrypted:" + ret.length + "\n"
                        + ByteUtils.bytesToHex(ret));

            ret = ECCUtil.encryptWithPublicKey(ret, ret.length, publicX, publicY);

            if (Logger.isEnabled())
                Logger.debug(TAG, "encrypted: " + ret.length + "\n" + ByteUtils.bytesToHex(ret));


            // The length byte holds the ciphertext size; the whole message is that size plus the
            // type and length bytes.
            bodyLength = ret.length;
            body = new byte[2+bodyLength];
            body[0] = this.type;
            body[1] = ByteUtils.toByte(bodyLength);
            System.arraycopy(ret, 0, body, 2, ret.length);
        }


    }


}
