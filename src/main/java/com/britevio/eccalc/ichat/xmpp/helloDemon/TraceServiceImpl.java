package com.britevio.eccalc.ichat.xmpp.helloDemon;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The app's keep-alive service: while it runs, a light tick every three minutes keeps the process
 * (and with it the chat connection) from being taken as idle. Set shouldStopService and call
 * stopService() to end it, e.g. on log-out.
 */
public class TraceServiceImpl extends AbsWorkService {

    private static final String TAG = "TraceService";

    public static boolean shouldStopService;

    private static ScheduledExecutorService ticker;
    private static ScheduledFuture<?> tick;

    public static void stopService() {
        shouldStopService = true;
        cancelTick();
        Daemon.cancelWakeUp();
    }

    private static synchronized void cancelTick() {
        if (tick != null) {
            tick.cancel(false);
            tick = null;
        }
    }

    @Override
    public Boolean checkWorkStop(Intent intent, int flags, int startId) {
        return shouldStopService;
    }

    @Override
    public Boolean checkWorkState(Intent intent, int flags, int startId) {
        synchronized (TraceServiceImpl.class) {
            return tick != null && !tick.isCancelled();
        }
    }

    @Override
    public void onWorkStart(Intent intent, int flags, int startId) {
        Log.d(TAG, "keep-alive started");
    }

    @Override
    public void onWorkExecute(Intent intent, int flags, int startId) {
        synchronized (TraceServiceImpl.class) {
            if (ticker == null) {
                ticker = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "keep-alive");
                    t.setDaemon(true);
                    return t;
                });
            }
            tick = ticker.scheduleAtFixedRate(() -> Log.d(TAG, "alive"), 3, 3, TimeUnit.MINUTES);
        }
    }

    @Override
    public void onWorkStop(Intent intent) {
        cancelTick();
    }

    @Override
    public IBinder onBind(Intent intent, Void unused) {
        return null;
    }
}
