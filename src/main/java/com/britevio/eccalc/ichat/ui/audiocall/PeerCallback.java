package com.britevio.eccalc.ichat.ui.audiocall;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * The observer of a call's peer connection. It logs the connection's state changes; the call
 * screens override onIceCandidate (to signal the candidate) and onAddStream (to show and hear the
 * remote tracks). A data channel opened by the other side gets the observer set with
 * setDataChannelObserver.
 */
public class PeerCallback implements PeerConnection.Observer {

    private static final String TAG = "PeerCallback";

    private DataChannel.Observer dataChannelObserver;

    public void setDataChannelObserver(DataChannel.Observer observer) {
        this.dataChannelObserver = observer;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(TAG, "onSignalingChange: " + newState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d(TAG, "onIceConnectionChange: " + newState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Log.d(TAG, "onIceGatheringChange: " + newState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(TAG, "onIceCandidate: " + iceCandidate);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(TAG, "onAddStream: " + mediaStream);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(TAG, "onRemoveStream: " + mediaStream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "onDataChannel: " + dataChannel);
        if (dataChannel != null && dataChannelObserver != null) {
            dataChannel.registerObserver(dataChannelObserver);
        }
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "onRenegotiationNeeded");
    }
}
