/*
 * Stores one text payload per user in a local file named "CORE.UNREPORTED.DEVICES." plus the user,
 * with the save time on the first line. Both methods lock on the interned prefix literal, so loads
 * and saves through this class run one at a time.
 */
package unnamed;

import android.content.Context;

public class UnreportedDeviceStore {
    private static final String TAG = "ae";

    /**
     * Returns a ConfigEntry holding only the payload line, or null when the file is missing or
     * empty, does not split into exactly two lines, has an empty or "null" payload, or has a first
     * line that does not parse as a long.
     */
    public static ConfigEntry loadUnreportedDevice(Context context, String user) {
        synchronized ("CORE.UNREPORTED.DEVICES.") {
            String fileString = LocalFileStore.readFile(context,
                    "CORE.UNREPORTED.DEVICES." + user, true);
            if (fileString == null || "".equals(fileString)) {
                Logger.info(TAG, "No unreported device file.");
                return null;
            } else if (Logger.isDebugEnabled()) {
                Logger.info(TAG, "Get unreported device file info: " + fileString);
            }
            String[] strArray = fileString.split("\n");
            // split drops trailing empty strings, so "1000\n" gives one element and is rejected,
            // and a payload with its own newline gives more than two; "1000\nabc" splits into
            // "1000" and "abc".
            if (strArray == null || strArray.length != 2 || strArray[0] == null || strArray[1] == null) {
                Logger.warn(TAG, "No unreported device info in file.");
                return null;
            } else if ("".equals(strArray[1]) || "null".equals(strArray[1])) {
                Logger.warn(TAG, "Wrong unreported device info.");
                return null;
            } else {
                try {
                    ConfigEntry configEntry = new ConfigEntry();
                    // The timestamp is only validated, not kept
                    Long.parseLong(strArray[0]);
                    configEntry.value = strArray[1];
                    return configEntry;
                } catch (Exception exception) {
                    return null;
                }
            }
        }
    }

    /**
     * Returns false without writing for null or empty text, otherwise the write's result.
     */
    public static boolean saveUnreportedDevice(Context context, String user, String fileString) {
        synchronized ("CORE.UNREPORTED.DEVICES.") {
            Logger.info(TAG, "Calling saveUnreportedDevices... ");
            if (fileString == null || "".equals(fileString)) {
                return false;
            } else {
                // Saving "abc" at time 1000 writes "1000\nabc", the two-line shape
                // loadUnreportedDevice expects.
                fileString = System.currentTimeMillis() + "\n" + fileString;
                return LocalFileStore.writeFile(context,
                        "CORE.UNREPORTED.DEVICES." + user, fileString);
            }
        }
    }
}
