/*
 * Forwards a status task's result to the application: onResult passes status, code and message to
 * the LockOpCallback given at construction, adding the lock it was given with.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockOpCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.runNamedTask to the application's LockOpCallback, with the lock.
 */
public final class RunNamedTaskListener implements StatusResultTask.StatusCallback {

    private final LockOpCallback callback;
    private final ActivatedLock device;

    /**
     * The sdk argument is not kept. Because the fields are final, a null callback makes every
     * result a no-op.
     */
    public RunNamedTaskListener(LockSdk sdk, LockOpCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, String message) {
        if (callback != null) {
            callback.onLockOp(status, code, message, device);
        }
    }
}
