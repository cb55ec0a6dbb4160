package com.britevio.eccalc.ichat.speech;

import android.os.Handler;
import android.os.Message;

/**
 * Recognizer listener of the speech screens: sends each outcome to the screen's handler, with the
 * best text (or the error message) as obj: MSG_PARTIAL_RESULT while speaking, MSG_FINAL_RESULT
 * for the sentence, MSG_FINISHED when recognition ends without error, MSG_ERROR on failure,
 * MSG_EXIT when the recognizer stops, and MSG_VOLUME with the volume percent.
 */
public class BaiduTtsEngine extends RecognizerConfig {

    private final Handler handler;

    public BaiduTtsEngine(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, String text) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what, text == null ? "" : text);
        handler.sendMessage(msg);
    }

    private static String best(String[] results) {
        return results == null || results.length == 0 ? "" : results[0];
    }

    @Override
    public void onPartialResults(String[] results, RecognitionResult result) {
        super.onPartialResults(results, result);
        send(MSG_PARTIAL_RESULT, best(results));
    }

    @Override
    public void onFinalResults(String[] results, RecognitionResult result) {
        super.onFinalResults(results, result);
        send(MSG_FINAL_RESULT, best(results));
    }

    @Override
    public void onResult(RecognitionResult result) {
        super.onResult(result);
        send(MSG_FINISHED, result.getOrigalJson());
    }

    @Override
    public void onError(int error, int subError, String message, String description, RecognitionResult result) {
        super.onError(error, subError, message, description, result);
        send(MSG_ERROR, message + " (" + error + "/" + subError + ")");
    }

    @Override
    public void onLongSpeechFinish() {
        super.onLongSpeechFinish();
        send(MSG_EXIT, "long speech finished");
    }

    @Override
    public void onExit() {
        super.onExit();
        send(MSG_EXIT, "exit");
    }

    @Override
    public void onVolumeChanged(int volumePercent, int volume) {
        super.onVolumeChanged(volumePercent, volume);
        send(MSG_VOLUME, String.valueOf(volumePercent));
    }
}
