/*
 * Forwards the outcome of saving a room name to the application: onResult passes status, code and
 * message to the LockConnectCallback given at construction, adding the lock it was given with.
 */
package unnamed;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockConnectCallback;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * Hands the result of LockSdk.updateRoomName to the application's LockConnectCallback, with the lock.
 */
public final class UpdateRoomNameListener implements RoomNameUpdateTask.RoomNameListener {

    private final LockConnectCallback callback;
    private final ActivatedLock device;

    /**
     * The sdk argument is not kept. Because the fields are final, a null callback makes every
     * result a no-op.
     */
    public UpdateRoomNameListener(LockSdk sdk, LockConnectCallback callback, ActivatedLock device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onResult(int status, int code, String message) {
        if (callback != null) {
            callback.onLockConnect(status, code, message, device);
        }
    }
}
