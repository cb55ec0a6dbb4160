/*
 * Builds the POST that exchanges a username, a password and a device value for an access token.
 * The three go in a JSON body, and the reply is turned into an AccessTokenResponse.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

public class AccessTokenRequest extends HttpRequest {

    private String username;
    private String password;
    private String deviceMac;

    public AccessTokenRequest(String username, String password, String deviceMac) {
        // The constructor only stores the fields and the URL for the host ServerConfig gives; the
        // body is built later, each time getContent is called.
        super(0, "POST");
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/servers/accesstoken";
        this.username = username;
        this.password = password;
        this.deviceMac = deviceMac;

        StringBuilder builder = new StringBuilder(64);
        builder.append("username=").append(this.username);
        builder.append("&password=").append(this.password);
        builder.append("&device_mac=").append(this.deviceMac);
        builder.append("&language=cn");
    }

    @Override
    public String getContent() {
        // Every body also adds language set to cn. If building the JSON throws, the trace is
        // printed and null is returned as the content.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("username", username);
            jsonObj.put("password", password);
            jsonObj.put("device_mac", deviceMac);
            jsonObj.put("language", "cn");
            return jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public HttpResult parseResponse(String responseBody) {
        // login casts the result of HttpTask.execute to AccessTokenResponse, which matches the
        // type returned here.
        return new AccessTokenResponse(this, responseBody);
    }

}
