/*
 * Builds a LockConfiguration from a JSON object, taking useAes from "useAES", which defaults to
 * true on a new instance. parseConfiguration returns null for null or empty text, malformed JSON,
 * a top value that is not an object, or when "useAES" or "reportHistory" is absent or cannot be
 * read as a boolean; the "reportHistory" value is read only to require it.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LockConfiguration {
    boolean useAes = true;

    public LockConfiguration() {
        new Object();
        new Object();
    }

    public static LockConfiguration parseConfiguration(String jsonString) {
        LockConfiguration lConfiguration = null;
        if (!(jsonString == null || "".equals(jsonString))) {
            LockConfiguration configuration = new LockConfiguration();
            try {
                JSONTokener jsnparser = new JSONTokener(jsonString);
                JSONObject jsonObj = (JSONObject) jsnparser.nextValue();
                configuration.useAes = jsonObj.getBoolean("useAES");
                jsonObj.getBoolean("reportHistory");
                lConfiguration = configuration;
            } catch (JSONException | ClassCastException tes) {
                Logger.error("ULockConfiguration", "Error happens locally when parsing JSON: " + tes.getMessage());
                tes.printStackTrace();
            }
        } else {
            Logger.warn("ULockConfiguration", "JSON string is null when parsing lock configuration.");
        }
        return lConfiguration;
    }
}
