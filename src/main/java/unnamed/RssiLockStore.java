/*
 * Deletes the encrypted file named "CORE.LOCK.RSSI." plus the hex broadcast code, locking on the
 * interned prefix literal; saveRssiLock only deletes, it writes nothing.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

public class RssiLockStore {
    private static final String TAG = RssiLockStore.class.getSimpleName();

    public static void saveRssiLock(Context context, byte[] broadcastCode) {
        synchronized ("CORE.LOCK.RSSI.") {
            EncryptedFileStore.deleteFile(context, new StringBuilder(64).append("CORE.LOCK.RSSI.").append(ByteUtils.toHexString(broadcastCode)).toString());
        }
    }
}
