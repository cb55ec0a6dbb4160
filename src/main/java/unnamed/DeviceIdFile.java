/*
 * Keeps one device id string in the encrypted file "CORE.ULOCKAPI.DEVICE.ID" as a timestamp line
 * plus a value line, and reads back only the value. Both methods lock on the same interned
 * filename literal.
 */
package unnamed;

import android.content.Context;

public class DeviceIdFile {

	private static final String TAG = "bz";
	
	public static String loadDeviceId(Context context) {
		final String filename = "CORE.ULOCKAPI.DEVICE.ID";
		synchronized (filename) {
			String value = EncryptedFileStore.readFile(context, filename, true);

			if (value == null || "".equals(value)) {
				Logger.info(TAG, "No device id file.");
				return null;
			}

			if (Logger.isDebugEnabled()) {
				Logger.info(TAG, "Getting device id file info: " + value);
			}

			// Exactly two lines are required, so an id containing a newline, or a file whose
			// second line is empty, loads as null.
			String[] entryLineArr = value.split("\n");
			if (entryLineArr == null || entryLineArr.length != 2 || 
					entryLineArr[0] == null || entryLineArr[1] == null) {
				Logger.warn(TAG, "No device id info in file.");
				return null;
			}

			if ("".equals(entryLineArr[1]) || "null".equals(entryLineArr[1])) {
				Logger.warn(TAG, "Wrong device id info.");
				return null;
			}

			try {
				// The timestamp line is only checked to parse as a long; a parse failure returns
				// null.
				ConfigEntry entry = new ConfigEntry();
				// 校验时间戳格式
				Long.parseLong(entryLineArr[0]);
				entry.value = entryLineArr[1];
				return entry.value;
			} catch (Exception e) {
				return null;
			}
		}
		
	}
	
	public static boolean saveDeviceId(Context context, String data) {
		String filename = "CORE.ULOCKAPI.DEVICE.ID";
		synchronized (filename) {
			if (context == null || data == null || "".equals(data)) {
				return false;
			}

			if (Logger.isDebugEnabled()) {
				Logger.info(TAG, "saving device id: " + data);
			}

			// Prepends the current time in milliseconds, giving the two-line layout that
			// loadDeviceId checks.
			data = System.currentTimeMillis() + "\n" + data;
			boolean success = EncryptedFileStore.writeFile(context, filename, data);

			return success;
		}
	}
}
