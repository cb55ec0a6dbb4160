package cn.jpush.proto.common.command;

/**
 * The server's answer to a request: the request id and a result code (0 success).
 */
public class CommandResponse {

    private final CommandHead head;
    private final int code;

    public CommandResponse(long requestId, int code) {
        this.head = new CommandHead(requestId);
        this.code = code;
    }

    public CommandHead getHead() {
        return head;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CommandResponse{" + head + ", code=" + code + "}";
    }
}
