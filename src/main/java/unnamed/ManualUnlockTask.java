/*
 * Queues a user-requested unlock: start resolves the lock's AbstractLockInfo through LockManager
 * and builds a GuestKeyTask whose listeners relay status 0 or 1 to an UnlockListener through
 * ThreadManager. It then checks that the lock is ready and hands the task to TaskScheduler. A
 * false return leaves the reason in message.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Unlocks a lock whose status code is 0 on the user's request: queues a GuestKeyTask (guest keys
 * are verified with the server first) and reports the outcome to an UnlockListener.
 */
public class ManualUnlockTask extends MessageBase {
    static final String logTag = "et";
    public Context context;

    public ManualUnlockTask(Context context) {
        this.context = context;
    }

    public final boolean start(ActivatedLock lock, final UnlockListener listener) {
        Object device = LockManager.getInstance().getDeviceFor(lock);
        // Anything other than an AbstractLockInfo, a missing device included, stops here; with a
        // null lock the message ends in "null".
        if (!(device instanceof AbstractLockInfo)) {
            this.message = "Cannot find lock info: " + (lock == null ? null : lock.getDeviceName());
            return false;
        }
        AbstractLockInfo lockInfo = (AbstractLockInfo) device;

        LockTask task = new GuestKeyTask(lockInfo);
        // The listeners are attached before the readiness checks, so a task that is refused below
        // is simply dropped and never reports.
        task.successListener = new LockTask.SuccessListener() {
            @Override
            public void onSuccess(final int code, Object data, final String text) {
                ThreadManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(0, code, text);
                    }
                });
            }
        };
        task.failureListener = new LockTask.FailureListener() {
            @Override
            public void onFailure(final int code, Object data, final String text) {
                ThreadManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(1, code, text);
                    }
                });
            }
        };

        if (!lockInfo.isUsable() || !lockInfo.isRetryAllowed()) {
            this.message = "Not ready for new task: " + lockInfo.getKey();
            return false;
        }
        if (!TaskScheduler.getInstance().setLockTask(this.context, lockInfo, task)) {
            this.message = "Failed to add unlock task: " + lockInfo.getKey();
            return false;
        }
        // The attempt time is recorded only after the scheduler has accepted the task.
        lockInfo.lastAttemptTime = System.currentTimeMillis();
        Logger.info(logTag, "Finish adding manual unlock task for lock: " + lockInfo.getKey());
        return true;
    }

    /**
     * Status 0 for a success, 1 for a failure; code is the task's result code.
     */
    public interface UnlockListener {
        void onResult(int status, int code, String message);
    }
}
