/*
 * Keeps, in one shared instance, a per-lock configuration table for the current session user along
 * with two lock/unlock flags. loadConfigs rebuilds the table from the DeviceRegistry lock list and
 * the entries LockConfigFile returns, keyed by the hex string of each lock's broadcast code.
 * isLockAllowed reads one entry from that table. configLock guards the table and flagLock guards
 * the flags.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LockConfigManager {
    private static final String logTag = "ap";
    private String errorMessage;
    private Object configLock;
    private Map<String, LockConfiguration> lockConfigs = new HashMap();
    private static LockConfigManager instance;
    public boolean allowLock;
    public boolean allowUnlock;
    private Object flagLock;

    private LockConfigManager() {
        this.configLock = new Object();
        this.allowLock = true;
        this.allowUnlock = true;
        this.flagLock = new Object();
    }

    public static LockConfigManager getInstance() {
        return instance;
    }

    public final synchronized void loadConfigs(Context context) {
        synchronized(this.configLock) {
            // The table is cleared first, so a null context leaves it empty and isLockAllowed then
            // returns true for every lock until a later load succeeds.
            this.lockConfigs.clear();
            if (context == null) {
                this.errorMessage = "No context for reading local lock configrations.";
                Logger.error(logTag, this.errorMessage);
            } else {
                String userId = SessionManager.getInstance().userId;
                Iterator iterator = DeviceRegistry.getInstance().getLocks().iterator();

                while(true) {
                    while(true) {
                        AbstractLockInfo lock;
                        ConfigEntry entry;
                        // The inner loop skips locks that have no stored entry; the method returns
                        // only when the iterator runs out.
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }

                            lock = (AbstractLockInfo)iterator.next();
                            entry = LockConfigFile.loadLockConfig(context, userId, lock.getBroadcastCode());
                            if (entry == null && Logger.isLoggable()) {
                                Logger.debug(logTag, "No configuration info for lock: " + lock.getName());
                            }
                        } while(entry == null);

                        LockConfiguration config = LockConfiguration.parseConfiguration(entry.value);
                        if (config != null) {
                            // Locks with the same broadcast code share one key, so the later
                            // lock's configuration replaces the earlier one.
                            this.lockConfigs.put(ByteUtils.toHexString(lock.getBroadcastCode()), config);
                        } else {
                            Logger.error(logTag, "No configuration info after parsing JSON: " + entry.value);
                        }
                    }
                }
            }
        }
    }

    public final boolean isLockAllowed(AbstractLockInfo lock) {
        if (lock == null) {
            return true;
        } else {
            synchronized(this.configLock) {
                LockConfiguration config = this.lockConfigs.get(ByteUtils.toHexString(lock.getBroadcastCode()));
                // A null lock or a lock with no entry gives true; otherwise the result is that
                // configuration's useAes flag.
                return config == null ? true : config.useAes;
            }
        }
    }

    public final void setFlags(boolean allowLock, boolean allowUnlock) {
        synchronized(this.flagLock) {
            this.allowLock = allowLock;
            this.allowUnlock = allowUnlock;
        }
    }

    static {
        instance = new LockConfigManager();
    }
}
