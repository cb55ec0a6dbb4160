/*
 * Forwards the reply of a manual task to the application: onResponse passes status, code, data and
 * message to the BleReadCallback given at construction, adding the lock it was given with.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.BleReadCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.readTypedEntry to the application's BleReadCallback, with the lock.
 */
public final class ReadTypedEntryListener implements ManualTaskHandler.ManualTaskListener {

    private final BleReadCallback callback;
    private final ActivatedLock device;

    /**
     * The sdk argument is not kept. Because the fields are final, a null callback makes every
     * later response a no-op.
     */
    public ReadTypedEntryListener(LockSdk sdk, BleReadCallback callback, ActivatedLock device) {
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
