package unnamed;

import com.sellaren.ulocksdk.ActivateCallback;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.DeviceHandle;

/**
 * Hands the result of LockSdk.activateDevice to the application's ActivateCallback, with the
 * activated device and the scanned handle it came from.
 */
public final class ActivateDeviceListener implements LockActivator.ActivationListener {

    private final ActivateCallback callback;
    private final DeviceHandle handle;

    public ActivateDeviceListener(LockSdk sdk, ActivateCallback callback, DeviceHandle handle) {
        this.callback = callback;
        this.handle = handle;
    }

    @Override
    public void onResult(int status, int code, String message, ActivatedDevice device) {
        if (callback != null) {
            callback.onDeviceResult(status, code, message, device, handle);
        }
    }
}
