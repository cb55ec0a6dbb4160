/*
 * Sends a manual command to an activated lock and reports the response to a ManualTaskListener
 * through the event and error callbacks. addManualTask returns false, without setting message,
 * when the lock is busy, not ready for a retry, or refused by the scheduler. It returns true after
 * stamping lastAttemptTime.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.util.ByteUtils;

public class ManualTaskHandler extends MessageBase {
    private static final String logTag;

    static {
        logTag = "es";
    }

    private Context context;

    public ManualTaskHandler(Context context) {
        this.context = context;
    }

    public final boolean addManualTask(ActivatedLock lock, int taskValue, ManualTaskListener listener) {
        // The lock must be known to LockManager as an AbstractLockInfo; otherwise the cast fails
        // or isUsable throws on null.
        AbstractLockInfo device = (AbstractLockInfo)LockManager.getInstance().getDeviceFor(lock);
        byte[] valueBytes = ByteUtils.toBytes(taskValue, 2);
        // The command is four bytes: 3, -36, then the two bytes of taskValue from
        // ByteUtils.toBytes.
        byte[] command = new byte[]{ByteUtils.toByte(3), -36, valueBytes[0], valueBytes[1]};
        LockTask task = new DataTransferTask(device, command);
        task.successListener = new ManualTaskEventCallback(this, listener);
        task.failureListener = new ManualTaskErrorCallback(this, listener);
        // The callbacks are attached before these checks, so a rejected task is dropped without
        // calling the listener.
        if(!device.isUsable()) {
            return false;
        }

        if(!device.isRetryAllowed()) {
            return false;
        }

        if(!TaskScheduler.getInstance().setLockTask(this.context, device, task)) {
            return false;
        }

        device.lastAttemptTime = System.currentTimeMillis();
        Logger.info(ManualTaskHandler.logTag, "Finish adding manual task for lock: " + device.getKey());
        return true;
    }


    public static interface ManualTaskListener {
        void onResponse(int status, int code, byte[] data, String message);
    }

}
