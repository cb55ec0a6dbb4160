/*
 * Holds one fixed-size pool of daemon threads for work off the main thread, and both getters
 * return that same executor.
 */
package com.britevio.eccalc.ichat.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One pool of background threads for database and file work off the main thread.
 */
public class BackgroundExecutor {

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final int THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Core and maximum size are equal and the queue is unbounded, so the pool never grows past
     * THREADS and extra tasks wait in the queue. Without allowCoreThreadTimeOut, the 30-second
     * keep-alive does not retire these threads.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREADS, THREADS,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "background-" + COUNT.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    public static ThreadPoolExecutor getInstance() {
        return EXECUTOR;
    }

    public static ThreadPoolExecutor getExecutor() {
        return EXECUTOR;
    }
}
