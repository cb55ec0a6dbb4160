package com.britevio.eccalc.ichat.callback;

/**
 * What the voice-message AudioRecorder reports, on the main thread.
 */
public interface RecordStateListener {
    /** The microphone has started recording (the recording indicator is to be shown). */
    void onRecordingCancelled();

    /** The recording was kept at filePath. */
    void onRecordingFinished(String filePath);

    /** The recording was thrown away on request. */
    void onRecordingAborted();

    /** Loudest level of the last moment, 0 to 32767. */
    void onVolumeChanged(int v);

    /** Whole seconds recorded so far. */
    void onRecordingTick(int v);

    /** The recorder is free again. */
    void onRecordingIdle();

    /** The microphone could not be used. */
    void onAudioError();

    /** Stopped before a second was recorded; nothing was kept. */
    void onRecordingTooShort();
}
