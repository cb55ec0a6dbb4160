package com.britevio.eccalc.ichat.audio;

import android.media.MediaPlayer;

/**
 * The one voice-message player of the chat screens: playing a clip stops the one before, and
 * stop() silences whatever plays (leaving a chat, a message withdrawn ...).
 */
public class AudioPlayerManager {

    public interface OnPlayListener {
        void onPlayStateChanged(String path, boolean playing);
    }

    private static AudioPlayerManager instance;
    private MediaPlayer player;
    private String playingPath;
    private OnPlayListener listener;

    public static synchronized AudioPlayerManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayerManager();
        }
        return instance;
    }

    public String getPlayingPath() {
        return playingPath;
    }

    /** Plays path (stopping any other clip); a second call with the path that plays stops it. */
    public void toggle(String path, OnPlayListener playListener) {
        if (path != null && path.equals(playingPath)) {
            stop();
            return;
        }
        stop();
        listener = playListener;
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        playingPath = path;
        mp.setOnCompletionListener(m -> stop());
        mp.setOnErrorListener((m, what, extra) -> {
            stop();
            return true;
        });
        mp.setOnPreparedListener(MediaPlayer::start);
        try {
            mp.setDataSource(path);
            mp.prepareAsync();
            if (listener != null) {
                listener.onPlayStateChanged(path, true);
            }
        } catch (java.io.IOException | RuntimeException e) {
            stop();
        }
    }

    public void stop() {
        MediaPlayer mp = player;
        String path = playingPath;
        OnPlayListener l = listener;
        player = null;
        playingPath = null;
        listener = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException ignored) {
                // not prepared yet
            }
            mp.release();
        }
        if (l != null && path != null) {
            l.onPlayStateChanged(path, false);
        }
    }
}
