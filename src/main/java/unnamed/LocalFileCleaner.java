/*
 * Removes a lock's locally stored data for a user: it calls LockConfigFile.saveLockConfig and
 * RssiLockStore.saveRssiLock with the broadcast code, then deletes the wrong-code file named by
 * the lock's id string and the per-user unlock-mode file named by the hex broadcast code.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

public class LocalFileCleaner {
    private static final String TAG = "ac";

    public static void clearLocalFiles(Context context, String user, LockBase lock) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "Clear local files for device: ", lock.getIdString());
        }
        LockConfigFile.saveLockConfig(context, user, lock.getBroadcastCode());
        RssiLockStore.saveRssiLock(context, lock.getBroadcastCode());
        String lockName = lock.getIdString();
        // Locking on the interned prefix literal shares the monitor with any other code
        // synchronizing on the same text, so access to these files runs one at a time.
        synchronized ("CORE.LOCK.WRONG.BCCODE.") {
            EncryptedFileStore.deleteFile(context, new StringBuilder(64).append("CORE.LOCK.WRONG.BCCODE.").append(lockName).toString());
        }
        byte[] broadcastCode = lock.getBroadcastCode();
        synchronized ("CORE.UNLOCK.MODE.") {
            EncryptedFileStore.deleteFile(context, new StringBuilder(64).append("CORE.UNLOCK.MODE.").append(user).append(".").append(ByteUtils.toHexString(broadcastCode)).toString());
        }
    }
}
