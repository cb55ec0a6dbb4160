/*
 * Stores strings as AES-encrypted files in the app's private file area. writeFile encodes UTF-8,
 * zero-pads to a multiple of 16 bytes and encrypts with AES/ECB without cipher padding. readFile
 * reads the whole file, decrypts it, strips trailing zero bytes and decodes UTF-8. Failures are
 * logged and reported as false or null rather than thrown. Because padding is removed as trailing
 * zeros, text that itself ends in NUL characters loses them on a round trip.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密文件存储（AES/ECB，无填充，末尾补 0）
 */
public class EncryptedFileStore {

	private static final String TAG = "bx";

	/**
	 * 写入文件
	 * 
	 * @param c
	 *            Context
	 * @param filename
	 *            只的是文件名
	 * @param value
	 *            需要写入的内容
	 */
	public static boolean writeFile(Context c, String filename, String value) {
		byte[] data = null;

		try {
			data = value.getBytes("UTF-8");
			data = encrypt(data); // 使用加密方式

			// MODE_PRIVATE truncates any existing file, so each write replaces the whole content.
			FileOutputStream o = c.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				o.write(data);
			} finally {
				o.close();
			}
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "Error happens when writing " + filename + ": " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 读取加密文件
	 * @param c Context
	 * @param filename : 只用文件名
	 * @param isEncrypted : 未使用
	 */
	public static String readFile(Context c, String filename, boolean isEncrypted) {
		// The isEncrypted flag is never read; every file is decrypted.
		try {
			// 获取指定文件
			FileInputStream r = c.openFileInput(filename);
			try {
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;

			// 读取文件内容
			while ((length = r.read(buffer)) != -1) {
				t.write(buffer, 0, length);
			}

			// 解密读取到的文件
			byte[] ret = decrypt(t.toByteArray());

			// If decrypt fails, for example on a file length that is not a multiple of 16, ret is
			// null, the String constructor throws, and the catch returns null.
			String value = new String(ret, "UTF-8");
			t.close();
			return value;
			} finally {
				r.close();
			}
		} catch (Exception e) {
			// A missing file means nothing was saved yet, so null is returned without logging.
			if (e instanceof FileNotFoundException) {
				return null;
			}

			Logger.error(TAG, "Error happens when reading " + filename);
			e.printStackTrace();
			return null;
		}
	}
	
	public static boolean deleteFile(Context c, String filename) {
	    try {
	        // Context.deleteFile returns false when no file of that name was removed.
	        return c.deleteFile(filename);
	    } catch (Exception e) {
	        Logger.error(TAG, "Error hapens when deleting file: " + filename);
	    }
        return false;
	}

	/**
	 * 获取密码
	 * @return 密码
	 */
	private static byte[] getKey() {
		// 占位密钥，需替换为实际的 16 字节密钥
		byte[] key = new byte[16];

		return key;
	}

	private static byte[] encrypt(byte[] d) {
		byte[] key = getKey();

		// AES 块长度为16字节
		int size = 16;
		// The length always grows to the next multiple of 16, adding at least one zero byte: 3
		// bytes gives multi 0 and size 16, and 16 bytes gives multi 1 and size 32.
		int multi = d.length / size;

		size = (multi << 4) + 16;

		// 初始化待加密的数组字符串
		byte[] content = new byte[size];
		for (int i = 0; i < content.length; i++) {
			content[i] = 0;
		}
		System.arraycopy(d, 0, content, 0, d.length);

		byte[] result;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			result = cipher.doFinal(content);

			return result;
		} catch (Exception e) {
			Logger.error(TAG, "Error happens when encrypting. exit: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] decrypt(byte[] d) {
		byte[] key = getKey();

		byte[] result;
		try {
			// 密钥
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			// 获取 Cipher 实例
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

			// 初始化为解密模式
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			// 数组解密
			result = cipher.doFinal(d);

			// 去掉末尾补齐的 0
			int size = result.length;
			// Scans back from the end while bytes are zero; a plaintext of only zeros ends with
			// size 0 and an empty array.
			while (true) {
				if (size <= 0) {
					break;
				}
				if (result[size - 1] != 0) {
					break;
				}

				size--;
			}

			byte[] content = new byte[size];
			System.arraycopy(result, 0, content, 0, size);

			return content;
		} catch (Exception e) {
			Logger.error(TAG, "Error happens when encrypting. exit: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
