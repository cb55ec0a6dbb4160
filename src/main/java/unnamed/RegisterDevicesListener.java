package unnamed;

import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Scan events for the devices given to LockSdk.registerDevices: a found lock goes to
 * onLockActivated, a found gateway to onKeyActivated, each as the activated device the
 * application registered.
 */
public final class RegisterDevicesListener implements ConnectionListener {

    private final DeviceListener listener;

    public RegisterDevicesListener(LockSdk sdk, DeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStatusChanged(AbstractLockInfo lockInfo) {
        Object device = LockManager.getInstance().getLockResult(lockInfo);
        if (listener != null && device instanceof ActivatedLock) {
            listener.onLockActivated((ActivatedLock) device);
        }
    }

    @Override
    public void onDataReceived(Gateway gateway) {
        Object device = LockManager.getInstance().getLockResult(gateway);
        if (listener != null && device instanceof ActivatedKey) {
            listener.onKeyActivated((ActivatedKey) device);
        }
    }
}
