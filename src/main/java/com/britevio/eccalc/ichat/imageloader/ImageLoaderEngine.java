/*
 * Runs image download tasks on a fixed pool of worker threads and holds the shared state those
 * tasks coordinate through. That state is one lock per URI, a pause flag with its monitor object,
 * and a map from a view's hash to the URI assigned to it. The queue has no bound, and this class
 * itself only creates and hands out these objects.
 */
package com.britevio.eccalc.ichat.imageloader;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides process for {@link DownloadTask image loading task}
 * 加载引擎，控制线程分配
 */
@SuppressLint("UseSparseArrays") class ImageLoaderEngine {

    /**
     * Field initialisers run in order, so these must stay above executor: createExecutor reads
     * them during construction, and a zero pool size or priority would make the pool or
     * setPriority throw.
     */
    private int poolSize = 3;
    private int threadPriority = 4;

    //任务Future是否可以唯一标识URI？？
    private final Map<String, ReentrantLock> uriLocks = new WeakHashMap<>();

    /**
     * The pause flag and pauseLock are shared with tasks through their getters; uriByAware, keyed
     * by ImageAware.getViewHash, is a synchronized map because tasks on different threads use it.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    //用来挂起等待线程
    private final Object pauseLock = new Object();
    //同步对象？？
    private final Map<Integer, String> uriByAware = Collections.synchronizedMap(new HashMap<Integer, String>());

    /**
     * Built once at construction, so later changes to poolSize or threadPriority would not affect
     * the pool.
     */
    private Executor executor = createExecutor();

    /** Submits task to execution pool */
    //提交下载任务
    void submit(final DownloadTask task) {
        executor.execute(task);
    }

    //线程池
    private Executor createExecutor() {
        LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
        // Core and maximum are both poolSize and the queue has no bound, so at most three threads
        // run and further tasks wait in FIFO order.
        return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, taskQueue,
                    new LoaderThreadFactory(threadPriority, "uil-pool-"));
    }

    /**
     * Returns the same lock for a URI while its entry lives, so tasks for one URI can take turns.
     */
    ReentrantLock getUriLock(String uri) {
        ReentrantLock lock = uriLocks.get(uri);
        if (lock == null) {
            lock = new ReentrantLock();
            uriLocks.put(uri, lock);
        }
        return lock;
    }

    AtomicBoolean getPaused() {
        return paused;
    }

    Object getPauseLock() {
        return pauseLock;
    }

    /**
     * Views are keyed by hash code; a wrapper with no view, or whose view was collected, falls
     * back to the wrapper's own hash.
     */
    String getUri(ImageAware imageAware) {
        return uriByAware.get(imageAware.getViewHash());
    }

    void putUri(ImageAware imageAware, String uri) {
        uriByAware.put(imageAware.getViewHash(), uri);
    }

    void removeUri(ImageAware imageAware) {
        uriByAware.remove(imageAware.getViewHash());
    }

    private static class LoaderThreadFactory implements ThreadFactory {

        private static final AtomicInteger poolNumber = new AtomicInteger(1);

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        //线程组
        private final ThreadGroup group;
        //优先级
        private final int priority;
        //前缀
        private final String namePrefix;

        LoaderThreadFactory(int threadPriority, String poolPrefix) {
            priority = threadPriority;
            SecurityManager securityManager = System.getSecurityManager();
            group = securityManager != null ? securityManager.getThreadGroup()
                        : Thread.currentThread().getThreadGroup();
            // Threads are named uil-pool-<pool>-thread-<n>; the pool counter is static, so each
            // new factory takes the next pool number.
            namePrefix = poolPrefix + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override public Thread newThread(Runnable r) {
            Thread thread = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // Threads are forced to be non-daemon and set to priority 4, one below
            // Thread.NORM_PRIORITY.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            thread.setPriority(priority);
            return thread;
        }
    }
}
