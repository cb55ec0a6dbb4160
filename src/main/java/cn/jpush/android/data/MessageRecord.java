package cn.jpush.android.data;

/**
 * Identity of a received message (its id within its app), to drop messages the server sends
 * twice.
 */
public class MessageRecord {

    private final String msgId;
    private final String appId;

    /**
     * @param message the message whose id counts
     * @param origin  the message whose app counts (usually the same one)
     */
    public MessageRecord(PushMessage message, PushMessage origin) {
        this.msgId = message.msgId;
        this.appId = origin.appId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageRecord)) {
            return false;
        }
        MessageRecord other = (MessageRecord) o;
        return eq(msgId, other.msgId) && eq(appId, other.appId);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (msgId == null ? 0 : msgId.hashCode()) * 31 + (appId == null ? 0 : appId.hashCode());
    }

    @Override
    public String toString() {
        return "MessageRecord{msgId=" + msgId + ", appId=" + appId + "}";
    }
}
