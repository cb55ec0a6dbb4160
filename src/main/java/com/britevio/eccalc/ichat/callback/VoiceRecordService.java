package com.britevio.eccalc.ichat.callback;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.britevio.eccalc.ichat.call.TaggedValue;
import com.britevio.eccalc.im.audio.AudioFileNamer;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the microphone open during an audio-translate call and cuts what is said into one file per
 * sentence (AMR narrow band). Every 100 ms the loudness goes out on the EventBus as
 * TaggedValue(dB, "dbValue"); a sentence ends after a second of quiet (or at 30 s) and goes out as
 * TaggedValue(path, "recorder"), then a new file starts. A recording that heard nobody is dropped
 * after 30 s and started again. If the microphone cannot be opened, TaggedValue(message, "error")
 * is posted.
 */
public class VoiceRecordService {

    private static final long TICK_MILLIS = 100;
    /** Loudness (20·log10 of the peak amplitude) from which a sound counts as speech. */
    private static final double SPEECH_DB = 70;
    private static final long SILENCE_END_MILLIS = 1000;
    private static final long MAX_SEGMENT_MILLIS = 30 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder mediaRecorder;
    private String filePath;
    private long segmentStart;
    private long lastSpeechTime;
    private boolean heardSpeech;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            MediaRecorder recorder = mediaRecorder;
            if (recorder == null) {
                return;
            }
            int amplitude;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (IllegalStateException e) {
                return;
            }
            double db = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
            EventBus.getDefault().post(new TaggedValue(db, "dbValue"));
            long now = System.currentTimeMillis();
            if (db >= SPEECH_DB) {
                heardSpeech = true;
                lastSpeechTime = now;
            }
            if (heardSpeech && (now - lastSpeechTime >= SILENCE_END_MILLIS || now - segmentStart >= MAX_SEGMENT_MILLIS)) {
                finishSegment(true);
                startRecording();
                return;
            }
            if (!heardSpeech && now - segmentStart >= MAX_SEGMENT_MILLIS) {
                finishSegment(false);
                startRecording();
                return;
            }
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    /** The context is the screen of the call; files go to the app's audio folder. */
    public VoiceRecordService(Context context) {
    }

    /** Opens the microphone and starts a new sentence; does nothing while recording. */
    public void startRecording() {
        if (mediaRecorder != null) {
            return;
        }
        String path = AudioFileNamer.createFilePath();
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
            EventBus.getDefault().post(new TaggedValue(String.valueOf(e.getMessage()), "error"));
            return;
        }
        mediaRecorder = recorder;
        segmentStart = System.currentTimeMillis();
        lastSpeechTime = segmentStart;
        heardSpeech = false;
        handler.postDelayed(ticker, TICK_MILLIS);
    }

    /** Closes the microphone; a sentence already begun is still sent. */
    public void stopRecording() {
        finishSegment(heardSpeech);
    }

    /** Closes the microphone for good, dropping what was not yet sent. */
    public void releaseRecorder() {
        finishSegment(false);
        handler.removeCallbacksAndMessages(null);
    }

    private void finishSegment(boolean send) {
        MediaRecorder recorder = mediaRecorder;
        if (recorder == null) {
            return;
        }
        mediaRecorder = null;
        handler.removeCallbacks(ticker);
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio was written: the file is unusable
            ok = false;
        }
        recorder.release();
        File file = new File(filePath);
        if (send && ok && file.length() > 0) {
            EventBus.getDefault().post(new TaggedValue(filePath, "recorder"));
        } else {
            file.delete();
        }
        heardSpeech = false;
    }
}
