// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// an audio/video call. With no SIP network and no media engine, an outgoing call goes INPROGRESS
// to its far party and stays there (nobody can answer) until it is hung up (TERMINATED);
// remoteAnswered() is what the network would report when the far party picks up: nothing here
// calls it. An INCOMING call that the app accepts goes INCALL as the engine takes it. No media is
// ever sent; the speakerphone switch sets the phone's own (AudioManager).
package org.doubango.ngn.sip;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnDeviceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NgnAVSession extends NgnInviteSession {
    private static final Map<Long, NgnAVSession> SESSIONS = new ConcurrentHashMap<>();

    private Context context;
    private boolean muted;
    private boolean speakerphoneOn;
    private boolean sendingVideo;
    private boolean localHeld;
    private int rotation;
    private final NgnDeviceInfo remoteDeviceInfo = new NgnDeviceInfo();

    protected NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        super(sipStack, mediaType);
        sendingVideo = mediaType == NgnMediaType.Video || mediaType == NgnMediaType.AudioVideo;
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        NgnAVSession session = new NgnAVSession(sipStack, mediaType);
        SESSIONS.put(session.getId(), session);
        return session;
    }

    public static NgnAVSession getSession(long id) {
        return SESSIONS.get(id);
    }

    public static boolean hasActiveSession() {
        for (NgnAVSession s : SESSIONS.values()) {
            if (s.isActive()) {
                return true;
            }
        }
        return false;
    }

    /** The call goes out to remoteUri (INPROGRESS) and waits for an answer or a hang-up. */
    public boolean makeCall(String remoteUri) {
        remotePartyUri = remoteUri;
        setState(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS, "Call in progress");
        return true;
    }

    /** The far party picked up: the call is in progress (INCALL) until hung up. */
    public boolean remoteAnswered() {
        if (state != InviteState.INPROGRESS && state != InviteState.REMOTE_RINGING) {
            return false;
        }
        setState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED, "Call connected");
        return true;
    }

    /** The app takes an INCOMING call: it is in progress (INCALL) until hung up. */
    public boolean acceptCall() {
        if (state != InviteState.INCOMING) {
            return false;
        }
        setState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED, "Call connected");
        return true;
    }

    public boolean hangUpCall() {
        if (state == InviteState.TERMINATED) {
            return false;
        }
        setState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, "Call terminated");
        return true;
    }

    public boolean resumeCall() {
        localHeld = false;
        return false;
    }

    public boolean isLocalHeld() {
        return localHeld;
    }

    public boolean acceptCallTransfer() {
        return false;
    }

    public boolean rejectCallTransfer() {
        return state != InviteState.TERMINATED;
    }

    public boolean sendInfo(String content, String contentType) {
        return false;
    }

    public NgnDeviceInfo getRemoteDeviceInfo() {
        return remoteDeviceInfo;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean setOnMute(boolean mute) {
        muted = mute;
        return true;
    }

    public boolean isOnMute() {
        return muted;
    }

    /** Routes the call's sound to the phone's speaker or earpiece, as the engine does. */
    public void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
    }

    public boolean isSpeakerOn() {
        return speakerphoneOn;
    }

    public boolean isSendingVideo() {
        return sendingVideo;
    }

    public void setSendingVideo(boolean sendingVideo) {
        this.sendingVideo = sendingVideo;
    }

    /** No camera: the rotation stays as last set. */
    public int compensCamRotation(boolean preview) {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** No video consumer: there is no remote view. */
    public View startVideoConsumerPreview() {
        return null;
    }

    /** No video producer: there is no local preview. */
    public View startVideoProducerPreview() {
        return null;
    }

    public void pushBlankPacket() {
    }

    /** Drops the session; later getSession(id) calls return null. */
    public void delete() {
        state = InviteState.TERMINATED;
        SESSIONS.remove(getId());
    }
}
