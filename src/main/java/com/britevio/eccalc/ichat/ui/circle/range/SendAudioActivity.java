/*
 * Fills in the voice variant of SendResourceActivity: the post type, the title, and a
 * hold-to-record button. Pressing it starts a MediaRecorder writing to a new file, and releasing
 * it stops the recording and passes the path and length in seconds to setFile. The base class then
 * uploads the file when the user publishes. At most one recorder exists at a time, because each
 * start and stop first releases the old one.
 */
package com.britevio.eccalc.ichat.ui.circle.range;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.im.audio.AudioFileNamer;

import java.io.File;

/**
 * Publishes a voice moment: holding the button records a clip (up to a minute) to be posted with
 * the text.
 */
public class SendAudioActivity extends SendResourceActivity {

    private static final String TAG = "SendAudioActivity";
    /**
     * Passed to setMaxDuration in milliseconds and used again to cap the length reported to
     * setFile.
     */
    private static final int MAX_SECONDS = 60;

    private MediaRecorder recorder;
    private String recordPath;
    private long recordStart;

    @Override
    protected String postType() {
        return "3";
    }

    @Override
    protected String titleText() {
        return InternationalizationHelper.getString("JX_SendVoice");
    }

    @Override
    protected void addActions(LinearLayout actions) {
        final Button record = new Button(this);
        record.setText(InternationalizationHelper.getString("JX_HoldToTalk"));
        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims the gesture, so the later UP or CANCEL event reaches this
                // listener and ends the recording.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording();
                }
                return true;
            }
        });
        actions.addView(record);
    }

    private void startRecording() {
        // Frees any recorder left from an earlier press before building a new one.
        releaseRecorder();
        recordPath = AudioFileNamer.createFilePath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setMaxDuration(MAX_SECONDS * 1000);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            // Timed only after start succeeds; elapsedRealtime does not jump when the wall clock
            // is changed.
            recordStart = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
            releaseRecorder();
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_RecordFailed"));
        }
    }

    private void stopRecording() {
        // Null when start failed or nothing is recording.
        if (recorder == null) {
            return;
        }
        // Whole seconds by truncation: a 1.9 s press gives 1 and a 0.8 s press gives 0.
        long seconds = (SystemClock.elapsedRealtime() - recordStart) / 1000;
        boolean ok = true;
        try {
            // stop throws a RuntimeException when nothing usable was recorded, for example after a
            // very short press.
            recorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        releaseRecorder();
        // A failed stop or a clip under one second deletes the file and sets nothing, so any clip
        // chosen earlier stays selected.
        if (!ok || seconds < 1) {
            new File(recordPath).delete();
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_TalkTooShort"));
            return;
        }
        // The recorder stops on its own at 60 s, but elapsed time keeps counting while the button
        // is held: a 75 s hold reports 60.
        setFile(recordPath, Math.min(seconds, MAX_SECONDS));
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the microphone if the screen is closed while recording.
        releaseRecorder();
        super.onDestroy();
    }
}
