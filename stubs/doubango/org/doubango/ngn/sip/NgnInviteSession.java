// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// a call (INVITE) session: its state, far party and the broadcasts of its events.
package org.doubango.ngn.sip;

import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A session here is only plain Java state. The doubango class wraps a native SIP session whose
 * callbacks drive it. In this stub the state changes only through setState, and each call
 * broadcasts an invite event. No broadcast goes out while NgnApplication gives no context.
 */
public abstract class NgnInviteSession {
    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    protected final long id = NEXT_ID.getAndIncrement();
    protected final NgnSipStack sipStack;
    protected NgnMediaType mediaType;
    protected InviteState state = InviteState.NONE;
    protected String remotePartyUri;
    protected long startTime;
    protected int refCount = 1;

    protected NgnInviteSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        this.sipStack = sipStack;
        this.mediaType = mediaType;
    }

    public long getId() {
        return id;
    }

    public NgnMediaType getMediaType() {
        return mediaType;
    }

    public InviteState getState() {
        return state;
    }

    public String getRemotePartyUri() {
        return remotePartyUri;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isSecure() {
        return false;
    }

    public int incRef() {
        return ++refCount;
    }

    public int decRef() {
        return --refCount;
    }

    public boolean isActive() {
        return state != InviteState.NONE && state != InviteState.TERMINATING && state != InviteState.TERMINATED;
    }

    /** Moves to a state and broadcasts the matching invite event. */
    protected void setState(InviteState newState, NgnInviteEventTypes eventType, String phrase) {
        state = newState;
        if (newState == InviteState.INCALL && startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        broadcast(eventType, phrase);
    }

    protected void broadcast(NgnInviteEventTypes eventType, String phrase) {
        Context ctx = NgnApplication.getContext();
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(id, eventType, mediaType, phrase));
        ctx.sendBroadcast(intent);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", state=" + state + ", media=" + mediaType + ", remote=" + remotePartyUri + "}";
    }
}
