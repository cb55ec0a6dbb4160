/*
 * Base for lock tasks that must not reach the same device too soon. waitIfBusy blocks the calling
 * thread until ten seconds after lastResultTime, but only when the device is an AbstractLockInfo
 * with waitRequired set and lastResult equals the device name.
 */
package unnamed;

public abstract class BusyWaitTask extends LockTask
{
    private static final String TAG = "";

    public BusyWaitTask(BaseDevice device)
    {
        super(device);
    }

    public final void waitIfBusy() {
        // Any missing piece of state ends the check with no wait: another device type, no wait
        // flag, an empty name or last result, or a zero time.
        if (!(device instanceof AbstractLockInfo)) {
            return;
        }

        if (!((AbstractLockInfo) device).waitRequired) {
            return;
        }

        String deviceName = device.getName();
        if ((deviceName == null) || ("".equals(deviceName))) {
            return;
        }

        if ((lastResult == null) || ("".equals(lastResult))) {
            return;
        }

        if (lastResultTime == 0L) {
            return;
        }

        if (!deviceName.equals(lastResult)) {
            // Only wait when the last task ran on this same device.
            return;
        }

        // Wait until ten seconds have passed since the last task.
        long waitTime = (lastResultTime + 10000) - System.currentTimeMillis();
        // Example: lastResultTime 1000 and a clock of 4000 give a 7000 ms sleep, while a negative
        // value means the gap has already passed.
        if (waitTime < 0L) {
            return;
        }
        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "UartLockTaskService is busy, sleep " + waitTime + "");
        }

        try {
            Thread.sleep(waitTime);
        } catch (Exception e) {
        }
    }
}
