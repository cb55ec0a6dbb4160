package unnamed;

import android.content.Context;

/**
 * Helper of LockSdk.lockMoto for motor locks: the MotoLockSuccessCallback and
 * MotoLockFailureCallback of the queued task report through it.
 */
public class ManualMotoLockHelper extends MessageBase {
    public static final String logTag = "ev";
    public Context context;

    public ManualMotoLockHelper(Context context) {
        this.context = context;
    }

    void deliverSuccess(ManualUnlockTask.UnlockListener listener, int code, String message) {
        listener.onResult(0, code, message);
    }

    void deliverFailure(ManualUnlockTask.UnlockListener listener, int code, String message) {
        listener.onResult(1, code, message);
    }
}
