/*
 * Parses the server's JSON acknowledgement for gateway registration, lock registration and error
 * reports into the inherited code and message fields. Each constructor hands its source to the
 * superclass first and then reads "ack" and "msg" from the body. If the body cannot be parsed,
 * message holds a local error text and code is left as the superclass set it.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 服务器应答包
 *
 */
public class AckMessageResponse extends ApiResponse {

	/**
	 * Response to a gateway registration; the body must be a JSON object holding "ack" as a
	 * numeric string and "msg".
	 */
	public AckMessageResponse(GatewayRegisterRequest request, String body) {
		super(request, body);

		try {
			JSONObject responseObj = (JSONObject) new JSONTokener(body).nextValue();

			// "ack" is read as a string and then converted, so a body of {"ack":"0","msg":"ok"}
			// yields code 0.
			code = Integer.parseInt(responseObj.getString("ack"));
			message = responseObj.getString("msg");

		} catch (JSONException e) {
			message = "Error happens locally when parsing JSON: " + e.getMessage();
		}
	}

	/**
	 * Same parsing as the gateway case, for a lock registration.
	 */
	public AckMessageResponse(LockRegisterRequest request, String body) {
		super(request, body);

		try {
			JSONObject responseObj = (JSONObject) new JSONTokener(body).nextValue();

			code = Integer.parseInt(responseObj.getString("ack"));
			message = responseObj.getString("msg");

		} catch (JSONException e) {
			message = "Error happens locally when parsing JSON: " + e.getMessage();
		}
	}

	/**
	 * Initialize from error status report request.
	 * @param err
	 * @param body
	 */
	public AckMessageResponse(BaseErrorResult err,
			String body) {
		// Only this variant logs the parse failure and prints the stack trace as well as setting
		// message.
		super(err, body);

		try {
			JSONObject responseObj = (JSONObject) new JSONTokener(body).nextValue();

			code = Integer.parseInt(responseObj.getString("ack"));
			message = responseObj.getString("msg");

		} catch (JSONException e) {
			message = "Error happens locally when parsing JSON: " + e.getMessage();

			Logger.error("ErrorStatReportResponse", "Error happens locally when parsing JSON: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
