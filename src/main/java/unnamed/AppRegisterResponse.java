/*
 * Holds the server's reply to app registration. The constructor always reads "ack" and "msg", and
 * reads the token fields only when the code equals responseOk. resolveMessage fills the app's
 * package name into the no-such-user text and passes every other code to the superclass.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AppRegisterResponse extends ApiResponse {

	/**
	 * Set only on a successful reply; they stay null or 0 otherwise.
	 */
	public String accessToken;
	public int accessTokenExpires;
	public String secretKey;

	public AppRegisterResponse(AppRegisterRequest request, String body) {
		super(request, body);

		try {

			JSONObject responseObj = (JSONObject) new JSONTokener(body).nextValue();

			// 应答代码
			code = Integer.parseInt(responseObj.getString("ack"));
			// 错误信息
			message = responseObj.getString("msg");

			// Any non-OK code stops here, so on an error reply the token fields are left unset.
			if (code != HttpResponseCodes.responseOk) {
				return;
			}

			accessToken = responseObj.getString("access_token");
			// The refresh values are not kept, but both keys must still be present: a missing one
			// throws and turns the whole response into code -1.
			responseObj.getString("refresh_token");
			accessTokenExpires = responseObj.getInt("accessToken_expires");
			responseObj.getInt("refreshToken_expires");
			secretKey = responseObj.getString("secret_key");

		} catch (JSONException e) {
			// A parse failure also overwrites code with -1, so callers cannot mistake a
			// half-parsed body for success.
			code = -1;
			message = "Error happens locally when parsing JSON: " + e.getMessage();
		}
	}

	@Override
	public final String resolveMessage(Context applicationContext) {
		if (applicationContext == null) {
			return "";
		}

		// For noSuchUser the message template is filled with the package name, for example "%s"
		// becomes "com.example.app". If no template exists, the generic unspecified text is filled
		// with the code instead.
		if (code == HttpResponseCodes.noSuchUser) {
			if (HttpResponseCodes.getInstance().getMessage(code) == null) {
				return String.format(ErrorMessages.getMessage("HttpResponseUnspecified"), code);
			} else {
				return String.format(HttpResponseCodes.getInstance().getMessage(code),
						applicationContext.getPackageName());
			}
		}

		return super.resolveMessage(applicationContext);
	}
	
	public final String getAppName() {
		// Reads the name back from the request that produced this response; the cast holds because
		// the only constructor takes an AppRegisterRequest.
		return ((AppRegisterRequest) request).appName;
	}
}
