/*
 * The callbacks that RecognizerEventAdapter invokes, one per speech-engine event name. Partial and
 * final results arrive as both a string array and the parsed RecognitionResult. Errors carry the
 * main code, the sub-code, a display message and the engine's description.
 */
package com.britevio.eccalc.ichat.speech;

public interface RecognizerListener {
    public void onError(int error, int subError, String message, String description, RecognitionResult result);

    public void onPartialResults(String[] results, RecognitionResult result);

    public void onFinalResults(String[] results, RecognitionResult result);

    /**
     * Called for a finish event without an error, separately from onFinalResults, which comes from
     * partial events.
     */
    public void onResult(RecognitionResult result);

    public void onBegin();

    public void onEnd();

    public void onAudioData(byte[] data, int offset, int length);

    public void onUnloaded();

    public void onLongSpeechFinish();

    public void onPartialText(String text);

    public void onExit();

    public void onVolumeChanged(int volumePercent, int volume);

    public void onReady();

    public void onLoaded();
}
