/*
 * Mutes and unmutes the device microphone through AudioManager; isSilentMode reads the mute state
 * from the system on each call.
 */
package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * The microphone of a call: silent mode mutes it.
 */
public class RingerModeManager {

    private final AudioManager audioManager;

    public RingerModeManager(Context context) {
        // Null when the service is unavailable; both methods then do nothing, and isSilentMode
        // gives false.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isSilentMode() {
        return audioManager != null && audioManager.isMicrophoneMute();
    }

    public void setSilentMode(boolean silent) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(silent);
        }
    }
}
