/*
 * Builds a type-11 request whose payload is the key-type byte followed by the AES encryption of a
 * 16-byte random code. The constructor pads the key and the random code to 16 bytes each.
 * buildMessage then encrypts the code and frames it as [type, length, key type, ciphertext]. On
 * any failure the body is null.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCodeMessage extends Message {
    private static final String TAG = "cj";
    private static Cipher cipher;
    private byte keyType;
    private byte[] encryptionKey;
    private byte[] randomCode;


    public AesCodeMessage(byte[] random, byte[] key)
    {
        super((byte) 11);

        // The key type is key[0], and that same byte also stays the first byte of the AES key,
        // because the whole key is copied below; an empty key throws here.
        keyType = key[0];
        encryptionKey = new byte[16];
        randomCode = new byte[16];
        // Inputs shorter than 16 bytes end up zero-padded to the AES block size; longer inputs
        // make the arraycopy calls below throw IndexOutOfBoundsException.
        for (int i = 0; i < 16; i++) {
            encryptionKey[i] = 0;
            randomCode[i] = 0;
        }
        System.arraycopy(key, 0, encryptionKey, 0, key.length);
        System.arraycopy(random, 0, randomCode, 0, random.length);

        body = buildMessage();
    }

    /**
     * Generate the actual command, according to the exchanged data.
     *
     * @return [2 bytes (msg type, msg length), 1 byte key type, the rest are encrypted payload]
     * */
    private byte[] buildMessage()
    {
        byte[] ret;

        if (randomCode != null) {
            try {
                if (Logger.isEnabled())
                    Logger.log(TAG, "Using ekey:" + encryptionKey.length);

                if (Logger.isEnabled())
                    Logger.log(TAG, "Using random code:", String.valueOf(randomCode.length),
                            "\n", ByteUtils.bytesToHex(randomCode));

                SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, "AES");
                // ECB with NoPadding turns the single 16-byte block into exactly 16 ciphertext
                // bytes, which is why both inputs are padded to 16 bytes first.
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                ret = cipher.doFinal(randomCode);

                if (Logger.isEnabled())
                    Logger.log(TAG, "Encrypted: ", String.valueOf(ret.length),
                            "\n", ByteUtils.bytesToHex(ret));

            } catch (Exception e) {
                // Any provider or key error is logged and yields null, which the constructor
                // stores as the body.
                Logger.error(TAG, "Exception when generating. exit.");
                return null;
            }
        }
        else {
            // Without a random code, the raw 16 key bytes become the payload, unencrypted and with
            // no key-type byte in front.
            ret = encryptionKey;
        }

        if (ret == null || ret.length == 0) {
            Logger.error(TAG, "Null or wrong length. exit.");
            return null;
        }

        if (randomCode != null) {
            // Example: 16 ciphertext bytes plus the key-type byte give bodyLength 17 and a 19-byte
            // message.
            bodyLength = ret.length + 1;
            body = new byte[2 + bodyLength];

            body[0] = ByteUtils.toByte((int) type);
            body[1] = ByteUtils.toByte(bodyLength);
            body[2] = keyType;
            System.arraycopy(ret, 0, body, 3, ret.length);
        }
        else {
            bodyLength = ret.length;
            body = new byte[2 + bodyLength];

            body[0] = ByteUtils.toByte((int) type);
            body[1] = ByteUtils.toByte(bodyLength);
            System.arraycopy(ret, 0, body, 2, ret.length);
        }

        if (Logger.isEnabled())
            Logger.log(TAG, "message: ", String.valueOf(body.length), "\n", ByteUtils.bytesToHex(body));
        return body;
    }
}
