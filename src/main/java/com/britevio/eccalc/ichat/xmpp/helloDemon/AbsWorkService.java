package com.britevio.eccalc.ichat.xmpp.helloDemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that does one long-running piece of work and keeps it alive. Each start asks the
 * subclass whether the work should stop (checkWorkStop), then whether it already runs
 * (checkWorkState); only when neither holds does it start (onWorkStart) and run it
 * (onWorkExecute). When the service goes away while its work was not meant to stop, Daemon
 * starts it again.
 */
public abstract class AbsWorkService extends Service {

    /** True when the work should end now (the service then stops itself). */
    public abstract Boolean checkWorkStop(Intent intent, int flags, int startId);

    /** True when the work already runs, so this start changes nothing. */
    public abstract Boolean checkWorkState(Intent intent, int flags, int startId);

    public abstract void onWorkStart(Intent intent, int flags, int startId);

    public abstract void onWorkExecute(Intent intent, int flags, int startId);

    public abstract void onWorkStop(Intent intent);

    public abstract IBinder onBind(Intent intent, Void unused);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Boolean.TRUE.equals(checkWorkStop(intent, flags, startId))) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!Boolean.TRUE.equals(checkWorkState(intent, flags, startId))) {
            onWorkStart(intent, flags, startId);
            onWorkExecute(intent, flags, startId);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onBind(intent, null);
    }

    @Override
    public void onDestroy() {
        onWorkStop(null);
        super.onDestroy();
        if (!Boolean.TRUE.equals(checkWorkStop(null, 0, 0))) {
            Daemon.startService(getClass());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (!Boolean.TRUE.equals(checkWorkStop(rootIntent, 0, 0))) {
            Daemon.startService(getClass());
        }
    }
}
