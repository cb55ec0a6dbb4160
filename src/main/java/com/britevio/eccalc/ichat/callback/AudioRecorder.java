/*
 * One shared instance drives one MediaRecorder. startRecording sets it up and begins writing an
 * AMR file. A 100 ms main-looper ticker reports amplitude and elapsed whole seconds. stopRecording
 * and cancelRecording both go through finish, which stops and releases the recorder; stopRecording
 * keeps the file only if it lasted at least MIN_MILLIS and is non-empty, and cancelRecording
 * always deletes it. The mediaRecorder field doubles as the recording flag.
 */
package com.britevio.eccalc.ichat.callback;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.britevio.eccalc.im.audio.AudioFileNamer;

import java.io.File;
import java.io.IOException;

/**
 * Records voice messages (AMR narrow band, as chat voice is sent) with the platform
 * MediaRecorder, reporting start, loudness every 100 ms, elapsed seconds and the outcome to its
 * RecordStateListener. One recording at a time.
 */
public class AudioRecorder {

    /**
     * Recordings shorter than this are deleted and reported as too short.
     */
    private static final long MIN_MILLIS = 1000;
    private static AudioRecorder instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordStateListener listener;
    private MediaRecorder mediaRecorder;
    private String filePath;
    private long startedAt;
    private int lastSecond;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Read once into a local, so a stop between the checks cannot null it during this
            // tick.
            MediaRecorder recorder = mediaRecorder;
            if (recorder == null) {
                return;
            }
            if (listener != null) {
                try {
                    // getMaxAmplitude gives the peak amplitude since its previous call, passed on
                    // as is.
                    listener.onVolumeChanged(recorder.getMaxAmplitude());
                } catch (IllegalStateException ignored) {
                    // stopped meanwhile
                }
                // Whole seconds since the start, e.g. 2350 ms gives 2. lastSecond starts at 0, so
                // the first report comes at second 1 and each second is reported once.
                int second = (int) ((System.currentTimeMillis() - startedAt) / 1000);
                if (second != lastSecond) {
                    lastSecond = second;
                    listener.onRecordingTick(second);
                }
            }
            // Checked again because a listener callback above may have ended the recording.
            if (mediaRecorder != null) {
                handler.postDelayed(this, 100);
            }
        }
    };

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setListener(RecordStateListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public void startRecording() {
        if (mediaRecorder != null) {
            return;
        }
        String path = AudioFileNamer.createFilePath();
        // Replaces the extension after the last dot with .amr, e.g. a/b/v1.mp4 becomes a/b/v1.amr,
        // to match the AMR output format set below.
        filePath = path.substring(0, path.lastIndexOf('.')) + ".amr";
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            new File(filePath).delete();
            if (listener != null) {
                listener.onAudioError();
            }
            return;
        }
        // Assigned only after start succeeded, so isRecording turns true only for a recording that
        // is running.
        mediaRecorder = recorder;
        startedAt = System.currentTimeMillis();
        lastSecond = 0;
        if (listener != null) {
            listener.onRecordingCancelled();
        }
        handler.postDelayed(ticker, 100);
    }

    /** Ends the recording and keeps it (unless under a second long). */
    public void stopRecording() {
        if (!finish()) {
            return;
        }
        File file = new File(filePath);
        // Example: stopped after 800 ms, the file is deleted even if it holds data; an empty file
        // is deleted however long the recording ran.
        if (System.currentTimeMillis() - startedAt < MIN_MILLIS || file.length() == 0) {
            file.delete();
            if (listener != null) {
                listener.onRecordingTooShort();
                listener.onRecordingIdle();
            }
            return;
        }
        if (listener != null) {
            listener.onRecordingFinished(filePath);
            listener.onRecordingIdle();
        }
    }

    /** Ends the recording and throws it away. */
    public void cancelRecording() {
        if (!finish()) {
            return;
        }
        new File(filePath).delete();
        if (listener != null) {
            listener.onRecordingAborted();
            listener.onRecordingIdle();
        }
    }

    private boolean finish() {
        MediaRecorder recorder = mediaRecorder;
        if (recorder == null) {
            return false;
        }
        // Cleared first, so the ticker stops rescheduling and repeated stop or cancel calls return
        // false.
        mediaRecorder = null;
        handler.removeCallbacks(ticker);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped right after start: nothing usable was written
            new File(filePath).delete();
        }
        // Released in both cases; filePath stays set for the caller to keep or delete.
        recorder.release();
        return true;
    }
}
