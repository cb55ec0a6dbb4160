package unnamed;

import android.content.Context;

/**
 * Every subclass reaches LockBase with the final argument fixed at 1. Adds the state the tasks
 * keep about a lock: last unlock, configuring mode and the automatic-unlock settings.
 */
public abstract class AbstractLockInfo extends LockBase {
    /** An unlock within this time refuses another manual unlock. */
    private static final long RECENT_UNLOCK_MS = 3000L;
    /** After the lock answered "configuring", tasks wait this long. */
    private static final long CONFIGURING_MS = 10000L;

    /** When the lock last answered that it is being configured (epoch ms, 0 never). */
    public long configuringTime = 0L;
    /** Whether a task on this lock must first wait until the lock is free (BusyWaitTask). */
    public boolean waitRequired = false;
    /** Automatic unlock only above this signal strength (dBm). */
    private int rssiThreshold = -80;
    /** Whether automatic unlock may run while the phone is not in use. */
    private boolean backgroundUnlock = false;
    private Long unlockTime;
    /** Connection attempts for a task on this lock, from its LockProfile. */
    public int retryCount = 2;
    /** Whether the model byte of the broadcast code is odd. */
    public boolean isOddType = false;

    public AbstractLockInfo(byte[] id, byte[] mac, String name, int type, int lockType) {
        super(id, mac, name, type, 1);
    }

    public final void setRetryCount(int value) {
        this.retryCount = value;
    }

    public final synchronized void setUnlockTime(Long value) {
        this.unlockTime = value;
    }

    public final synchronized boolean isRecentlyUnlocked() {
        return unlockTime != null && System.currentTimeMillis() - unlockTime <= RECENT_UNLOCK_MS;
    }

    public final boolean isConfiguring() {
        return System.currentTimeMillis() - configuringTime <= CONFIGURING_MS;
    }

    /**
     * After a successful unlock: the lock's battery level, when it reported one, is cached with the
     * unlock time.
     */
    public final void onUnlocked(Context context, Integer battery, long time) {
        if (battery != null) {
            storeRssi(context, battery, time);
        }
    }

    /**
     * An ineffective key marks the lock (saved, see saveWrongCode); automatic unlocks skip it.
     */
    public final void setAbnormal(Context context, boolean value) {
        if (value) {
            saveWrongCode(context, false);
        } else {
            wrongCode = false;
        }
    }

    public final int getRssiThreshold() {
        return rssiThreshold;
    }

    public final boolean allowsBackgroundUnlock() {
        return backgroundUnlock;
    }
}
