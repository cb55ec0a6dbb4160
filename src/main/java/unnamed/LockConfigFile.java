/*
 * Finds per-lock configuration files named from the lock address and a hex hash of a random value.
 * saveLockConfig deletes that file, and loadLockConfig decrypts it and checks the
 * "timestamp\nvalue" layout. Both build the name the same way and lock on the shared prefix
 * literal, so all addresses share one lock.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

public class LockConfigFile {

	private static final String TAG = "cb";
	
	/**
	 * Builds the same name as loadLockConfig and only deletes that file; nothing is written, and
	 * the delete result is ignored.
	 */
	public static void saveLockConfig(Context context, String address, byte[] random) {
		StringBuilder builder = new StringBuilder(64);
		builder.append("CORE.LOCK.CONF.");
		builder.append(address);
		builder.append(".");
		// Different random values give different file names for one address.
		builder.append(ByteUtils.hashHex(random));

		String filename = builder.toString();
		synchronized ("CORE.LOCK.CONF.") {
			EncryptedFileStore.deleteFile(context, filename);
		}
	}
	
	public static ConfigEntry loadLockConfig(Context context, String address, byte[] random) {
		StringBuilder builder = new StringBuilder(64);
		builder.append("CORE.LOCK.CONF.");
		builder.append(address);
		builder.append(".");
		builder.append(ByteUtils.hashHex(random));

		String filename = builder.toString();
		synchronized ("CORE.LOCK.CONF.") {
			String value = EncryptedFileStore.readFile(context, filename, true);

			if (value == null || "".equals(value)) {
				Logger.info(TAG, "No lock configuration file.");
				return null;
			}

			if (Logger.isDebugEnabled()) {
				Logger.info(TAG, "Get lock configuration file info: " + value);
			}

			// Requires exactly two lines; a value with a newline, or an empty value line that
			// split drops, is rejected.
			String[] entryLineArr = value.split("\n");
			if (entryLineArr == null || entryLineArr.length != 2 || 
					entryLineArr[0] == null || entryLineArr[1] == null) {
				Logger.warn(TAG, "No lock configuration info in file.");
				return null;
			}

			if ("".equals(entryLineArr[1]) || "null".equals(entryLineArr[1])) {
				Logger.warn(TAG, "Wrong lock configuration info.");
				return null;
			}

			try {
				// The first line must parse as a long but is otherwise unused; a parse failure
				// returns null.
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
}
