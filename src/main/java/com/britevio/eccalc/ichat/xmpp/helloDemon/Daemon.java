package com.britevio.eccalc.ichat.xmpp.helloDemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps a work service running: startService starts it and sets an alarm that starts it again
 * every wake-up interval, so a service the system killed comes back. The service class and the
 * interval are given once with initialize.
 */
public class Daemon {

    private static final String TAG = "Daemon";

    private static Context context;
    private static Class<? extends AbsWorkService> serviceClass;
    private static int wakeUpInterval = 5 * 60 * 1000;

    public static void initialize(Context app, Class<? extends AbsWorkService> service, Integer wakeUpIntervalMs) {
        context = app.getApplicationContext();
        serviceClass = service;
        if (wakeUpIntervalMs != null && wakeUpIntervalMs > 0) {
            wakeUpInterval = wakeUpIntervalMs;
        }
    }

    public static void startService(Class<? extends AbsWorkService> service) {
        if (context == null) {
            return;
        }
        try {
            context.startService(new Intent(context, service));
        } catch (IllegalStateException | SecurityException e) {
            // Not allowed while the app is in the background; the alarm tries again later.
            Log.w(TAG, "start of " + service.getSimpleName() + " refused: " + e.getMessage());
        }
        if (service == serviceClass) {
            scheduleWakeUp();
        }
    }

    private static PendingIntent wakeUpIntent() {
        Intent intent = new Intent(context, serviceClass);
        return PendingIntent.getService(context, 0x5E1F, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void scheduleWakeUp() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + wakeUpInterval, wakeUpInterval, wakeUpIntent());
        }
    }

    /** Ends the wake-ups (the service itself stops through its own checkWorkStop). */
    public static void cancelWakeUp() {
        if (context == null || serviceClass == null) {
            return;
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.cancel(wakeUpIntent());
        }
    }
}
