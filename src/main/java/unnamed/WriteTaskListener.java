/*
 * Forwards a write reply to the application: onResponse passes status, code, data and message to
 * the BleWriteCallback given at construction, adding the lock it was given with.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.BleWriteCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.setPassword to the application's BleWriteCallback, with the lock.
 */
public final class WriteTaskListener implements WriteResponseHandler.WriteListener {

    private final BleWriteCallback callback;
    private final ActivatedLock device;

    /**
     * The sdk argument is not kept. Because the fields are final, a null callback makes every
     * response a no-op.
     */
    public WriteTaskListener(LockSdk sdk, BleWriteCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResponse(int status, int code, byte[] data, String message) {
        if (callback != null) {
            callback.onData(status, code, data, message, device);
        }
    }
}
