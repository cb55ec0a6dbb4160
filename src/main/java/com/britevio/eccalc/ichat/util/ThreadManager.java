package com.britevio.eccalc.ichat.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single worker thread for the app's start-up tasks that must not hold up the main thread.
 */
public class ThreadManager {

    private static final ThreadManager INSTANCE = new ThreadManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "app-init");
        t.setDaemon(true);
        return t;
    });

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
