/*
 * Passes a ResultNotifier.ResultListener result, including its data bytes, unchanged to
 * BleSendCallback.onData, adding the ActivatedLock given at construction.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.BleSendCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.readLogs to the application's BleSendCallback, with the lock.
 */
public final class ReadLogsListener implements ResultNotifier.ResultListener {

    private final BleSendCallback callback;
    private final ActivatedLock device;

    public ReadLogsListener(LockSdk sdk, BleSendCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, byte[] data, String message) {
        // With no callback the result is dropped quietly instead of throwing a
        // NullPointerException.
        if (callback != null) {
            callback.onData(status, code, data, message, device);
        }
    }
}
