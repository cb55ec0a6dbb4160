package cn.jpush.core.protocol.packet;

/**
 * A push message frame: type, id and content (app id line, sender line, then the JSON body).
 */
public class MessagePacket extends Packet {

    private final int messageType;
    private final long messageId;
    private final String content;

    public MessagePacket(Head head, int messageType, long messageId, String content) {
        super(head);
        this.messageType = messageType;
        this.messageId = messageId;
        this.content = content;
    }

    public int getMessageType() {
        return messageType;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }
}
