package com.britevio.eccalc.im.audio;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio file or URL with the platform MediaPlayer and tells its PlayCompleteListener
 * when it has played to the end (or could not be played).
 */
public class AudioPlayer {

    public interface PlayCompleteListener {
        void onPlayComplete();
    }

    private MediaPlayer mediaPlayer;
    private PlayCompleteListener listener;

    public void setPlayCompleteListener(PlayCompleteListener listener) {
        this.listener = listener;
    }

    public void play(String path) {
        stop();
        if (path == null || path.isEmpty()) {
            complete();
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnCompletionListener(mp -> {
            release(mp);
            complete();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            release(mp);
            complete();
            return true;
        });
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release(player);
            complete();
        }
    }

    public void stop() {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // not started yet
            }
            release(player);
        }
    }

    private void release(MediaPlayer player) {
        player.release();
        if (mediaPlayer == player) {
            mediaPlayer = null;
        }
    }

    private void complete() {
        // the listener may be set right after play(), so report on the next turn
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        h.post(() -> {
            if (listener != null) {
                listener.onPlayComplete();
            }
        });
    }
}
