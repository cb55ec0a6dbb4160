/*
 * Holds the per-lock state that lock device types share on top of BaseDevice: the eight-byte
 * broadcast code, owner id, unlock mode, status, timing stamps and a wrong-code flag. getKey and
 * getType work out a display key and a device kind from that state. The time checks compare stored
 * millisecond stamps with the current clock. isRecentlyReceived and setLastReceivedTime share the
 * object's monitor, and the cached-value lookups go through the BatteryCache singleton keyed by
 * the broadcast code.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.util.ByteUtils;
import com.sellaren.ulocksdk.util.BatteryInfo;

public abstract class LockBase extends BaseDevice {
    private static final String TAG = "w";
    /**
     * Window in milliseconds that isRetryAllowed waits after lastAttemptTime.
     */
    private static Long defaultTimeout = 3000L;
    private static Long shortDelay = 200L;
    private String ownerId;
    /**
     * Starts at -100, so getStatus reports that value until setStatus2 is called.
     */
    private int status2 = -100;
    private long startTime;
    private boolean locked = false;
    protected String lockName;
    /**
     * Defaults to 2, so isAutoMode is false until setUnlockMode(0) is called.
     */
    public int unlockMode = 2;
    public boolean ready = true;
    public boolean wrongCode = false;
    public long lastAttemptTime = 0L;
    private long lastReceivedTime = 0L;
    public long lastSentTime = 0L;

    public LockBase(byte[] data, byte[] broadcastCode, String ownerId, int rssi, int type) {
        super(data, type);
        this.broadcastCode = broadcastCode;
        this.ownerId = ownerId;
    }

    @Override
    public String getKey() {
        String key;
        if (this.lockName != null && !"".equals(this.lockName)) {
            key = this.lockName;
        } else {
            key = super.getKey();
        }

        // Once saveWrongCode has run, the key is wrapped in the localized LockInvalid message
        // template, with the chosen name substituted into it.
        if (wrongCode) {
            return String.format(ErrorMessages.getMessage("LockInvalid"), key);
        }

        return key;
    }

    public synchronized final boolean isRecentlyReceived() {
        // True when the last received stamp is at most 6000 ms old; with the initial stamp of 0 it
        // is false.
        return System.currentTimeMillis() - this.lastReceivedTime <= 6000;
    }

    public synchronized final boolean isRecentlySent() {
        return System.currentTimeMillis() - this.lastSentTime <= 6000;
    }

    public final boolean isAutoMode() {
        return unlockMode == 0;
    }

    public final boolean isRetryAllowed() {
        // Example: an attempt stamped at 10000 ms allows a retry from 13000 ms onward.
        return this.lastAttemptTime + defaultTimeout <= System.currentTimeMillis();
    }

    public final Integer fetchRssi(Context context) {
        // Reads the BatteryInfo cached for this broadcast code and returns its battery value, or
        // null when nothing is cached.
        BatteryInfo battery = BatteryCache.getInstance().getBattery(context, broadcastCode);
        if (battery == null) {
            return null;
        }
        return battery.battery.intValue();
    }

    public final void storeRssi(Context context, Integer rssi, long timestamp) {
        // rssi must not be null, because it is unboxed before it is stored.
        BatteryCache.getInstance().putBattery(context, broadcastCode, rssi.intValue(), timestamp);
    }

    public final String getOwnerId() {
        return ownerId;
    }

    public final void saveWrongCode(Context ctx, boolean isAndroid6) {
        // The flag is set before the context check, so getKey reports the lock as invalid even
        // when nothing can be persisted.
        wrongCode = true;

        if (ctx == null) {
            return;
        }

        String dataString = new String(data);
        String broadcastCodeString = ByteUtils.bytesToString(broadcastCode);
        Logger.info(TAG, "Saving Wrong broadcast code information...");

        // Persists the raw data and the broadcast code as strings. A failed save is only logged,
        // and the flag stays set.
        boolean saveResult = LocalFileStore.saveWrongBroadcastCode(ctx, dataString, broadcastCodeString);
        if (!saveResult) {
            Logger.warn(TAG, "Failed to save Wrong broadcast code information...");
        }
    }

    public final void setUnlockMode(int value) {
        if (Logger.isEnabled()) {
            Logger.info(TAG, "Setting unlock mode: " + value);
        }

        this.unlockMode = value;
    }

    public final void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public final byte[] getBroadcastCode() {
        return broadcastCode;
    }

    protected byte[] broadcastCode;

    public synchronized final void setLastReceivedTime(Long value) {
        this.lastReceivedTime = value;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long value) {
        this.startTime = value;
    }

    public final int getStatus() {
        return this.status2;
    }

    public final void setStatus2(int value) {
        this.status2 = value;
    }

    @Override
    public final int getType() {
        // A broadcast code that is not eight bytes long gives kind 0. Otherwise a second byte of
        // 0xFE selects kind 2, and any other value selects kind 1.
        if (broadcastCode == null || broadcastCode.length != 8) {
            return 0;
        }

        if (broadcastCode[1] == (byte) 0xFE) {
            return 2;
        } else {
            Logger.info(TAG, ByteUtils.bytesToString(broadcastCode));
            return 1;
        }
    }
}
