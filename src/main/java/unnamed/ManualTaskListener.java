/*
 * Passes a StatusResultTask.StatusCallback result unchanged to LockEventCallback.onLockEvent,
 * adding the ActivatedLock given at construction.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockEventCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.addManualTask (time set-up) to the application's LockEventCallback, with the lock.
 */
public final class ManualTaskListener implements StatusResultTask.StatusCallback {

    private final LockEventCallback callback;
    private final ActivatedLock device;

    public ManualTaskListener(LockSdk sdk, LockEventCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, String message) {
        // With no callback the result is dropped quietly instead of throwing a
        // NullPointerException.
        if (callback != null) {
            callback.onLockEvent(status, code, message, device);
        }
    }
}
