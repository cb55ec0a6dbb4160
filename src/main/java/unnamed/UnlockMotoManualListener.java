/*
 * Forwards a manual unlock result to the application: onResult passes status, code and message to
 * the LockTaskCallback given at construction, adding the lock it was given with.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockTaskCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.unlockMoto (motor locks) to the application's LockTaskCallback.
 */
public final class UnlockMotoManualListener implements ManualUnlockTask.UnlockListener {

    private final LockTaskCallback callback;
    private final ActivatedLock device;

    /**
     * The sdk argument is not kept. Because the fields are final, a null callback makes every
     * result a no-op.
     */
    public UnlockMotoManualListener(LockSdk sdk, LockTaskCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, String message) {
        if (callback != null) {
            callback.onLockTask(status, code, message, device);
        }
    }
}
