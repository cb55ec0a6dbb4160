// Stand-in for the Baidu TTS SDK (not served on Maven Central): the synthesizer. It keeps its settings,
// but Baidu's service can't be reached and there is no offline voice, so initTts fails and
// nothing is spoken (speak answers ERROR_NOT_INIT).
package com.baidu.tts.client;

import android.content.Context;
import android.util.Log;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "DEFAULT";

    public static final int SUCCESS = 0;
    public static final int ERROR_NOT_INIT = -1;
    public static final int ERROR_ENGINE_UNAVAILABLE = -2;

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private Context context;
    private String appId;
    private String apiKey;
    private String secretKey;
    private int audioStreamType;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private boolean initialized;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return SUCCESS;
    }

    public int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return SUCCESS;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return SUCCESS;
    }

    public int setAudioStreamType(int streamType) {
        audioStreamType = streamType;
        return SUCCESS;
    }

    public int setStereoVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        return SUCCESS;
    }

    public int initTts(TtsMode mode) {
        initialized = false;
        if (LoggerProxy.isPrintable()) {
            Log.w("SpeechSynthesizer", "initTts(" + mode + "): no Baidu TTS engine in this build");
        }
        return ERROR_ENGINE_UNAVAILABLE;
    }

    /**
     * The text is never read, and no method here sets initialized to true, so this returns
     * ERROR_NOT_INIT even after initTts; the Baidu SDK would instead synthesize and play the text
     * once its engine is set up.
     */
    public int speak(String text) {
        return initialized ? SUCCESS : ERROR_NOT_INIT;
    }

    public int stop() {
        return SUCCESS;
    }

    public int release() {
        initialized = false;
        return SUCCESS;
    }
}
