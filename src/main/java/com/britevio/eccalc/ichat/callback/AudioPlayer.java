/*
 * Holds at most one MediaPlayer at a time. play either resumes the paused clip or releases the
 * current player, prepares a new one asynchronously and starts it once prepared. The prepared flag
 * guards every query and control call, so a player still preparing is never asked for its position
 * or duration. A main-looper runnable reports whole seconds once a second while playing; it is
 * removed on pause, completion and release.
 */
package com.britevio.eccalc.ichat.callback;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one audio clip (file path or URL) with the platform MediaPlayer, with pause, seek and
 * position, and reports its course to an AudioPlayerListener (each screen overrides the events
 * it shows).
 */
public class AudioPlayer {

    public interface AudioPlayerListener {
        default void onPreparing() {
        }

        default void onPrepared() {
        }

        default void onPlayStart() {
        }

        default void onPlaying() {
        }

        /** Whole seconds played so far. */
        default void onPlayProgress(int playTime) {
        }

        default void onBufferingUpdate(int progress) {
        }

        default void onPlayPause() {
        }

        default void onPlayResume() {
        }

        default void onPlayStop() {
        }

        default void onStopped() {
        }

        default void onPlayComplete() {
        }

        default void onCompleted() {
        }
    }

    /**
     * A no-op listener stands in for null, so callbacks are called without checks.
     */
    private static final AudioPlayerListener NONE = new AudioPlayerListener() {
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private String currentPath;
    private AudioPlayerListener listener = NONE;

    /**
     * Reschedules itself only while playing, so it ends on its own once playback pauses or stops.
     * At 2500 ms played it reports 2.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                listener.onPlayProgress(mediaPlayer.getCurrentPosition() / 1000);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener == null ? NONE : listener;
    }

    /** Plays path from the start, or resumes it when it is the paused clip. */
    public void play(String path) {
        // Resume branch: same path, prepared and not playing. Completion leaves prepared and
        // currentPath set, so playing the same clip again after it ended also takes this branch.
        if (mediaPlayer != null && prepared && path != null && path.equals(currentPath) && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            listener.onPlayResume();
            listener.onPlaying();
            handler.post(progress);
            return;
        }
        // Every other case drops the old player first. A null or empty path therefore leaves
        // nothing loaded and fires no stop events.
        release();
        if (path == null || path.isEmpty()) {
            return;
        }
        currentPath = path;
        MediaPlayer mp = new MediaPlayer();
        // Stored before prepareAsync, so stop in the catch or in the error listener finds this
        // player and releases it.
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            prepared = true;
            listener.onPrepared();
            p.start();
            listener.onPlayStart();
            listener.onPlaying();
            handler.post(progress);
        });
        mp.setOnBufferingUpdateListener((p, percent) -> listener.onBufferingUpdate(percent));
        mp.setOnCompletionListener(p -> {
            handler.removeCallbacks(progress);
            listener.onPlayComplete();
            listener.onCompleted();
        });
        // Errors release the player and report a stop. Returning true marks the error handled, so
        // MediaPlayer does not call the completion listener as well.
        mp.setOnErrorListener((p, what, extra) -> {
            stop();
            return true;
        });
        try {
            listener.onPreparing();
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progress);
            listener.onPlayPause();
        }
    }

    public void stop() {
        // With no player loaded nothing happens, so each loaded clip fires the stop events at most
        // once.
        if (mediaPlayer == null) {
            return;
        }
        release();
        listener.onPlayStop();
        listener.onStopped();
    }

    private void release() {
        handler.removeCallbacks(progress);
        MediaPlayer mp = mediaPlayer;
        // Fields are cleared before the old player is touched, so later calls see nothing loaded
        // even while it is being stopped.
        mediaPlayer = null;
        prepared = false;
        currentPath = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException ignored) {
                // not prepared yet
            }
            mp.release();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    /** Position in milliseconds (0 when nothing is loaded). */
    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Length in milliseconds (0 until known). */
    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int millis) {
        if (mediaPlayer != null && prepared) {
            // Clamped to the clip: with a 60000 ms clip, 90000 seeks to 60000 and -5 seeks to 0.
            mediaPlayer.seekTo(Math.max(0, Math.min(millis, mediaPlayer.getDuration())));
        }
    }
}
