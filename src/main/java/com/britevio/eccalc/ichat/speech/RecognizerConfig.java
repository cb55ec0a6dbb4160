/*
 * Tracks a recognizer session's status through the listener callbacks and logs engine load, unload
 * and errors. Subclasses call super first, so the status is updated before they act. The status
 * moves from READY to SPEAKING to RECOGNITION as the callbacks arrive. Any of final results,
 * result, error or long-speech finish sets FINISHED, and exit resets it to NONE.
 */
package com.britevio.eccalc.ichat.speech;

import android.util.Log;

/**
 * Base recognizer listener: keeps the recognizer's status and logs what happens. Screens use a
 * subclass (BaiduTtsEngine) that hands the results to their handler under the MSG_ codes.
 */
public class RecognizerConfig implements RecognizerListener {

    /** Handler message codes; obj is always a String. */
    public static final int MSG_PARTIAL_RESULT = 256;
    public static final int MSG_FINAL_RESULT = 512;
    public static final int MSG_FINISHED = 768;
    public static final int MSG_ERROR = 1024;
    public static final int MSG_EXIT = 1280;
    public static final int MSG_VOLUME = 1792;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_SPEAKING = 2;
    public static final int STATUS_RECOGNITION = 3;
    public static final int STATUS_FINISHED = 4;

    private static final String TAG = "RecognizerConfig";

    /**
     * Written only by the callbacks below and read through getStatus; it stays NONE until onReady
     * arrives.
     */
    protected int status = STATUS_NONE;

    public int getStatus() {
        return status;
    }

    @Override
    public void onLoaded() {
        Log.i(TAG, "offline engine loaded");
    }

    @Override
    public void onUnloaded() {
        Log.i(TAG, "offline engine unloaded");
    }

    @Override
    public void onReady() {
        status = STATUS_READY;
    }

    @Override
    public void onBegin() {
        status = STATUS_SPEAKING;
    }

    @Override
    public void onEnd() {
        status = STATUS_RECOGNITION;
    }

    /**
     * Partial results leave the status unchanged, so it keeps what onBegin or onEnd set.
     */
    @Override
    public void onPartialResults(String[] results, RecognitionResult result) {
    }

    @Override
    public void onFinalResults(String[] results, RecognitionResult result) {
        status = STATUS_FINISHED;
    }

    @Override
    public void onPartialText(String text) {
    }

    @Override
    public void onResult(RecognitionResult result) {
        status = STATUS_FINISHED;
    }

    @Override
    public void onError(int error, int subError, String message, String description, RecognitionResult result) {
        // An error ends the session just as a result does, so a caller polling getStatus sees
        // FINISHED either way.
        status = STATUS_FINISHED;
        Log.e(TAG, "error " + error + "/" + subError + ": " + message + " " + description);
    }

    @Override
    public void onLongSpeechFinish() {
        status = STATUS_FINISHED;
    }

    @Override
    public void onExit() {
        // Exit goes back to NONE rather than FINISHED, so the status reads as it did before
        // onReady.
        status = STATUS_NONE;
    }

    @Override
    public void onVolumeChanged(int volumePercent, int volume) {
    }

    @Override
    public void onAudioData(byte[] data, int offset, int length) {
    }
}
