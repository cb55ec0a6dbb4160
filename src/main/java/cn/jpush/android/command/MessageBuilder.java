package cn.jpush.android.command;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.http.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON body of a push message and hands library-addressed messages to the app.
 * Body fields: "m_content" holds "n_type" (0 custom message, 1 notification, 4 both), "message",
 * "n_title", "n_content" and "n_extras" (an object passed on as JSON text).
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    /**
     * The message, or null when the body is not valid JSON.
     */
    public static PushMessage build(Context context, String body, String appId, String senderId, String msgId) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject content = json.optJSONObject("m_content");
            if (content == null) {
                content = json;
            }
            PushMessage message = new PushMessage();
            message.appId = appId;
            message.senderId = senderId;
            message.msgId = msgId;
            message.type = content.optInt("n_type", 0);
            message.isMessage = message.type == 0 || message.type == PushMessage.TYPE_MESSAGE_AND_NOTIFICATION;
            message.message = content.optString("message", "");
            message.notificationTitle = content.optString("n_title", "");
            message.notificationContent = content.optString("n_content", "");
            JSONObject extras = content.optJSONObject("n_extras");
            message.extra = extras == null ? "" : extras.toString();
            return message;
        } catch (JSONException e) {
            Logger.warn("JPush", "bad push message " + msgId, e);
            return null;
        }
    }

    /**
     * Delivers a message addressed to the library itself to this app's receivers as a custom
     * message (JPushInterface.ACTION_MESSAGE_RECEIVED).
     */
    public static void process(Context context, PushMessage message) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, message.message);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, message.extra == null ? "" : message.extra);
        context.sendBroadcast(intent);
    }
}
