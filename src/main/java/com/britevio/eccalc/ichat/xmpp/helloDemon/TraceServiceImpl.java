package com.britevio.eccalc.ichat.xmpp.helloDemon;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.britevio.eccalc.ichat.broadcast.OnePixelReceiver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The app's keep-alive service: while it runs, a light tick every three minutes keeps the process
 * (and with it the chat connection) from being taken as idle, and OnePixelReceiver hears the screen
 * go off and on (these broadcasts reach only receivers registered at run time), so the one-pixel
 * screen holds the process in the foreground while the screen is off. Set shouldStopService and call
 * stopService() to end it, e.g. on log-out.
 */
public class TraceServiceImpl extends AbsWorkService {

    private static final String TAG = "TraceService";

    public static boolean shouldStopService;

    private static ScheduledExecutorService ticker;
    private static ScheduledFuture<?> tick;

    private final OnePixelReceiver onePixelReceiver = new OnePixelReceiver();
    private boolean screenWatched;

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
        if (!screenWatched) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(onePixelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(onePixelReceiver, filter);
            }
            screenWatched = true;
        }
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
        if (screenWatched) {
            unregisterReceiver(onePixelReceiver);
            screenWatched = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent, Void unused) {
        return null;
    }
}
