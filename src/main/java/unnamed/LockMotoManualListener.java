/*
 * Passes a ManualUnlockTask.UnlockListener result unchanged to LockStatusCallback.onLockStatus,
 * adding the ActivatedLock given at construction.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockStatusCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.lockMoto (motor locks) to the application's LockStatusCallback.
 */
public final class LockMotoManualListener implements ManualUnlockTask.UnlockListener {

    private final LockStatusCallback callback;
    private final ActivatedLock device;

    public LockMotoManualListener(LockSdk sdk, LockStatusCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, String message) {
        // With no callback the result is dropped quietly instead of throwing a
        // NullPointerException.
        if (callback != null) {
            callback.onLockStatus(status, code, message, device);
        }
    }
}
