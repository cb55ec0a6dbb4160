/*
 * Looks up a LockProfile by lock-type string in one shared instance. It checks customProfiles
 * first under profileLock, then falls back to the fixed defaultProfiles built in the constructor.
 * A type found in neither map yields null.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class LockProfileManager {
    private Map<String, LockProfile> customProfiles;
    private Map<String, LockProfile> defaultProfiles;
    private static LockProfileManager instance = new LockProfileManager();
    private Object profileLock;

    public static LockProfileManager getInstance() {
        return instance;
    }

    private LockProfileManager() {
        this.customProfiles = new HashMap();
        this.profileLock = new Object();
        this.defaultProfiles = new HashMap();
        // Keys are two-character lowercase hex strings matched exactly, so "0A" or "2" finds no
        // default profile.
        this.defaultProfiles.put("02", new LockProfile("02", "111000", 2, true, false));
        this.defaultProfiles.put("03", new LockProfile("03", "111000", 2, true, false));
        this.defaultProfiles.put("04", new LockProfile("04", "111000", 2, false, false));
        this.defaultProfiles.put("05", new LockProfile("05", "111000", 2, false, false));
        this.defaultProfiles.put("06", new LockProfile("06", "001000", 2, false, false));
        this.defaultProfiles.put("08", new LockProfile("08", "001000", 2, false, false));
        this.defaultProfiles.put("0a", new LockProfile("0a", "001000", 2, false, false));
        this.defaultProfiles.put("0c", new LockProfile("0c", "111011", 2, false, true));
        this.defaultProfiles.put("0f", new LockProfile("0f", "001000", 2, false, false));
        this.defaultProfiles.put("fe", new LockProfile("fe", "001000", 2, false, false));
    }

    public final LockProfile getProfile(String lockType) {
        if (Logger.isLoggable()) {
            Logger.debug("LockProfileManager", "Getting profile by lock type: " + lockType);
        }

        LockProfile profile;
        synchronized(this.profileLock) {
            // Only the custom map is read under the lock. The default map is filled once in the
            // constructor and only read afterwards.
            profile = this.customProfiles.get(lockType);
        }

        if(profile == null) {
            if (Logger.isLoggable()) {
                Logger.debug("LockProfileManager", "Using default profile for lock type: " + lockType);
            }

            // A custom profile for a type hides the default profile for that type.
            profile = this.defaultProfiles.get(lockType);
        }

        return profile;
    }

    static {
        instance = new LockProfileManager();
    }
}
