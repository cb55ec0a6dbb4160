/*
 * Adapts the speech SDK's EventListener to the app's RecognizerListener by dispatching each event
 * name to exactly one callback. Partial-result and finish events are parsed into a
 * RecognitionResult before dispatch. Volume events are parsed locally into a VolumeInfo. Audio
 * events pass the SDK's byte buffer through unchanged. Event names that match none of the branches
 * are only logged.
 */
package com.britevio.eccalc.ichat.speech;

import android.util.Log;

import com.baidu.speech.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RecognizerEventAdapter implements EventListener {
    /**
     * Overwritten with the raw params of every event before dispatch, so it always reflects the
     * latest event, matched or not.
     */
    protected String lastParams;
    private RecognizerListener listener;

    public RecognizerEventAdapter(RecognizerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        lastParams = params;
        Log.i("RecogEventAdapter", "name:" + name + "; params:" + params);
        if (name.equals("asr.loaded")) {
            this.listener.onLoaded();
        } else if (name.equals("asr.unloaded")) {
            this.listener.onUnloaded();
        } else if (name.equals("asr.ready")) {
            this.listener.onReady();
        } else if (name.equals("asr.begin")) {
            this.listener.onBegin();
        } else if (name.equals("asr.end")) {
            this.listener.onEnd();
        } else if (name.equals("asr.partial")) {
            // One partial event carries one of three kinds, checked in this order. Text results
            // take their content from the data bytes, not from the params JSON.
            RecognitionResult result = RecognitionResult.parse(params);
            String[] results = result.getResults();
            if (result.isPartialResult()) {
                this.listener.onPartialResults(results, result);
            } else if (result.isFinalResult()) {
                this.listener.onFinalResults(results, result);
            } else if (result.isTextResult()) {
                this.listener.onPartialText(new String(data, offset, length));
            }
        } else if (name.equals("asr.finish")) {
            // A finish event reports success or failure. On error the main code is turned into a
            // message by ErrorMessages, while the sub-error and description are passed on as
            // parsed.
            RecognitionResult result = RecognitionResult.parse(params);
            if (result.hasError()) {
                int error = result.getError();
                int subError = result.getSubError();
                Log.e("RecogEventAdapter", "asr error:" + params);
                this.listener.onError(error, subError, ErrorMessages.getErrorMessage(error), result.getDescription(), result);
            } else {
                this.listener.onResult(result);
            }
        } else if (name.equals("asr.long-speech.finish")) {
            this.listener.onLongSpeechFinish();
        } else if (name.equals("asr.exit")) {
            this.listener.onExit();
        } else if (name.equals("asr.volume")) {
            VolumeInfo vol = this.parseVolume(params);
            this.listener.onVolumeChanged(vol.volumePercent, vol.volume);
        } else if (name.equals("asr.audio")) {
            // A length mismatch is only logged; the listener still receives the buffer with the
            // SDK's offset and length.
            if (data.length != length) {
                Log.e("RecogEventAdapter", "internal error: asr.audio callback data length is not equal to length param");
            }

            this.listener.onAudioData(data, offset, length);
        }

    }

    /**
     * Fields not parsed stay at -1. Example: {"volume-percent":40} sets volumePercent to 40, then
     * the missing "volume" key throws, so volume stays -1 and the listener gets 40 and -1.
     */
    private RecognizerEventAdapter.VolumeInfo parseVolume(String jsonString) {
        RecognizerEventAdapter.VolumeInfo ret = new RecognizerEventAdapter.VolumeInfo();
        ret.rawJson = jsonString;

        try {
            JSONObject json = new JSONObject(jsonString);
            ret.volumePercent = json.getInt("volume-percent");
            ret.volume = json.getInt("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Carries the parsed volume values plus the raw JSON they came from. The -1 defaults mark a
     * value that could not be read.
     */
    private class VolumeInfo {
        private String rawJson;
        private int volumePercent = -1;
        private int volume = -1;

        private VolumeInfo() {
        }
    }
}
