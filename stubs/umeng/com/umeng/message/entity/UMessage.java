// Stand-in for the Umeng push SDK (not served on Maven Central):
// a push message: display type, title, text, ticker, custom content, builder id, what to open on
// a click and extra key/values. It is read from and written to the push JSON.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public static final String DISPLAY_TYPE_NOTIFICATION = "notification";
    public static final String DISPLAY_TYPE_CUSTOM = "custom";
    public static final String NOTIFICATION_GO_APP = "go_app";
    public static final String NOTIFICATION_GO_URL = "go_url";
    public static final String NOTIFICATION_GO_ACTIVITY = "go_activity";
    public static final String NOTIFICATION_GO_CUSTOM = "go_custom";

    public String msg_id;
    public String display_type = DISPLAY_TYPE_NOTIFICATION;
    public String title;
    public String text;
    public String ticker;
    public String custom;
    public int builder_id;
    public String after_open = NOTIFICATION_GO_APP;
    public String url;
    public String activity;
    public boolean play_sound = true;
    public boolean play_vibrate = true;
    public boolean play_lights = true;
    public Map<String, String> extra = new HashMap<>();

    public UMessage() {
    }

    public UMessage(JSONObject json) {
        msg_id = json.optString("msg_id", null);
        display_type = json.optString("display_type", DISPLAY_TYPE_NOTIFICATION);
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = json;
        }
        title = body.optString("title", null);
        text = body.optString("text", null);
        ticker = body.optString("ticker", null);
        custom = body.optString("custom", null);
        builder_id = body.optInt("builder_id", 0);
        after_open = body.optString("after_open", NOTIFICATION_GO_APP);
        url = body.optString("url", null);
        activity = body.optString("activity", null);
        play_sound = body.optBoolean("play_sound", true);
        play_vibrate = body.optBoolean("play_vibrate", true);
        play_lights = body.optBoolean("play_lights", true);
        JSONObject ex = json.optJSONObject("extra");
        if (ex != null) {
            Iterator<String> keys = ex.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                extra.put(k, ex.optString(k));
            }
        }
    }

    public JSONObject getRaw() {
        JSONObject json = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            json.put("msg_id", msg_id);
            json.put("display_type", display_type);
            body.put("title", title);
            body.put("text", text);
            body.put("ticker", ticker);
            body.put("custom", custom);
            body.put("builder_id", builder_id);
            body.put("after_open", after_open);
            body.put("url", url);
            body.put("activity", activity);
            body.put("play_sound", play_sound);
            body.put("play_vibrate", play_vibrate);
            body.put("play_lights", play_lights);
            json.put("body", body);
            json.put("extra", new JSONObject(extra));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
