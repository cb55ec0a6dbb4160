// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// a file transfer (MSRP) session. With no SIP network stack, sending a file goes INPROGRESS and
// then TERMINATED, and returns false; nothing is sent.
package org.doubango.ngn.sip;

import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NgnMsrpSession extends NgnInviteSession {
    private static final Map<Long, NgnMsrpSession> SESSIONS = new ConcurrentHashMap<>();

    private String filePath;

    protected NgnMsrpSession(NgnSipStack sipStack, NgnMediaType mediaType, String remoteUri) {
        super(sipStack, mediaType);
        this.remotePartyUri = remoteUri;
    }

    public static NgnMsrpSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType, String remoteUri) {
        NgnMsrpSession session = new NgnMsrpSession(sipStack, mediaType, remoteUri);
        SESSIONS.put(session.getId(), session);
        return session;
    }

    public static void releaseSession(NgnMsrpSession session) {
        if (session != null) {
            SESSIONS.remove(session.getId());
        }
    }

    public static NgnMsrpSession getSession(long id) {
        return SESSIONS.get(id);
    }

    public String getFilePath() {
        return filePath;
    }

    /** Returns false: the file cannot be offered, and the session ends with a TERMINATED event. */
    public boolean sendFile(String path) {
        filePath = path;
        setState(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS, "File transfer in progress");
        setState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, "No SIP network stack");
        return false;
    }

    public boolean hangUp() {
        if (state == InviteState.TERMINATED) {
            return false;
        }
        setState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, "Transfer cancelled");
        return true;
    }
}
