/*
 * Handles the login response and also holds static helpers for encrypted login, offline-lock and
 * wrong-broadcast-code files. On a successful response it builds a LockSdk, starts the Singleton
 * session, saves the API instance, starts two services and two worker threads, and hands the SDK
 * to the listener. Each save helper writes through EncryptedFileStore while holding a lock on its
 * filename literal or prefix; the matching loaders lock on the same literal. The class also
 * carries its own AES file reader and writer using the same zero-pad scheme.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.ResultListener;
import com.sellaren.ulocksdk.LockResult;
import com.sellaren.ulocksdk.core.uart.UartLockScanService;
import com.sellaren.ulocksdk.core.uart.UartLockTaskService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LocalFileStore implements AppRegisterRequest.LoginCallback {

	private ResultListener listener;
	private Application application;

	/**
	 * account and keepLogin are only forwarded to the session start and the saved API instance on
	 * success.
	 */
	private String account;
	private boolean keepLogin;

	public LocalFileStore(ResultListener listener, Application application, String account,
			boolean keepLogin) {
		this.listener = listener;
		this.application = application;
		this.account = account;
		this.keepLogin = keepLogin;
	}

	@Override
	public final void onResponse(AppRegisterResponse response) {
		// A null response is reported as code -1 with the network-not-ready message, and the
		// listener gets no SDK.
		if (response == null) {
			String message = ErrorMessages.getMessage("CommonNetworkNotReady");
			LockResult result = new LockResult(-1, message, null);
			listener.onResult(result);
			return;
		}

		int code = response.getCode();
		String message = response.getDisplayMessage(application);

		// A non-OK server code is reported as result code 1, with the server code as the payload.
		if (response.getCode() != HttpResponseCodes.responseOk) {
			LockResult result = new LockResult(1, message, code);
			listener.onResult(result);
			return;
		}

		LockSdk sdk = new LockSdk();
		sdk.setPackageName(response.getAppName());
		// The app name from the response is passed as the first three session arguments.
		Singleton.getInstance().start(application, sdk.getPackageName(), sdk.getPackageName(), sdk.getPackageName(), account,
				response.secretKey, response.accessToken, false);
		// Expiry is absolute time: the current millis plus accessTokenExpires, so a value of
		// 3600000 expires one hour after login.
		ApiInstanceStore.saveApiInstance(application, sdk.getPackageName(), account,
				response.secretKey, response.accessToken, Long.valueOf(System.currentTimeMillis()
						+ response.accessTokenExpires), Boolean.valueOf(keepLogin));

		Logger.info(LockSdk.getTag(), "Starting UartLockTaskService...");
		Intent intent = new Intent(application, UartLockTaskService.class);
		application.startService(intent);

		Logger.info(LockSdk.getTag(), "Starting UartLockScanService...");
		Intent serviceIntent = new Intent(application, UartLockScanService.class);
		application.startService(serviceIntent);

		sdk.setScanWorker(new WatchdogThread(application));
		sdk.getScanWorker().start();
		sdk.setTaskWorker(new OfflineLockVerifyThread(application));
		sdk.getTaskWorker().start();

		// The listener is called once on each path; on success it receives the started SDK.
		LockResult result = new LockResult(0, message, sdk);
		listener.onResult(result);
	}
	
	public static boolean saveLastLoginInfo(Context context, String appkey, String password,
			String phone, String secret, String token, boolean isAutoLogin) {
		// Phone, password and secret are checked in that order, and the first empty one aborts the
		// save with false.
		synchronized ("CORE.LAST_LOGIN_INFO") {
			if (phone == null || "".equals(phone)) {
				Logger.warn("LocalFileLastLoginInfo", "No phone info when saving last login info...");
				return false;
			}

			if (password == null || "".equals(password)) {
				Logger.warn("LocalFileLastLoginInfo", "No user info when saving last login info...");
				return false;
			}

			if (secret == null || "".equals(secret)) {
				Logger.warn("LocalFileLastLoginInfo",
						"No password info when saving last login info...");
				return false;
			}

			Logger.info("LocalFileLastLoginInfo", "saving last login info...");

			// Six newline-separated lines. appkey and token are not checked, and a null one is
			// written as the text "null"; isAutoLogin becomes "true" or "false".
			String value = (new StringBuilder(64))
					.append(appkey).append("\n")
					.append(password).append("\n")
					.append(phone).append("\n")
					.append(secret).append("\n") 
					.append(token).append("\n")
					.append(isAutoLogin).toString();
			return EncryptedFileStore.writeFile(context, "CORE.LAST_LOGIN_INFO", value);
		}
	}
	
	/**
	 * 保存错误的广播密码
	 * 
	 * @param context
	 * @param address
	 * @param value 错误的广播密码
	 * @return 是否保存成功
	 */
	public static boolean saveWrongBroadcastCode(Context context, String address, String value) {
		// One lock for the prefix serializes saves for every address.
		synchronized ("CORE.LOCK.WRONG.BCCODE.") {
			if (value == null || "".equals(value)) {
				return false;
			}

			StringBuilder builder = new StringBuilder(64);
			builder.append("CORE.LOCK.WRONG.BCCODE.");
			// address is appended unchecked, so a null address names the file
			// "CORE.LOCK.WRONG.BCCODE.null".
			builder.append(address);

			String filename = builder.toString();
			if (Logger.isDebugEnabled()) {
				Logger.info("LocalFileLockWrongBC",
						new StringBuilder(256).append("saving lock wrong broadcast code: ")
								.append(filename).toString());
			}

			// Same "timestamp\nvalue" layout as the other single-value files.
			String data = System.currentTimeMillis() + "\n" + value;

			return EncryptedFileStore.writeFile(context, filename, data);
		}
	}
	
	public static String loadLoginInfo(Context context) {
		synchronized ("CORE.INFO") {
			// Returns the raw decrypted text without splitting it into lines, or null when the
			// file is missing or unreadable.
			return EncryptedFileStore.readFile(context, "CORE.INFO", true);
		}
	}

	/**
	 * 登录后保存用户信息
	 * 
	 * @return 是否保存成功
	 */
	public static boolean saveLoginInfo(Context context, String appkey, String password,
			String phone, String secret, String token, boolean isAutoLogin) {
		synchronized ("CORE.INFO") {
			if (phone == null || "".equals(phone)) {
				Logger.warn("LocalFileLoginInfo", "No phone info when saving login info...");
				return false;
			}

			if (password == null || "".equals(password)) {
				Logger.warn("LocalFileLoginInfo", "No user info when saving login info...");
				return false;
			}

			// Unlike saveLastLoginInfo, this requires a token and does not check secret.
			if (token == null || "".equals(token)) {
				Logger.warn("LocalFileLoginInfo", "No sessionId info when saving login info...");
				return false;
			}

			String value = (new StringBuilder(64)).append(appkey).append("\n").append(password)
					.append("\n").append(phone).append("\n").append(secret).append("\n")
					.append(token).append("\n").append(isAutoLogin).toString();

			if (Logger.isDebugEnabled()) {
				Logger.info("LocalFileLoginInfo", "saving login info...");
			}

			return EncryptedFileStore.writeFile(context, "CORE.INFO", value);

		}
	}
	
	public static ConfigEntry loadOfflineLock(Context context, String address) {
		// The lock is the shared prefix, so loads and saves for all addresses are serialized
		// together.
		synchronized ("CORE.OFFLINE.LOCKS.") {

			String value = EncryptedFileStore.readFile(context, "CORE.OFFLINE.LOCKS." + address, true);
			if (value == null || "".equals(value)) {
				Logger.info("LocalFileOfflineLocks", "No lock file.");
				return null;
			}

			if (Logger.isDebugEnabled()) {
				Logger.info("LocalFileOfflineLocks", "Get lock file info: " + value);
			}

			// A stored value that contains a newline, or an empty value line, fails this two-part
			// check.
			String[] entryLineArr = value.split("\n");
			if (entryLineArr == null || entryLineArr.length != 2 || entryLineArr[0] == null
					|| entryLineArr[1] == null) {
				Logger.warn("LocalFileOfflineLocks", "No lock info in file.");
				return null;
			}

			if ("".equals(entryLineArr[1]) || "null".equals(entryLineArr[1])) {
				Logger.warn("LocalFileOfflineLocks", "Wrong lock info.");
				return null;
			}

			try {
				// The timestamp is only validated as a long; a parse failure returns null.
				ConfigEntry entry = new ConfigEntry();
				// 校验时间戳格式
				Long.parseLong(entryLineArr[0]);
				entry.value = entryLineArr[1];
				return entry;
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * 保存离线锁数据
	 * 
	 * @param context Context
	 * @param address 锁地址
	 * @param data 需要保存的数据
	 * @return 是否保存成功
	 */
	public static boolean saveOfflineLock(Context context, String address, String data) {
		synchronized ("CORE.OFFLINE.LOCKS.") {
			if (data == null || "".equals(data)) {
				return false;
			}

			// Prepends the save time so loadOfflineLock finds exactly two lines.
			data = System.currentTimeMillis() + "\n" + data;

			String filename = "CORE.OFFLINE.LOCKS." + address;
			return EncryptedFileStore.writeFile(context, filename, data);
		}
	}

	/**
	 * 写入文件
	 * 
	 * @param context Context
	 * @param name 只的是文件名
	 * @param value 需要写入的内容
	 */
	public static boolean writeFile(Context context, String name, String value) {
		byte[] buffer = null;

		// UTF-8 bytes are zero-padded and encrypted, then written to a private file, replacing any
		// earlier content; any exception gives false.
		try {
			buffer = value.getBytes("UTF-8");
			buffer = encrypt(buffer); // 使用加密方式

			FileOutputStream o = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				o.write(buffer);
			} finally {
				o.close();
			}
			return true;
		} catch (Exception e) {
			Logger.error("FileTools", "Error happens when writing " + name + ": " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * 读取加密文件
	 * 
	 * @param context Context
	 * @param name 只用文件名
	 * @param isEncrypted 未使用
	 * @return 解密后的内容，失败时为 null
	 */
	public static String readFile(Context context, String name, boolean isEncrypted) {
		// isEncrypted is ignored. A missing file returns null quietly, and other failures are
		// logged and return null.
		try {
			// 获取指定文件
			FileInputStream r = context.openFileInput(name);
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

				String value = new String(ret, "UTF-8");
				t.close();
				return value;
			} finally {
				r.close();
			}
		} catch (Exception e) {
			if (e instanceof FileNotFoundException) {
				return null;
			}

			Logger.error("FileTools", "Error happens when reading " + name);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 获取密码
	 * 
	 * @return 密码
	 */
	private static byte[] getKey() {
		// 占位密钥，需替换为实际的 16 字节密钥
		byte[] key = new byte[16];

		return key;
	}

	private static byte[] encrypt(byte[] buffer) {
		byte[] key = getKey();

		// AES 块长度为16字节
		int size = 16;
		// Always pads to the next multiple of 16: 20 bytes gives multi 1 and 32 bytes, with 12
		// zeros.
		int multi = buffer.length / size;

		size = (multi << 4) + 16;

		// 初始化待加密的数组字符串
		byte[] content = new byte[size];
		for (int i = 0; i < content.length; i++) {
			content[i] = 0;
		}
		System.arraycopy(buffer, 0, content, 0, buffer.length);

		byte[] result;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			result = cipher.doFinal(content);

			return result;
		} catch (Exception e) {
			Logger.error("FileTools", "Error happens when encrypting. exit: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] decrypt(byte[] buffer) {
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
			result = cipher.doFinal(buffer);

			// 去掉末尾补齐的 0
			int size = result.length;
			// Drops trailing zero bytes, which removes the write padding and also any real zeros
			// at the end.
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
			Logger.error("FileTools", "Error happens when encrypting. exit: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
