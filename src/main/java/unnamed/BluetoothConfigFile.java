/*
 * Keeps one bluetooth configuration string in the encrypted file "CORE.BLUETOOTH.CONFIG".
 * saveConfig stores it as a millisecond timestamp line followed by the value line, and loadConfig
 * checks that layout and returns the value as a ConfigEntry. Both methods lock on the same
 * interned string literal, so a save and a load in this process never interleave.
 */
package unnamed;

import android.content.Context;

public class BluetoothConfigFile {

	private static final String TAG = "by";
	
	public static ConfigEntry loadConfig(Context context) {
		final String filename = "CORE.BLUETOOTH.CONFIG";
		synchronized (filename) {
			String value = EncryptedFileStore.readFile(context, filename, true);

			if (value == null || "".equals(value)) {
				Logger.info(TAG, "No blue config file.");
				return null;
			}

			if (Logger.isDebugEnabled()) {
				Logger.info(TAG, "Get bluetooth config file info: " + value);
			}

			// A value containing a newline splits into more than two parts and is rejected. A file
			// with an empty value line is also rejected, because split drops trailing empty
			// strings: "123\n" gives one part.
			String[] entryLineArr = value.split("\n");
			if (entryLineArr == null || entryLineArr.length != 2 || 
					entryLineArr[0] == null || entryLineArr[1] == null) {
				Logger.warn(TAG, "No bluetooth config info in file.");
				return null;
			}

			if ("".equals(entryLineArr[1]) || "null".equals(entryLineArr[1])) {
				Logger.warn(TAG, "Wrong bluetooth config info.");
				return null;
			}

			try {
				// The first line only has to parse as a long and is then discarded; a non-numeric
				// line throws NumberFormatException and the load returns null.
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
	
	public static boolean saveConfig(Context context, String data) {
		String filename = "CORE.BLUETOOTH.CONFIG";
		synchronized (filename) {
			if (context == null || data == null || "".equals(data)) {
				return false;
			}

			if (Logger.isDebugEnabled()) {
				Logger.info(TAG, "saving bluetooth config: " + data);
			}

			// The prefix gives the "timestamp\nvalue" layout that loadConfig expects.
			data = System.currentTimeMillis() + "\n" + data;
			boolean success = EncryptedFileStore.writeFile(context, filename, data);

			return success;
		}
	}
}
