/*
 * Builds a message of type byte 15 whose payload is a 16-byte random code encrypted with AES under
 * a 16-byte key. The concatenated bytes of optional MessageFields follow the payload. The
 * constructor zero-pads the key and random code, flattens the fields into extraData, and then lets
 * buildMessage assemble body. Any cipher failure leaves body null.
 */
package unnamed;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sellaren.ulocksdk.util.ByteUtils;

public class EncryptedMessage extends Message {
    private static final String logTag;
    private static Cipher cipher;

    static {
        logTag = "fb";
    }

    private byte header;
    private byte[] key;

    private byte[] randomCode;

    private byte[] extraData;

    public EncryptedMessage(byte[] randomCodeBytes, byte[] keyBytes, List<MessageField> fields) {
        super((byte)15);
        // The first key byte is kept as a header written just before the payload; an empty
        // keyBytes throws here.
        this.header = keyBytes[0];
        this.key = new byte[16];
        this.randomCode = new byte[16];

        for(int idx = 0; idx < 16; ++idx) {
            key[idx] = 0;
            randomCode[idx] = 0;
        }

        // Inputs longer than 16 bytes make arraycopy throw. Shorter ones are right-padded with
        // zeros: a 10-byte key becomes those 10 bytes followed by 6 zeros.
        System.arraycopy(keyBytes, 0, this.key, 0, keyBytes.length);
        System.arraycopy(randomCodeBytes, 0, this.randomCode, 0, randomCodeBytes.length);

        if(fields != null) {
            int len = 0;
            for(MessageField field : fields) {
                len += field.length();
            }
            // When the fields have zero total length, extraData stays null and no extra section is
            // appended.
            if(len != 0) {
                this.extraData = new byte[len];
                int offset = 0;

                for(MessageField field : fields) {
                    System.arraycopy(field.bytes(), 0, this.extraData, offset, field.length());
                    offset += field.length();
                }
            }
        }

        // buildMessage also assigns body itself; this assignment keeps its return value, which is
        // null on failure.
        this.body = this.buildMessage();
    }

    // Layout: type, length, [header], payload, [extra fields]
    private byte[] buildMessage() {
        byte[] extra;
        byte[] payload;
        if(this.randomCode != null) {
            try {
                if(Logger.isEnabled()) {
                    String[] parts = new String[]{EncryptedMessage.logTag, "Using ekey:", this.key.length + ""};
                    Logger.log(parts);
                }

                if(Logger.isEnabled()) {
                    String[] parts = new String[]{EncryptedMessage.logTag, "Using random code:", this.randomCode.length + "", "\n", ByteUtils.toHexString(this.randomCode)};
                    Logger.log(parts);
                }

                SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
                // NoPadding requires input whose length is a multiple of 16. The 16-byte random
                // code meets this and encrypts to exactly 16 bytes.
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                payload = cipher.doFinal(this.randomCode);
                if(Logger.isEnabled()) {
                    String[] parts = new String[]{EncryptedMessage.logTag, "Encrypted: ", payload.length + "", "\n", ByteUtils.toHexString(payload)};
                    Logger.log(parts);
                }
            }
            catch(Exception e) {
                // Any exception from key setup or the cipher makes the message body null.
                Logger.error(EncryptedMessage.logTag, "Exception when generating. exit.");
                return null;
            }
        }
        else {
            payload = this.key;
        }

        if((payload == null) || (payload.length == 0)) {
            Logger.error(EncryptedMessage.logTag, "Null or wrong length. exit.");
            return null;
        }

        if(this.randomCode != null) {
            // bodyLength counts the header byte, the payload and the extra fields; the array adds
            // 2 for the type and length bytes. For example, a 16-byte payload with 5 extra bytes
            // gives bodyLength 22 and a 24-byte body: type, 22, header, 16 payload bytes, 5 extra
            // bytes.
            this.bodyLength = payload.length + 1;
            if(this.extraData != null) {
                this.bodyLength += this.extraData.length;
            }

            this.body = new byte[this.bodyLength + 2];
            this.body[0] = this.type;
            this.body[1] = ByteUtils.toByte(this.bodyLength);
            this.body[2] = this.header;
            System.arraycopy(payload, 0, this.body, 3, payload.length);
            extra = this.extraData;
            if(extra != null) {
                System.arraycopy(extra, 0, this.body, payload.length + 3, this.extraData.length);
            }
        }
        else {
            this.bodyLength = payload.length;
            if(this.extraData != null) {
                this.bodyLength += this.extraData.length;
            }

            this.body = new byte[this.bodyLength + 2];
            this.body[0] = this.type;
            this.body[1] = ByteUtils.toByte(this.bodyLength);
            System.arraycopy(payload, 0, this.body, 2, payload.length);
            extra = this.extraData;
            if(extra != null) {
                System.arraycopy(extra, 0, this.body, payload.length + 2, this.extraData.length);
            }
        }

        if(Logger.isEnabled()) {
            String[] parts = new String[]{EncryptedMessage.logTag, "message: ", this.body.length + "", "\n", ByteUtils.toHexString(this.body)};
            Logger.log(parts);
        }

        return this.body;
    }
}
