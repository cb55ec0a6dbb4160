package unnamed;

import android.content.Context;

/**
 * Helper of LockSdk.unlockMoto for motor locks: the MotoUnlockSuccessCallback and
 * MotoUnlockFailureCallback of the queued task report through it.
 */
public class ManualMotoUnlockHelper extends MessageBase {
    public static final String logTag = "eu";
    public Context context;

    public ManualMotoUnlockHelper(Context context) {
        this.context = context;
    }

    void deliverSuccess(ManualUnlockTask.UnlockListener listener, int code, String message) {
        listener.onResult(0, code, message);
    }

    void deliverFailure(ManualUnlockTask.UnlockListener listener, int code, String message) {
        listener.onResult(1, code, message);
    }
}
