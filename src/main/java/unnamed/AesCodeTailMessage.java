/*
 * Builds a type-22 request: the first key byte as key type, then the AES/ECB encryption of the
 * zero-padded 16-byte random code under the zero-padded 16-byte key, then the optional tail bytes
 * unencrypted. Any encryption failure leaves the body null.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request with key type, AES-encrypted random code and tail (type 22).
 */
public class AesCodeTailMessage extends Message {
    private static final String TAG = "cq";
    private static Cipher cipher;
    private byte keyType;
    private byte[] encryptionKey;
    private byte[] randomCode;
    private byte[] tail;

    public AesCodeTailMessage(byte[] random, byte[] key, byte[] tail)
    {
        super((byte) 22);

        // key[0] is read before padding, so an empty key throws here; the same byte also begins
        // the AES key.
        keyType = key[0];
        encryptionKey = new byte[16];
        randomCode = new byte[16];
        // The tail is stored as given; null means the message simply ends after the ciphertext.
        this.tail = tail;
        for (int i = 0; i < 16; i++) {
            encryptionKey[i] = 0;
            randomCode[i] = 0;
        }
        System.arraycopy(key, 0, encryptionKey, 0, key.length);
        System.arraycopy(random, 0, randomCode, 0, random.length);

        body = buildMessage();
    }


    private byte[] buildMessage()
    {
        byte[] ret;

        try {
            if (Logger.isEnabled())
                Logger.log(TAG, "Using ekey:" + encryptionKey.length);

            if (Logger.isEnabled())
                Logger.log(TAG, "Using random code:", String.valueOf(randomCode.length),
                        "\n", ByteUtils.bytesToHex(randomCode));

            SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // A 16-byte block with NoPadding encrypts to exactly 16 bytes.
            ret = cipher.doFinal(randomCode);

            if (Logger.isEnabled())
                Logger.log(TAG, "Encrypted: ", String.valueOf(ret.length),
                        "\n", ByteUtils.bytesToHex(ret));

        } catch (Exception e) {
            // Failures return null, so the constructor stores a null body.
            Logger.error(TAG, "Error happens when encrypting. exit.");
            return null;
        }


        if (ret == null || ret.length == 0) {
            Logger.error(TAG, "Wrong encrypt result. exit.");
            return null;
        }

        // Example: 16 ciphertext bytes, 1 key-type byte and a 4-byte tail give bodyLength 21 and a
        // 23-byte array.
        bodyLength = ret.length + 1;
        if(tail!=null)
            bodyLength += tail.length;
        body = new byte[2 + bodyLength];

        body[0] = this.type;
        body[1] = ByteUtils.toByte(bodyLength);
        body[2] = keyType;
        System.arraycopy(ret, 0, body, 3, ret.length);
        if (tail != null)
            System.arraycopy(tail, 0, body, 3 + ret.length, tail.length);

        if (Logger.isEnabled())
            Logger.log(TAG, "message: ", String.valueOf(body.length), "\n", ByteUtils.bytesToHex(body));
        return body;
    }
}
