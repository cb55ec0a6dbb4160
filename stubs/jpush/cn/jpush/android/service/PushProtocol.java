// Stand-in for the push service's native wire protocol (JPush, not served on Maven Central): no
// push server can be reached here. A frame counts as sent while a connection is open (id != 0)
// and is kept in a list for the stand-in's owner to read; with no connection it is "not sent".
package cn.jpush.android.service;

import cn.jpush.android.http.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server's wire protocol (a native library of the push service, not part
 * of this source). Returns 0 when the frame was handed to an open connection, -1 when none is
 * open, so the callers take their no-connection paths (queue, retry, time out).
 */
public final class PushProtocol {

    private static final int NOT_SENT = -1;

    /** The frames handed to the connection, oldest first. */
    public static final List<String> sentFrames = new CopyOnWriteArrayList<String>();

    private PushProtocol() {
    }

    /** Sends a tag/alias request. */
    public static int TagAlias(long connection, long requestId, int status, long sessionId,
            String appKey, String tagAlias) {
        return send(connection, "TagAlias " + requestId + " " + tagAlias);
    }

    /** Acknowledges a push message. */
    public static int MsgResponse(long connection, int code, long uid, byte type, long messageId,
            long rid, int sid) {
        return send(connection, "MsgResponse " + messageId);
    }

    /** Acknowledges a control message. */
    public static int CtrlResponse(long connection, int code, long uid, long messageId,
            String appKey, int sid) {
        return send(connection, "CtrlResponse " + messageId);
    }

    private static int send(long connection, String frame) {
        if (connection == 0) {
            Logger.debug("JPush", frame + " not sent: no push connection");
            return NOT_SENT;
        }
        sentFrames.add(frame);
        return 0;
    }
}
