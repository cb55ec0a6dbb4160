/*
 * Builds a POST request to the same guestPasswdKey endpoint as GuestPasswordRequest, but adds
 * caller-supplied local start and end time strings and sets is_local_time to 1. The numeric times,
 * local strings and one-time flag are stored by the constructor. getContent serializes them as
 * JSON, and parseResponse turns the reply into a LocalTimeGuestPasswordResponse.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

public class LocalTimeGuestPasswordRequest extends HttpRequest {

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
     * 授权给访客密码的开始时间
     */
    private String localStartTime;
    /**
     * 授权给访客密码的结束时间
     */
    private String localEndTime;
    /**
     * 是否一次性密码
     */
    private int oneTime;

    /**
     * The local times are kept exactly as the strings passed in. No format or ordering check is
     * made against startTime and endTime.
     */
    public LocalTimeGuestPasswordRequest(String lockName, long startTime, long endTime,
                                         String localStartTime, String localEndTime, boolean oneTime) {
        super(0, "POST");
        // The URL is identical to GuestPasswordRequest's, so the server can only tell the two
        // requests apart by the body fields.
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/locks" + "/" + lockName + "/guestPasswdKey";

        this.lockName = lockName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.localStartTime = localStartTime;
        this.localEndTime = localEndTime;
        // The boolean becomes 1 or 0 because one_time is sent as a number.
        if (oneTime) {
            this.oneTime = 1;
        } else {
            this.oneTime = 0;
        }

        StringBuilder builder = new StringBuilder(64);
        builder.append("start_time=").append(this.startTime).append("&end_time=").append(this.endTime).append("&local_start_time=")
                .append(this.localStartTime).append("&local_end_time=").append(this.localEndTime)
                .append("&one_time=").append(this.oneTime).append("&is_local_time=1");
    }

    @Override
    public String getContent() {
        // Any exception while building the JSON is printed and null is returned.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("lockName", lockName);
            json.put("start_time", startTime);
            json.put("end_time", endTime);
            // org.json's put with a null value removes the key, so a null local time is left out
            // of the body rather than sent as null.
            json.put("local_start_time", localStartTime);
            json.put("local_end_time", localEndTime);
            json.put("one_time", oneTime);
            // 1 here is what separates this body from GuestPasswordRequest's, which sends 0.
            json.put("is_local_time", 1);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public HttpResult parseResponse(String content) {
        // The lock name is passed on with this request so that the response can store it.
        return new LocalTimeGuestPasswordResponse(this, lockName, content);
    }

}
