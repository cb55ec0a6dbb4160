/*
 * Builds a POST request to the lock's guestPasswdKey endpoint for a guest password valid from
 * startTime to endTime. The one-time flag is sent as 1 or 0, and is_local_time is fixed at 0.
 * getContent turns the stored fields into a JSON body. parseResponse passes the reply text, this
 * request and the lock name to GuestPasswordKeyResponse.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

public class GuestPasswordRequest extends HttpRequest {

    /**
     * 门锁的唯一标识
     */
    private String lockName;
    /**
     * 授权给访客密码的开始时间
     */
    private long startTime;
    /**
     * 授权给访客密码的结束时间
     */
    private long endTime;
    /**
     * 是否一次性密码
     */
    private int oneTime;

    public GuestPasswordRequest(String lockName, long startTime, long endTime, boolean oneTime) {
        super(0, "POST");
        // lockName goes into the URL path as given, with no escaping, and is also repeated as a
        // field in the JSON body.
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/locks" + "/" + lockName + "/guestPasswdKey";

        this.lockName = lockName;
        this.startTime = startTime;
        this.endTime = endTime;

        // The body carries one_time as a number, so true is stored as 1 and false as 0.
        if (oneTime) {
            this.oneTime = 1;
        } else {
            this.oneTime = 0;
        }

        StringBuilder builder = new StringBuilder(64);
        builder.append("start_time=").append(this.startTime).append("&end_time=").append(this.endTime)
                .append("&one_time=").append(this.oneTime).append("&is_local_time=0");
    }

    @Override
    public String getContent() {
        // Any exception while building the JSON is printed and turned into a null return.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("lockName", lockName);
            json.put("start_time", startTime);
            json.put("end_time", endTime);
            json.put("one_time", oneTime);
            // This class always sends 0 here, while LocalTimeGuestPasswordRequest sends 1 together
            // with local_start_time and local_end_time.
            json.put("is_local_time", 0);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public HttpResult parseResponse(String content) {
        return new GuestPasswordKeyResponse(this, lockName, content);
    }

}
