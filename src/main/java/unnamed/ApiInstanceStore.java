/*
 * Writes and reads one record of API instance settings kept in an encrypted file named
 * "CORE.ULOCKAPI.INSTANCE.". Both methods synchronize on that same interned literal, so loads and
 * saves from this class run one at a time. A save checks every field first and writes nothing when
 * any is missing.
 */
package unnamed;

import android.content.Context;

public class ApiInstanceStore {
    private static final String TAG = "ad";

    /**
     * Returns the stored text as EncryptedFileStore gives it, without splitting it into fields.
     */
    public static String loadApiInstance(Context context) {
        synchronized ("CORE.ULOCKAPI.INSTANCE.") {
            return EncryptedFileStore.readFile(context, "CORE.ULOCKAPI.INSTANCE.", true);
        }
    }

    /**
     * Returns false after logging which field is missing, checking in argument order; empty
     * strings count as missing for the four text fields, while expiresAt and publicMode are
     * checked only for null. Otherwise returns the write's result.
     */
    public static boolean saveApiInstance(Context context, String appPackage, String appId, String secretKey, String accessToken, Long expiresAt, Boolean publicMode) {
        synchronized ("CORE.ULOCKAPI.INSTANCE.") {
            if (context == null) {
                Logger.warn(TAG, "No context info when saving ULockAPI instance info...");
                return false;
            } else if (appPackage == null || "".equals(appPackage)) {
                Logger.warn(TAG, "No application package info when saving ULockAPI instance info...");
                return false;
            } else if (appId == null || "".equals(appId)) {
                Logger.warn(TAG, "No application id info when saving ULockAPI instance info...");
                return false;
            } else if (secretKey == null || "".equals(secretKey)) {
                Logger.warn(TAG, "No secret key info when saving ULockAPI instance info...");
                return false;
            } else if (accessToken == null || "".equals(accessToken)) {
                Logger.warn(TAG, "No access token info when saving ULockAPI instance info...");
                return false;
            } else if (expiresAt == null) {
                Logger.warn(TAG, "No access token expires info when saving ULockAPI instance info...");
                return false;
            } else if (publicMode == null) {
                Logger.warn(TAG, "No test mode info when saving ULockAPI instance info...");
                return false;
            } else {
                Logger.info(TAG, "saving ULockAPI instance info...");
                // Fields are joined by newlines in a fixed order: package, id, secret key, access
                // token, expiry, mode; e.g. expiresAt 100 and publicMode true end the text with
                // "\n100\ntrue". A reader splitting on "\n" gets the six fields back in this
                // order.
                return EncryptedFileStore.writeFile(context, "CORE.ULOCKAPI.INSTANCE.", new StringBuilder(64).append(appPackage).append("\n").append(appId).append("\n").append(secretKey).append("\n").append(accessToken).append("\n").append(expiresAt).append("\n").append(publicMode).toString());
            }
        }
    }
}
