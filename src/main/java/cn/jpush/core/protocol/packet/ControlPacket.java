/*
 * Control frame holding a command text and its own message id. The head is passed in whole, unlike
 * AckPacket, so its request id need not equal messageId.
 */
package cn.jpush.core.protocol.packet;

/**
 * A control frame: id and a JSON command.
 */
public class ControlPacket extends Packet {

    private final long messageId;
    private final String content;

    public ControlPacket(Head head, long messageId, String content) {
        super(head);
        this.messageId = messageId;
        this.content = content;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }
}
