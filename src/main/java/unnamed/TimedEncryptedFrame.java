/*
 * Builds a timed command frame: a local random code encrypted with AES under a 16-byte key, the
 * key's first byte as index, two fixed bytes and a 4-byte time in seconds. The constructor pads
 * the inputs, turns milliseconds into seconds, and then calls buildFrame, which encrypts and lays
 * out the bytes. On an encryption failure the body becomes null.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 16 byte 加密时间指令<br>
 * <pre>
 *  获得本地随机码 --> 使用ekey AES加密随机码 --> 附加时间戳
 * </pre>
 * 结构：<br>
 * <code>
 * +--------+--------+--------+--------+--------+--------+--------+<br>
 * | 1 byte | 1 byte | 1 byte | 16byte | 1 byte | 1 byte | 4bytes |<br>
 * +--------+--------+--------+--------+--------+--------+--------+<br>
 * |Message | Data   |Key     |加密随机码|  0x05  |  0xAC  | 时间戳  |<br>
 * |  Type  |Length  |Index   |        |        |        | (秒)   |<br>
 * +--------+--------+--------+--------+--------+--------+--------+<br>
 * </code><br>
 */
public class TimedEncryptedFrame extends Message {

	/**
	 * 打印日志TAG
	 */
	private final static String TAG = "db";

	/**
	 * AES加密对象
	 */
	private static Cipher cipher;

	/**
	 * 使用的随机码
	 */
	private byte[] randomCode;

	/**
	 * 使用的加密Key
	 */
	private byte[] ekey;

	/**
	 * 秘钥Index
	 */
	private byte keyIndex;

	/**
	 * 时间戳
	 */
	private byte[] timestampBytes;

	/**
	 * key and bluetoothCode must each be at most 16 bytes, or the copies throw; shorter values are
	 * padded with zeros.
	 */
	public TimedEncryptedFrame(byte[] bluetoothCode, byte[] key, long millis) {
		super((byte) 22);

		this.keyIndex = key[0];
		this.ekey = new byte[16]; /* 原加密秘钥 */
		this.randomCode = new byte[16]; /* 原明文数据 */
		// 时间戳转换为秒，取后4字节
		byte[] tmpBytes = ByteUtils.longToBytes(millis / 1000);
		// Only the last four of the eight bytes are kept, so seconds beyond 32 bits are cut off.
		this.timestampBytes = new byte[] { tmpBytes[4], tmpBytes[5], tmpBytes[6], tmpBytes[7] };

		/* 初始化Key的格式 */
		for (int i = 0; i < 16; i++) {
			ekey[i] = 0;
			randomCode[i] = 0;
		}

		/* 复制Key和明文数据 */
		System.arraycopy(key, 0, ekey, 0, key.length);
		System.arraycopy(bluetoothCode, 0, randomCode, 0, bluetoothCode.length);

		body = buildFrame();
	}

	/**
	 * 构建数据帧
	 * 
	 * @return 数据帧内容
	 */
	private byte[] buildFrame() {
		byte[] encryptedContent;

		/* 加密随机码 */
		if (randomCode != null) {

			try {

				if (Logger.isEnabled()) {
					Logger.debug(TAG, "Using ekey: " + ekey.length);
				}

				if (Logger.isEnabled()) {
					Logger.log(TAG, "Using random code:", "" + randomCode.length, "\n", ByteUtils.toHexDump(randomCode));
				}

				/* 进行AES计算 */
				SecretKeySpec key = new SecretKeySpec(this.ekey, "AES");

				/* 设置Cipher */
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key);

				/* 加密 */
				encryptedContent = cipher.doFinal(randomCode);

				if (Logger.isEnabled()) {
					Logger.log(TAG, "Encrypted: ", "" + encryptedContent.length, "\n", ByteUtils.toHexDump(encryptedContent));
				}
			} catch (Exception e) {
				Logger.error(TAG, "Exception when generating. exit.");

				// An exception leaves the whole frame body null.
				return null;
			}
		} else {
			encryptedContent = ekey;
		}

		if (encryptedContent == null || encryptedContent.length == 0) {
			Logger.error(TAG, "Null or wrong length. exit.");

			return null;
		}

		/* 设置消息内容 */
		if (randomCode != null) {

			// A 16-byte ciphertext gives bodyLength 23: index 1, ciphertext 16, two fixed bytes
			// and timestamp 4. The array is 2 bytes longer, so 25 in all.
			bodyLength = encryptedContent.length + 7;
			body = new byte[bodyLength + 2];

			int i = 0;

			body[i] = type;
			i += 1;

			// The length byte counts the bytes that follow the type and length bytes.
			body[i] = ByteUtils.toByte(bodyLength);
			i += 1;

			body[i] = keyIndex;
			i += 1;

			System.arraycopy(encryptedContent, 0, body, i, encryptedContent.length);
			i += encryptedContent.length;

			// 固定字节 0x05
			body[i] = (byte) 0x05;
			i += 1;

			// 固定字节 0xAC
			body[i] = (byte) 0xAC;
			i += 1;

			// 添加时间戳
			System.arraycopy(timestampBytes, 0, body, i, 4);

		} else {

			bodyLength = encryptedContent.length + 5;
			body = new byte[bodyLength + 2];

			int i = 0;
			body[i] = type;
			i += 1;

			body[i] = ByteUtils.toByte(bodyLength);
			i += 1;

			System.arraycopy(encryptedContent, 0, body, i, encryptedContent.length);
			i += encryptedContent.length;

			// 固定字节 0x05
			body[i] = (byte) 0x05;
			i += 1;

			// 固定字节 0xAC
			body[i] = (byte) 0xAC;
			i += 1;

			// 添加时间戳
			System.arraycopy(timestampBytes, 0, body, i, 4);
		}
		if (Logger.isEnabled()) {
			Logger.log(TAG, "message: ", "" + body.length, "\n", ByteUtils.toHexDump(body));
		}
		return body;
	}
}
