package cn.jpush.core.protocol.packet;

/**
 * A frame of the push server's protocol: a head (request id, session id) and a body.
 */
public abstract class Packet {

    public static class Head {
        private final long rid;
        private final int sid;

        public Head(long rid, int sid) {
            this.rid = rid;
            this.sid = sid;
        }

        /** Request id of the frame. */
        public long getRid() {
            return rid;
        }

        /** Session id of the connection the frame came on. */
        public int getSid() {
            return sid;
        }
    }

    private final Head head;

    protected Packet(Head head) {
        this.head = head;
    }

    public Head getHead() {
        return head;
    }
}
