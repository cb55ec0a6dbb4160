/*
 * Carries the signalling data for a call: a session description, an ICE candidate, a ready flag
 * and the remote id. toString serializes it to JSON with Gson.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import com.google.gson.Gson;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalPayload {
    private SessionDescription sessionDescription;
    private String remoteId;
    private IceCandidate iceCandidate;
    /**
     * A primitive, so it is always written to the JSON and defaults to false.
     */
    private boolean ready;

    public IceCandidate getIceCandidate() {
        return iceCandidate;
    }

    public void setIceCandidate(IceCandidate iceCandidate) {
        this.iceCandidate = iceCandidate;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    public void setSessionDescription(SessionDescription sessionDescription) {
        this.sessionDescription = sessionDescription;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public String toString() {
        // Gson skips null fields by default. A payload with only a candidate set therefore has no
        // sessionDescription key. SessionDescription and IceCandidate are written by reflecting
        // over their own fields.
        return new Gson().toJson(this);
    }
}
