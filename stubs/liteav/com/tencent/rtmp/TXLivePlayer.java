// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central): the player.
// Nothing is decoded or drawn. startPlay refuses with -5 while the licence is unverified (always,
// here: see TXLiveBase) and reports no event; with a licence it would reach the server of the
// stream URL (see StreamProbe) and report PLAY_EVT_CONNECT_SUCC and PLAY_EVT_PLAY_BEGIN when it
// answers, PLAY_ERR_NET_DISCONNECT when it does not.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView playerView;
    private volatile String playUrl;
    private volatile boolean playing;
    private int renderRotation;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public int startPlay(final String url, int type) {
        if (url == null || url.trim().isEmpty()) {
            return -1;
        }
        if (!TXLiveBase.getInstance().isLicenceVerified()) {
            return -5;
        }
        playUrl = url;
        new Thread(() -> {
            String error = StreamProbe.probe(url);
            if (!url.equals(playUrl)) {
                return;
            }
            if (error == null) {
                playing = true;
                post(TXLiveConstants.PLAY_EVT_CONNECT_SUCC, "connected to " + url);
                post(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, "play begin");
            } else {
                playing = false;
                post(TXLiveConstants.PLAY_ERR_NET_DISCONNECT, "cannot reach " + url + ": " + error);
            }
        }, "TXLivePlayer").start();
        return 0;
    }

    private void post(final int event, final String msg) {
        mainHandler.post(() -> {
            ITXLivePlayListener l = listener;
            if (l != null) {
                Bundle b = new Bundle();
                b.putString(TXLiveConstants.EVT_DESCRIPTION, msg);
                l.onPlayEvent(event, b);
            }
        });
    }

    public int stopPlay(boolean clearLastFrame) {
        playUrl = null;
        playing = false;
        if (clearLastFrame && playerView != null) {
            playerView.removeAllViews();
        }
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }
}
