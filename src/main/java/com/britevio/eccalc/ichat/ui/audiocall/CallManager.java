/*
 * Keeps the objects of one call in a single shared instance: the signalling socket, camera
 * capturer, EGL context, peer connection factory, media source, tracks, streams, renderers and
 * peer connection. Other code fills these public fields, either directly or through the setters,
 * and reads them back from whichever screen or service owns the call at that moment. release tears
 * them down and nulls the instance, so the next getInstance starts from an empty manager. The
 * getters and setters only read and write the fields, with no checks.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import com.britevio.eccalc.ichat.MyApplication;

import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 采用单例模式
 */
public class CallManager {

    /**
     * Closed and set to null by release after the peer connection is closed.
     */
    public WebSocketClient socketClient;
    public CameraVideoCapturer cameraCapturer;
    public EglBase eglBase;
    public PeerConnectionFactory peerConnectionFactory;
    VideoSource videoSource;
    public VideoTrack localVideoTrack;
    public VideoTrack remoteVideoTrack;
    public AudioTrack localAudioTrack;
    AudioTrack remoteAudioTrack;

    /**
     * Closed first in release, before the socket and the media objects it uses are disposed.
     */
    public PeerConnection peerConnection;
    public List<String> userIds;
    public SdpLogObserver sdpObserver;

    MediaStream localStream;
    MediaStream remoteStream;

    public MySurfaceViewRenderer localRenderer;
    public MySurfaceViewRenderer remoteRenderer;
    /**
     * This class only writes the flag through setInCall; it is public, so callers read it
     * directly.
     */
    public boolean inCall;

    /**
     * Assignable so release can drop it and the next getInstance builds a fresh manager.
     */
    public static CallManager instance;

    /**
     * Private, so instances come only from getInstance.
     */
    private CallManager() {
    }

    /**
     * Lazily creates the shared manager; after release the next call starts from an empty one.
     */
    public static CallManager getInstance() {
        // The outer check skips the lock once an instance exists; the inner check stops two
        // threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    public WebSocketClient getSocketClient() {
        return socketClient;
    }

    public void setSocketClient(WebSocketClient socketClient) {
        this.socketClient = socketClient;
    }

    public CameraVideoCapturer getCameraCapturer() {
        return cameraCapturer;
    }

    public void setCameraCapturer(CameraVideoCapturer cameraCapturer) {
        this.cameraCapturer = cameraCapturer;
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    public void setEglBase(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    public void setPeerConnectionFactory(PeerConnectionFactory peerConnectionFactory) {
        this.peerConnectionFactory = peerConnectionFactory;
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public VideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }

    public VideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    public void setRemoteVideoTrack(VideoTrack remoteVideoTrack) {
        this.remoteVideoTrack = remoteVideoTrack;
    }

    public AudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    public void setLocalAudioTrack(AudioTrack localAudioTrack) {
        this.localAudioTrack = localAudioTrack;
    }

    public AudioTrack getRemoteAudioTrack() {
        return remoteAudioTrack;
    }

    public void setRemoteAudioTrack(AudioTrack remoteAudioTrack) {
        this.remoteAudioTrack = remoteAudioTrack;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public SdpLogObserver getSdpObserver() {
        return sdpObserver;
    }

    public void setSdpObserver(SdpLogObserver sdpObserver) {
        this.sdpObserver = sdpObserver;
    }

    public MediaStream getLocalStream() {
        return localStream;
    }

    public void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    public MediaStream getRemoteStream() {
        return remoteStream;
    }

    public void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public MySurfaceViewRenderer getLocalRenderer() {
        return localRenderer;
    }

    public void setLocalRenderer(MySurfaceViewRenderer localRenderer) {
        this.localRenderer = localRenderer;
    }

    public MySurfaceViewRenderer getRemoteRenderer() {
        return remoteRenderer;
    }

    public void setRemoteRenderer(MySurfaceViewRenderer remoteRenderer) {
        this.remoteRenderer = remoteRenderer;
    }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    public void release() {
        // This runs before any null check, so calling release on a manager that has nothing set
        // still resets the flag.
        MyApplication.getApp().setLogoutFlag(false);

        if (getPeerConnection() != null) {
            getPeerConnection().close();
            setPeerConnection(null);
        }
        if (getSocketClient() != null) {
            getSocketClient().close();
            setSocketClient(null);
        }
        if (getLocalRenderer() != null) {
            getLocalRenderer().release();
        }
        if (getRemoteRenderer() != null) {
            getRemoteRenderer().release();
        }
        // stopCapture declares InterruptedException; it is caught here so that dispose still runs
        // and the reference is still cleared.
        if (getCameraCapturer() != null) {
            try {
                getCameraCapturer().stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getCameraCapturer().dispose();
            setCameraCapturer(null);
        }
        // WebRTC tracks are made from a source through the factory, so the tracks are disposed
        // first, then the video source, then the factory.
        if (getLocalVideoTrack() != null) {
            getLocalVideoTrack().dispose();
            setLocalVideoTrack(null);
        }
        if (getLocalAudioTrack() != null) {
            getLocalAudioTrack().dispose();
            setLocalAudioTrack(null);
        }
        if (getVideoSource() != null) {
            getVideoSource().dispose();
            setVideoSource(null);
        }
        if (getPeerConnectionFactory() != null) {
            getPeerConnectionFactory().dispose();
            setPeerConnectionFactory(null);
        }
        // The EGL context is released last, after the factory and the renderers that may draw with
        // it are gone.
        if (getEglBase() != null) {
            getEglBase().release();
            setEglBase(null);
        }
        // Fields not handled above, such as the streams, are let go together
        // with the instance.
        instance = null;
    }
}
