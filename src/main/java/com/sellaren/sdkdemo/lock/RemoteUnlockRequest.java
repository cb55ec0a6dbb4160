/*
 * Describes a PUT that asks the server to unlock the named lock remotely. The lock name goes both
 * in the URL path and in a JSON body field called lockName, and the reply is parsed into a
 * RemoteUnlockResponse.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

public class RemoteUnlockRequest extends HttpRequest {

    private String lockName;

    public RemoteUnlockRequest(String lockName) {
        super(0, "PUT");
        // This path sits under /locks/ directly, unlike the admin, guest and permanent key
        // requests, which use /servers/locks/.
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/locks/" + lockName + "/remoteUnlock";
        this.lockName = lockName;
    }

    @Override
    public String getContent() {
        try {
            // The body holds only lockName. If building it throws, the trace is printed and null
            // is returned.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("lockName", lockName);
            return jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public HttpResult parseResponse(String responseBody) {
        return new RemoteUnlockResponse(this, lockName, responseBody);
    }

}
