package com.britevio.eccalc.im.audio;

/**
 * What the AudioRecorder reports while it records. Calls come on the main thread.
 */
public interface RecordStateListener {
    void onRecordPrepare();

    void onRecordStart();

    /** The recording was saved at path. */
    void onRecordFinish(String path);

    /** Loudness of the last moment, 0 (silence) to 32767. */
    void onVolumeChange(int volume);

    /** Whole seconds recorded so far. */
    void onRecordProgress(int progress);

    void onRecordCancel();

    /** Stopped before a second was recorded; nothing was kept. */
    void onRecordTooShort();

    /** The microphone could not be used or the file not written. */
    void onRecordFail();
}
