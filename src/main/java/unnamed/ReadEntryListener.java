/*
 * Passes a ManualTaskHandler.ManualTaskListener response, including its data bytes, unchanged to
 * BleNotifyCallback.onData, adding the ActivatedLock given at construction.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.BleNotifyCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.readEntry to the application's BleNotifyCallback, with the lock.
 */
public final class ReadEntryListener implements ManualTaskHandler.ManualTaskListener {

    private final BleNotifyCallback callback;
    private final ActivatedLock device;

    public ReadEntryListener(LockSdk sdk, BleNotifyCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResponse(int status, int code, byte[] data, String message) {
        // With no callback the response is dropped quietly instead of throwing a
        // NullPointerException.
        if (callback != null) {
            callback.onData(status, code, data, message, device);
        }
    }
}
