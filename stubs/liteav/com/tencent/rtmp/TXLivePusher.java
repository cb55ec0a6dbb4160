// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central): the pusher.
// No camera is opened and nothing is encoded. startPusher refuses with -5 while the licence is
// unverified (always, here: see TXLiveBase) and reports no event; with a licence it would reach
// the ingest server of the URL (see StreamProbe) and report PUSH_EVT_PUSH_BEGIN when it answers,
// PUSH_ERR_NET_DISCONNECT when it does not. The camera controls keep their state; the torch and zoom, which need a camera,
// report failure.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePusher {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TXLivePushConfig config = new TXLivePushConfig();
    private ITXLivePushListener listener;
    private TXCloudVideoView previewView;
    private volatile String pushUrl;
    private volatile boolean pushing;
    private int renderRotation;

    public TXLivePusher(Context context) {
    }

    public void setConfig(TXLivePushConfig config) {
        this.config = config == null ? new TXLivePushConfig() : config;
    }

    public TXLivePushConfig getConfig() {
        return config;
    }

    public void setPushListener(ITXLivePushListener listener) {
        this.listener = listener;
    }

    public void startCameraPreview(TXCloudVideoView view) {
        previewView = view;
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        if (clearLastFrame && previewView != null) {
            previewView.removeAllViews();
        }
        previewView = null;
    }

    public int startPusher(final String url) {
        if (url == null || url.trim().isEmpty()) {
            return -1;
        }
        if (!TXLiveBase.getInstance().isLicenceVerified()) {
            return -5;
        }
        pushUrl = url;
        pushing = true;
        new Thread(() -> {
            String error = StreamProbe.probe(url);
            if (!url.equals(pushUrl)) {
                return;
            }
            if (error == null) {
                post(TXLiveConstants.PUSH_EVT_CONNECT_SUCC, "connected to " + url);
                post(TXLiveConstants.PUSH_EVT_PUSH_BEGIN, "push begin");
            } else {
                pushing = false;
                post(TXLiveConstants.PUSH_ERR_NET_DISCONNECT, "cannot reach " + url + ": " + error);
            }
        }, "TXLivePusher").start();
        return 0;
    }

    private void post(final int event, final String msg) {
        mainHandler.post(() -> {
            ITXLivePushListener l = listener;
            if (l != null) {
                Bundle b = new Bundle();
                b.putString(TXLiveConstants.EVT_DESCRIPTION, msg);
                l.onPushEvent(event, b);
            }
        });
    }

    public void stopPusher() {
        pushUrl = null;
        pushing = false;
    }

    public boolean isPushing() {
        return pushing;
    }

    public void switchCamera() {
        config.frontCamera = !config.frontCamera;
    }

    public boolean turnOnFlashLight(boolean enable) {
        return false;
    }

    public boolean setZoom(int value) {
        return false;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public void stopScreenCapture() {
    }
}
