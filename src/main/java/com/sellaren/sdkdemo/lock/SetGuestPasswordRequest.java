package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

/**
 * Describes a PUT that sets a guest password on the named lock. The lock name goes in the URL
 * path, and a JSON body carries lockName and guest_passwd.
 */
public class SetGuestPasswordRequest extends HttpRequest {

    private String lockName;
    private String guestPassword;

    public SetGuestPasswordRequest(String lockName, String guestPassword) {
        super(0, "PUT");
        // The path ends in guestPasswdKey under /locks/, not under /servers/locks/.
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/locks/" + lockName + "/guestPasswdKey";
        this.lockName = lockName;
        this.guestPassword = guestPassword;

        StringBuilder builder = new StringBuilder(64);
        builder.append("guest_passwd=").append(this.guestPassword);
    }

    @Override
    public String getContent() {
        try {
            // The password is sent as given; nothing here checks its length or characters. If
            // building the JSON throws, the trace is printed and null is returned.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("lockName", lockName);
            jsonObj.put("guest_passwd", guestPassword);
            return jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public HttpResult parseResponse(String responseBody) {
        // The reply is parsed into a GuestPasswordResponse, which yields the instruction id that
        // requestGuestPassword returns.
        return new GuestPasswordResponse(this, lockName, responseBody);
    }

}
