package cn.jpush.proto.common.command;

/**
 * Head of a request or response: the request id that pairs them.
 */
public class CommandHead {

    private final Long requestId;

    public CommandHead(Long requestId) {
        this.requestId = requestId;
    }

    public Long getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "rid=" + requestId;
    }
}
