/*
 * Parses the token endpoint's JSON reply. It reads ack and msg first, and the tokens and their
 * expiry numbers only when ack is 0.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AccessTokenResponse extends HttpResult {
    private int ackCode;
    private String message;
    private String accessToken;
    private String refreshToken;
    private int accessTokenExpires;
    private int refreshTokenExpires;

    public AccessTokenResponse(AccessTokenRequest request, String responseBody) {
        super(request, responseBody);

        // parse json string
        try {
            // A body that is not valid JSON lands in the outer catch, where ackCode becomes -1, so
            // login sees a failure with a local message.
            JSONObject jsonObject = (JSONObject) new JSONTokener(responseBody).nextValue();
            ackCode = Integer.parseInt(jsonObject.getString("ack"));
            message = jsonObject.getString("msg");

            // On a nonzero ack the token fields keep their defaults of null and 0.
            if (ackCode != 0) {
                return;
            }

            // The fields are assigned in order, and the first missing one silently stops the rest.
            // For example, with access_token present but refresh_token absent, accessToken is kept
            // while the other three stay at their defaults.
            try {
                accessToken = jsonObject.getString("access_token");
                refreshToken = jsonObject.getString("refresh_token");
                accessTokenExpires = jsonObject.getInt("accessToken_expires");
                refreshTokenExpires = jsonObject.getInt("refreshToken_expires");
            } catch (Exception e) {
            }

        } catch (JSONException e) {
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
    public String getAccessToken() { return accessToken; }

}
