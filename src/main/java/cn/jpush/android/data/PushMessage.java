package cn.jpush.android.data;

/**
 * One message from the push server: either a custom message for the app (isMessage) or a
 * notification to show, with the app's extra data as JSON text.
 */
public class PushMessage {

    /** Type of a message that is both delivered to the app and shown. */
    public static final int TYPE_MESSAGE_AND_NOTIFICATION = 4;

    public String appId;
    public String senderId;
    public String msgId;
    public int type;
    public boolean isMessage;
    public String message;
    public String extra;
    public String notificationTitle;
    public String notificationContent;

    @Override
    public String toString() {
        return "PushMessage{msgId=" + msgId + ", appId=" + appId + ", type=" + type
                + ", isMessage=" + isMessage + "}";
    }
}
