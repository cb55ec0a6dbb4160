/*
 * Parses the guest key reply into an ack code, a message and info.s_key_code. The lock name comes
 * from the request.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GuestKeyResponse extends HttpResult {
    private String lockName;
	private int ackCode;
	private String message;
    private String keyCode;

	public GuestKeyResponse(GuestKeyRequest request, String onLockName, String responseBody) {
		super(request, responseBody);

        lockName = onLockName;

		// parse json string
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(responseBody).nextValue();
			ackCode = Integer.parseInt(jsonObject.getString("ack"));
			message = jsonObject.getString("msg");

			// On a nonzero ack keyCode stays null and only msg is useful to the caller.
			if (ackCode != 0) {
				return;
			}

            // Missing info or key data is ignored, leaving keyCode null even when ack is 0.
            try {
                JSONObject infoObject = jsonObject.getJSONObject("info");
                keyCode = infoObject.getString("s_key_code");
            } catch (Exception e) {
            }

		} catch (JSONException e) {
			// Invalid JSON is reported as ackCode -1 with a local message, so requestGuestKey
			// stores that text in errorMessage.
			ackCode = -1;
			message = "Error happens locally when parsing JSON: " + e.getMessage();
		}
	}

	public int getAckCode() {
		return ackCode;
	}
	public String getMessage() {
		return message;
	}
    public String getLockName() {
        return lockName;
    }
    public String getKeyCode() {
        return keyCode;
    }
}
