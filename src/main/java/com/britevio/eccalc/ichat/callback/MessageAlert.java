package com.britevio.eccalc.ichat.callback;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;

import com.britevio.eccalc.ichat.MyApplication;

/**
 * Sounds and vibrates for incoming messages. A message of the chat on screen gets a short
 * vibration only (and no more than one per second); stopAlert silences whatever still plays.
 */
public class MessageAlert {

    private static final long MIN_INTERVAL_MS = 1000;
    private static MessageAlert instance;

    private Ringtone ringtone;
    private long lastAlertTime;

    public static synchronized MessageAlert getInstance() {
        if (instance == null) {
            instance = new MessageAlert();
        }
        return instance;
    }

    private MessageAlert() {
    }

    private Context context() {
        return MyApplication.getAppContext();
    }

    /** A message arrived in the chat the user is looking at. */
    public void handleCurrentChatMessage() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAlertTime < MIN_INTERVAL_MS) {
            return;
        }
        lastAlertTime = now;
        vibrate(100);
    }

    /** A message arrived for a chat that is not on screen: sound and vibrate. */
    public void handleOtherChatMessage() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAlertTime < MIN_INTERVAL_MS) {
            return;
        }
        lastAlertTime = now;
        Context context = context();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            stopAlert();
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            vibrate(300);
        }
    }

    public void stopAlert() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(millis);
        }
    }
}
