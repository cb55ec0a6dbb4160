/*
 * Builds a command frame that carries a locally supplied random code encrypted with AES under a
 * 16-byte key. The frame is followed by the key's first byte, used as the key index, and a 7-byte
 * serial made from the device ID. The constructor zero-pads the key and code to 16 bytes, packs
 * the serial, and then calls buildFrame, which encrypts and lays out type, length, index,
 * ciphertext and serial. On an encryption failure the body becomes null.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 16 byte 加密指令<br>
 * <pre>
 *  获得本地随机码 --> 使用秘钥AES加密随机码 --> 附加秘钥Index和设备序列号(7字节)
 * </pre>
 * 结构：<br>
 * <code>
 * +--------+--------+--------+--------+--------+<br>
 * | 1 byte | 1 byte | 1 byte | 16byte | 7 bytes|<br>
 * +--------+--------+--------+--------+--------+<br>
 * |Message |Data    |Key     |加密随机码|Serial  |<br>
 * |  Type  |Length  |Index   |        |        |<br>
 * +--------+--------+--------+--------+--------+<br>
 * </code><br>
 */
public class EncryptedCommandFrame extends Message {

	/**
	 * 打印日志TAG
	 */
	private final static String TAG = "cz";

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
	 * 智能设备ID
	 */
	private byte[] serial;

	/**
	 * key and bluetoothCode must each be at most 16 bytes, or the copies below throw; shorter
	 * inputs are padded with trailing zeros.
	 */
	public EncryptedCommandFrame(byte[] bluetoothCode, byte[] key, String deviceId, int level) {
		super((byte) 18);

		// The first key byte doubles as the index and is still part of the AES key copied below.
		this.keyIndex = key[0];

		this.ekey = new byte[16]; /* 原加密秘钥 */
		this.randomCode = new byte[16]; /* 原明文数据 */
		this.serial = new byte[7]; /* 智能设备的16进制ID */

		/* 初始化Key的格式 */
		for (int i = 0; i < 16; i++) {
			ekey[i] = 0;
			randomCode[i] = 0;
		}

		/* 复制Key和明文数据 */
		System.arraycopy(key, 0, ekey, 0, key.length);
		System.arraycopy(bluetoothCode, 0, randomCode, 0, bluetoothCode.length);

		/* 转换设备序列号的字节格式到HEX */
		if (deviceId != null && deviceId.length() == 14) {
			// 将序列号转换成byte格式
			byte[] serialNumberData = deviceId.getBytes();

			// 读取序列号到Message内
			serial[0] = ByteUtils.toByte(((serialNumberData[12] - 0x30) << 4) + (serialNumberData[13] - 0x30));
			serial[1] = ByteUtils.toByte(((serialNumberData[10] - 0x30) << 4) + (serialNumberData[11] - 0x30));
			serial[2] = ByteUtils.toByte(((serialNumberData[8] - 0x30) << 4) + (serialNumberData[9] - 0x30));
			serial[3] = ByteUtils.toByte(((serialNumberData[6] - 0x30) << 4) + (serialNumberData[7] - 0x30));
			serial[5] = ByteUtils.toByte(((serialNumberData[4] - 0x30) << 4) + (serialNumberData[5] - 0x30));
			serial[6] = ByteUtils.toByte(((serialNumberData[2] - 0x30) << 4) + (serialNumberData[3] - 0x30));

			// 第5字节存放level
			serial[4] = ByteUtils.toByte(level);
		}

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
				// cipher is a local instance that each frame creates and
				// initialises with its own key.
				cipher.init(Cipher.ENCRYPT_MODE, key);

				/* 加密 */
				encryptedContent = cipher.doFinal(randomCode);

				if (Logger.isEnabled()) {
					Logger.log(TAG, "Encrypted: ", "" + encryptedContent.length, "\n", ByteUtils.toHexDump(encryptedContent));
				}

			} catch (Exception e) {
				// Returning null here makes the constructor store a null body.
				Logger.error(TAG, "Exception when generating. exit.");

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
			// 类型 + 长度 + 秘钥Index + 加密内容 + 7字节设备序列号
			bodyLength = encryptedContent.length + 8;
			body = new byte[bodyLength + 2];

			int i = 0;

			body[i] = type;
			i += 1;

			// The length byte counts the bytes after type and length, not the whole array.
			body[i] = ByteUtils.toByte(bodyLength);
			i += 1;

			body[i] = keyIndex;
			i += 1;

			System.arraycopy(encryptedContent, 0, body, i, encryptedContent.length);
			i += encryptedContent.length;

			// 添加设备序列号
			System.arraycopy(serial, 0, body, i, serial.length);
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

			// 添加设备序列号
			System.arraycopy(serial, 0, body, i, serial.length);
		}

		if (Logger.isEnabled()) {
			Logger.log(TAG, "message: ", "" + body.length, "\n", ByteUtils.toHexDump(body));
		}

		return body;
	}
}
