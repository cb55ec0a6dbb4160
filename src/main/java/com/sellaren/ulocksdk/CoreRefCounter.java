package com.sellaren.ulocksdk;

import unnamed.LockStatusHolder;

/**
 * Keeps a shared counter, guarded by the holder's lock.
 */
public class CoreRefCounter {
    /**
     * Increments the counter, starting from zero if it was never set.
     */
    public static void acquire() {
        LockStatusHolder holder = LockStatusHolder.getInstance();
        // Every read and write of unlockStatus happens under statusLock, so acquire and release
        // from different threads never lose an update.
        synchronized (holder.statusLock) {
            // Needed because += on a null Integer would unbox null and throw NullPointerException.
            if (holder.unlockStatus == null) {
                holder.unlockStatus = Integer.valueOf(0);
            }
            holder.unlockStatus += 1;
        }
    }

    /**
     * Decrements the counter.
     */
    public static void release() {
        LockStatusHolder holder = LockStatusHolder.getInstance();
        synchronized (holder.statusLock) {
            // Call only after acquire. A counter that was never set is null and throws
            // NullPointerException here.
            holder.unlockStatus -= 1;
        }
    }
}
