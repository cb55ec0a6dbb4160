/*
 * Builds a message that carries a key index and a 16-byte random code encrypted with AES/ECB under
 * a 16-byte key. The constructor copies both inputs into zero-filled 16-byte arrays and then calls
 * buildMessage, which encrypts, decrypts again only for debug logging, and lays out the body. On
 * any cipher failure the body is null.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RandomCodePacket extends Message {

	private static final String TAG = "ch";
	private static Cipher cipher;

	private byte index;
	private byte[] key;
	private byte[] randomCode;

	public RandomCodePacket(byte[] randomCode, byte[] key) {
		super((byte) 0x0A);

		// The first key byte becomes the index sent in the body, so the key must not be empty.
		this.index = key[0];

		this.key = new byte[16];
		this.randomCode = new byte[16];
		// Inputs shorter than 16 bytes are right-padded with zeros; longer ones make arraycopy
		// throw.
		for (int i = 0; i < 16; i++) {
			this.key[i] = 0;
			this.randomCode[i] = 0;
		}

		System.arraycopy(key, 0, this.key, 0, key.length);
		System.arraycopy(randomCode, 0, this.randomCode, 0, randomCode.length);

		this.body = buildMessage();
	}

	private byte[] buildMessage() {
		byte[] toEncrypt = null;

		if (this.randomCode != null) {
			try {
				if (Logger.isDebugEnabled()) {
					Logger.verbose(TAG, "Using ekey:", "" + this.key.length);
				}
				if (Logger.isDebugEnabled()) {
					Logger.verbose(TAG, "Using random code:", "" + this.randomCode.length, "\n", ByteUtils.toHex(this.randomCode));
				}
				
				// With 16-byte input and no padding, the ciphertext is exactly 16 bytes.
				SecretKeySpec skeySpec = new SecretKeySpec(this.key, "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				toEncrypt = cipher.doFinal(this.randomCode);
				if (Logger.isDebugEnabled()) {
					Logger.verbose(TAG, "Encrypted: ", "" + toEncrypt.length, "\n", ByteUtils.toHex(toEncrypt));
				}
				
				// 再解密一次，结果仅用于日志
				skeySpec = new SecretKeySpec(this.key, "AES");
				cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte[] ret = cipher.doFinal(toEncrypt);
				if (Logger.isDebugEnabled()) {
					Logger.verbose(TAG, "Decrypted: ", "" + toEncrypt.length, "\n", ByteUtils.toHex(ret));
				}
			} catch (Exception e) {
				Logger.error(TAG, "Exception when generating. exit.");
				return null;
			}
		} else {
			toEncrypt = this.key;
		}

		// A null or empty result leaves the message body null.
		if (toEncrypt == null || toEncrypt.length == 0) {
			Logger.error(TAG, "Null or wrong length. exit.");
			return null;
		}

		if (this.randomCode != null) {
			// Layout: type byte, length byte, index, then the ciphertext. For 16 bytes of
			// ciphertext, bodyLength is 17 and the body is 19 bytes.
			this.bodyLength = toEncrypt.length + 1;
			this.body = new byte[this.bodyLength + 2];
			this.body[0] = ByteUtils.toByte(this.type);
			this.body[1] = ByteUtils.toByte(this.bodyLength);
			this.body[2] = this.index;
			System.arraycopy(toEncrypt, 0, this.body, 3, toEncrypt.length);
		} else {
			this.bodyLength = toEncrypt.length;
			this.body = new byte[this.bodyLength + 2];
			this.body[0] = ByteUtils.toByte(this.type);
			this.body[1] = ByteUtils.toByte(this.bodyLength);
			System.arraycopy(toEncrypt, 0, this.body, 2, toEncrypt.length);
		}
		
		if (Logger.isDebugEnabled()) {
			Logger.debug(TAG, "message: ", "" + this.body.length, "\n", ByteUtils.toHex(this.body));
		}
		return this.body;
	}
}
