/*
 * Passes a ReadResponseHandler.ReadListener response, including its data bytes, unchanged to
 * BleDataCallback.onData, adding the ActivatedLock given at construction.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.BleDataCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.queryState to the application's BleDataCallback, with the lock.
 */
public final class QueryStateListener implements ReadResponseHandler.ReadListener {

    private final BleDataCallback callback;
    private final ActivatedLock device;

    public QueryStateListener(LockSdk sdk, BleDataCallback callback, ActivatedLock device) {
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
