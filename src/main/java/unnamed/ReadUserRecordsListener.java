/*
 * Forwards the outcome of a user id query to the application: onResult passes status, code, data
 * and message to the BleReceiveCallback given at construction, adding the lock it was given with.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.BleReceiveCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.readUserRecords to the application's BleReceiveCallback, with the lock.
 */
public final class ReadUserRecordsListener implements UserIdQueryHelper.UserIdQueryCallback {

    private final BleReceiveCallback callback;
    private final ActivatedLock device;

    /**
     * The sdk argument is not kept. Because the fields are final, a null callback makes every
     * later result a no-op.
     */
    public ReadUserRecordsListener(LockSdk sdk, BleReceiveCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, byte[] data, String message) {
        if (callback != null) {
            callback.onData(status, code, data, message, device);
        }
    }
}
