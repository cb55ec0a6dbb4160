/*
 * Holds the context and SDK handle that activation callbacks read, and declares
 * ActivationListener, which receives each activation result. handleDeletedLock clears a lock's
 * local files under the SDK's package name.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;

public class LockActivator extends MessageBase {
    private static final String logTag;

    static {
        logTag = "ed";
    }

    Context context;
    LockSdk lockDevice;

    public LockActivator(Context context, LockSdk lockDevice) {
        super();
        this.context = context;
        this.lockDevice = lockDevice;
    }

    final void handleDeletedLock(LockBase lock) {
        try {
            String packageName = this.lockDevice.getPackageName();
            // Errors are logged as a warning and swallowed, so activation reporting continues
            // after a failed cleanup.
            LocalFileCleaner.clearLocalFiles(this.context, packageName, lock);
        }
        catch(Exception e) {
            Logger.warn(LockActivator.logTag, "Error when handle deleted lock: " + e.getMessage());
        }
    }


    public static interface ActivationListener {
        void onResult(int status, int code, String message, ActivatedDevice device);
    }

}
