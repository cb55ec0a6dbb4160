/*
 * Parses the server's reply to a guest verification into an ack code and a message from the "ack"
 * and "msg" fields. Both are public fields of this class rather than inherited ones. A parse
 * failure sets ack to -1 and a local error message, then logs it and prints the stack trace.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 服务器应答包
 *
 */
public final class VerifyGuestResponse extends HttpResponse {

	public int ack;
	public String message;

	public VerifyGuestResponse(VerifyGuestRequest request, String username, String body) {
		super(request, body);

		try {
			JSONObject responseObj = (JSONObject) new JSONTokener(body).nextValue();

			// 应答代码
			ack = Integer.parseInt(responseObj.getString("ack"));
			// 错误信息
			message = responseObj.getString("msg");
		} catch (JSONException e) {
			message = "Error happens locally when parsing JSON: " + e.getMessage();
			// -1 marks a local parse failure, separate from any code the server itself sends.
			ack = -1;

			Logger.error("VerifyGuestEkeyResponse", message);
			e.printStackTrace();
		}
	}

}
