/*
 * Holds at most one running LockTask for a device, along with its start time; every method is
 * synchronized on the holder. getActiveTask treats a task older than 12000 ms as timed out: it
 * notifies the task's failure, clears both fields and returns null.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;

public class TaskHolder {

    private static final String TAG = "";
    private static final Long TIMEOUT_MS = 12000l;

    private BaseDevice device;
    private LockTask task;
    /**
     * Null exactly when task is null; setTask and clear keep the two fields in step.
     */
    private Long startTime;

    public TaskHolder(BaseDevice d) {
        this.device = d;
        this.task = null;
        this.startTime = null;
    }

    public synchronized final BaseDevice getDevice() {
        return this.device;
    }

    public synchronized final LockTask getActiveTask(Context context) {
        if (this.startTime == null) {
            return null;
        }

        // Elapsed milliseconds. E.g. for a task started at 1000, a call at 13000 gives 12000 and
        // still returns the task, while a call at 13001 times it out.
        Long timeout = System.currentTimeMillis() - this.startTime;

        if (timeout <= TIMEOUT_MS) {
            return task;
        }

        Logger.warn(TAG, "Task is time out, task: " + this.task);
        // Whether the device is still valid within the configured timeout picks the code: 137 when
        // it is, 138 with the not-nearby message when it is not.
        if (device.isValid(Long.valueOf(DeviceConfig.getTimeout()))) {
            String message = context != null ? ErrorMessages.getMessage("UartTaskFailTimeout") : "Task is time out";
            task.notifyFailure(
                    137,
                    null,
                    message
            );
        } else {
            String message = context != null ? ErrorMessages.getMessage("UartTaskFailDeviceNotNearby") : "Device is not nearby";
            task.notifyFailure(
                    138,
                    null,
                    message
            );
        }

        clear();
        return null;
    }

    public synchronized final void setTask(LockTask task) {
        this.task = task;

        if (task != null) {
            this.startTime = System.currentTimeMillis();
        } else {
            this.startTime = null;
        }
    }

    public synchronized final TaskHolder copyFor(BaseDevice d) {
        TaskHolder h = new TaskHolder(d);

        // startTime is copied as it is, so the cloned task keeps the original deadline instead of
        // getting a fresh 12000 ms.
        h.startTime = this.startTime;
        if (this.task == null) {
            return h;
        }

        h.task = this.task.cloneForDevice(d);
        return h;
    }

    private synchronized void clear() {
        this.task = null;
        this.startTime = null;
    }
}
