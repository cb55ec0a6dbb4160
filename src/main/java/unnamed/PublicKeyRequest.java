/*
 * Frames the caller's public key as a type-1 message, or sends an empty type-1 message from the
 * no-argument constructor.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

/**
 * Public key message (type 1): empty body, or public X followed by public Y.
 */
public class PublicKeyRequest extends Message {
    private static final String TAG = "cv";
    private byte[] publicX;
    private byte[] publicY;

    public PublicKeyRequest(){
        super((byte) 1);

        // Empty form: the type byte and a zero length, with no body bytes.
        body = new byte[2];
        body[0] = ByteUtils.toByte(1);
        body[1] = 0x00;
    }

    public PublicKeyRequest(byte[] pubicX, byte[] publicY){
        super((byte) 1);

        // Each coordinate passes through prepareKey and toKeyBytes before framing, and their
        // resulting lengths set bodyLength.
        this.publicX = ByteUtils.toKeyBytes(ByteUtils.prepareKey(pubicX));
        this.publicY = ByteUtils.toKeyBytes(ByteUtils.prepareKey(publicY));

        if (Logger.isEnabled()) {
            Logger.debug(TAG, "Using public_x:" + this.publicX.length + "\n"
                    + ByteUtils.bytesToHex(this.publicX));
            Logger.debug(TAG, "Using public_y:" + this.publicY.length + "\n"
                    + ByteUtils.bytesToHex(this.publicY));
        }

        this.bodyLength = this.publicX.length + this.publicY.length;
        body = new byte[2+bodyLength];

        body[0] = ByteUtils.toByte(1);
        body[1] = ByteUtils.toByte(bodyLength);
        System.arraycopy(this.publicX, 0, body, 2, this.publicX.length);
        // Y is copied at the fixed index 26, which sits right after X only when X converts to 24
        // bytes (2 header bytes plus 24).
        System.arraycopy(this.publicY, 0, body, 26, this.publicY.length);
    }


}
