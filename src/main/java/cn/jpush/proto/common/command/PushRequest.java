package cn.jpush.proto.common.command;

/**
 * A request to the push server: its command number and head.
 */
public class PushRequest {

    private final CommandHead head;
    private final int command;

    public PushRequest(long requestId, int command) {
        this.head = new CommandHead(requestId);
        this.command = command;
    }

    public CommandHead getHead() {
        return head;
    }

    public int getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return "PushRequest{command=" + command + ", " + head + "}";
    }
}
