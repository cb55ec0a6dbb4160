/*
 * Passes a ByteResultTask.ByteResultCallback result, including its data bytes, unchanged to
 * BleResponseCallback.onResponse, adding the ActivatedLock given at construction.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.BleResponseCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.runIndexedTask to the application's BleResponseCallback, with the lock.
 */
public final class ManualTaskResponseListener implements ByteResultTask.ByteResultCallback {

    private final BleResponseCallback callback;
    private final ActivatedLock device;

    public ManualTaskResponseListener(LockSdk sdk, BleResponseCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, byte[] data, String message) {
        // With no callback the result is dropped quietly instead of throwing a
        // NullPointerException.
        if (callback != null) {
            callback.onResponse(status, code, data, message, device);
        }
    }
}
