package com.britevio.eccalc.ichat.util;

/**
 * Lets a tap through unless the same view was tapped less than a second before, so a double tap
 * does not open a screen twice.
 */
public class DuplicateActionFilter {

    private static final long INTERVAL_MS = 1000;
    private static int lastId = -1;
    private static long lastTime;

    public static synchronized boolean allowAction(int viewId) {
        long now = System.currentTimeMillis();
        if (viewId == lastId && now - lastTime < INTERVAL_MS) {
            return false;
        }
        lastId = viewId;
        lastTime = now;
        return true;
    }
}
