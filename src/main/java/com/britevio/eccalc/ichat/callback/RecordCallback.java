package com.britevio.eccalc.ichat.callback;

/**
 * What a hold-to-talk button (VoiceTouchListener) tells its owner.
 */
public interface RecordCallback {
    void onRecordStart();

    /** A voice message of the given length in seconds is ready at path. */
    void onRecordFinish(String path, int seconds);

    void onRecordCancel();
}
