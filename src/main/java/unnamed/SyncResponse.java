/*
 * Parses the server's reply to a gateway sync into code and message. The gateway passed in is not
 * read. A parse failure sets a local error message, logs it and prints the stack trace, and leaves
 * code unchanged.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 服务器应答包
 *
 */
public class SyncResponse extends ApiResponse {

	private static final String TAG = "de";

	public SyncResponse(SyncRequest request, Gateway lockInfo, String body) {
		super(request, body);

		try {
			JSONObject responseObj = (JSONObject) new JSONTokener(body).nextValue();

			// The reply is treated only as an acknowledgement; no gateway fields are updated.
			code = Integer.parseInt(responseObj.getString("ack"));
			message = responseObj.getString("msg");

		} catch (JSONException e) {
			message = "Error happens locally when parsing JSON: " + e.getMessage();

			Logger.error(TAG, "Error happens locally when parsing JSON: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
