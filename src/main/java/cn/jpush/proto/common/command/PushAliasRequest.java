package cn.jpush.proto.common.command;

/**
 * Sets the tags and alias of this device (command 10); tagAlias is their JSON text.
 */
public class PushAliasRequest extends PushRequest {

    public static final int COMMAND = 10;

    private final String tagAlias;

    public PushAliasRequest(long requestId, String tagAlias) {
        super(requestId, COMMAND);
        this.tagAlias = tagAlias;
    }

    public String getTagAlias() {
        return tagAlias;
    }

    @Override
    public String toString() {
        return "PushAliasRequest{" + getHead() + ", tagAlias=" + tagAlias + "}";
    }
}
