/*
 * Builds a PUT request to the lock's time endpoint that carries a time string and a week number.
 * getContent sends lockName, time and week as JSON, and parseResponse wraps the reply in a
 * SetTimeResponse.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

public class SetTimeRequest extends HttpRequest {

    /**
     * 门锁的唯一标识
     */
    private String lockName;
    /**
     * 要设置的门锁时间
     */
    private String time;
    /**
     * 星期
     */
    private int week;

    public SetTimeRequest(String lockName, String time, int week) {
        // This request uses PUT, while the guest password requests use POST.
        super(0, "PUT");
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/locks" + "/" + lockName + "/time";

        this.lockName = lockName;
        // time and week are stored as given. Neither the string's format nor the week's range is
        // checked.
        this.time = time;
        this.week = week;

        StringBuilder builder = new StringBuilder(64);
        builder.append("time=").append(this.time).append("&week=").append(this.week);
    }

    @Override
    public String getContent() {
        // If building the JSON throws, the exception is printed and null is returned.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("lockName", lockName);
            json.put("time", time);
            json.put("week", week);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public HttpResult parseResponse(String content) {
        // The reply, this request and lockName go to SetTimeResponse.
        return new SetTimeResponse(this, lockName, content);
    }

}
