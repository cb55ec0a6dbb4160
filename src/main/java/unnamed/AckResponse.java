package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AckResponse extends BaseAckResponse {
    private static final String TAG;

    static {
        TAG = "bo";
    }

    /**
     * On malformed JSON, ack keeps its default and errorMessage is set. A non-numeric ack or a
     * non-object body throws out of this constructor; HttpClient.execute catches that and returns
     * null.
     */
    public AckResponse(SaveLockRequest saveLockRequest, SyncedLockInfo lock, String content) {
        super(saveLockRequest, content);
        try {
            JSONObject json = (JSONObject) new JSONTokener(content).nextValue();
            this.ack = Integer.parseInt(json.getString("ack"));
        } catch (JSONException e) {
            this.errorMessage = "Error happens locally when parsing JSON: " + e.getMessage();
            Logger.error(TAG, errorMessage);
            e.printStackTrace();
        }
    }
}
