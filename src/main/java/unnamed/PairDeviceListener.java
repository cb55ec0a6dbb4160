package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.ResultCallback;
import com.sellaren.ulocksdk.device.ActivatedKey;

/**
 * Hands the result of LockSdk.pairDevice (gateway Wi-Fi set-up) to the application's ResultCallback, with the gateway.
 */
public final class PairDeviceListener implements ConfigHandler.ConfigListener {

    private final ResultCallback callback;
    private final ActivatedKey device;

    public PairDeviceListener(LockSdk sdk, ResultCallback callback, ActivatedKey device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, String message) {
        if (callback != null) {
            callback.onKeyResult(status, code, message, device);
        }
    }
}
