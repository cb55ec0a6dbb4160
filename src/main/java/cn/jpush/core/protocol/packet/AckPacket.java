/*
 * Acknowledgement frame carrying a message id plus a result code, text and flags. The message id
 * is also used as the head's request id, so getHead().getRid() and getMessageId() always return
 * the same value.
 */
package cn.jpush.core.protocol.packet;

/**
 * The acknowledgement of a received message.
 */
public class AckPacket extends Packet {

    private final long messageId;
    private final int code;
    private final String message;
    private final int flags;

    public AckPacket(long messageId, int sid, int code, String message, int flags) {
        super(new Head(messageId, sid));
        this.messageId = messageId;
        this.code = code;
        this.message = message;
        this.flags = flags;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getFlags() {
        return flags;
    }
}
