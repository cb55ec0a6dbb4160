/*
 * Tracks, per lock name, an offline count and a verify code, plus a first-in-first-out queue of
 * names whose count is positive. loadLocalLocks fills these from the account's stored JSON through
 * LocalFileStore, with loading and loaded flags keeping it to one load at a time and until one
 * succeeds; queuePendingLock and incrementOfflineCount call it when nothing is loaded yet. Counts
 * and codes share countLock, the queue and its lookup set share listLock, and
 * incrementOfflineCount rewrites the whole stored JSON after each change.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sellaren.ulocksdk.ErrorMessages;

public class LocalOfflineLockStore {
    public static final String TAG = "ai";
    private static LocalOfflineLockStore instance = new LocalOfflineLockStore();
    /**
     * Guards verifyCodes and offlineCounts, which this class always changes together.
     */
    public Object countLock = new Object();
    public HashMap<String, String> verifyCodes = new HashMap<>();
    private HashMap<String, Integer> offlineCounts = new HashMap<>();
    public Object listLock = new Object();
    /**
     * pendingLocks keeps queue order while pendingSet gives a quick membership test; the add paths
     * in queuePendingLock and incrementOfflineCount check the set first so they do not queue a
     * name twice.
     */
    public LinkedList<String> pendingLocks = new LinkedList<>();
    public HashSet<String> pendingSet = new HashSet<>();
    private Object loadLock = new Object();
    private boolean loading = false;
    /**
     * Becomes true only after a successful parse, so a failed or empty load is retried by the next
     * call that checks it.
     */
    public boolean loaded = false;

    private LocalOfflineLockStore() {
    }

    public static LocalOfflineLockStore getInstance() {
        return instance;
    }

    /**
     * The unlocked test of loading is a fast path and the locked test lets only one thread load; a
     * call made while another load runs returns at once, before the data is in. A missing stored
     * entry or a parse failure leaves loaded false and the maps unchanged.
     */
    public void loadLocalLocks() {
        if (!loading) {
            synchronized (loadLock) {
                if (loading) {
                    return;
                }
                loading = true;
            }
            Logger.info(TAG, "Retrieving local hotel lock names...");
            ConfigEntry configEntry = LocalFileStore.loadOfflineLock(AppContextHolder.getInstance().application, SessionManager.getSession().account);
            if (configEntry == null) {
                loaded = false;
                synchronized (loadLock) {
                    loading = false;
                }
                return;
            }
            Logger.info(TAG, configEntry.value);
            if (parseLocks(configEntry.value)) {
                if (Logger.isDebugEnabled()) {
                    Logger.info(TAG, "Succeed to get all local offline locks.");
                }
                loaded = true;
                synchronized (loadLock) {
                    loading = false;
                }
                return;
            }
            Logger.warn(TAG, "No local offline locks information");
            loaded = false;
            synchronized (loadLock) {
                loading = false;
            }
        }
    }

    /**
     * Parses {"offLineCountArray":[{"lockName","offlineCount","lockVerifyCode"},...]} into
     * temporary maps and merges them only when the whole array parses, so one bad entry changes
     * nothing. putAll replaces existing names, and names with a count above 0 are queued in file
     * order; e.g. counts 2 for "A" and 0 for "B" queue only "A".
     */
    private boolean parseLocks(String jsonString) {
        HashMap<String, String> verifies = new HashMap<>();
        HashMap<String, Integer> counts = new HashMap<>();
        LinkedList<String> pendings = new LinkedList<>();
        try {
            JSONTokener jsonParser = new JSONTokener(jsonString);
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            JSONArray countArray = jsonObject.getJSONArray("offLineCountArray");
            for (int i = 0; i < countArray.length(); i++) {
                JSONObject count = countArray.getJSONObject(i);
                String tempName = count.getString("lockName");
                int setOffLineCount = count.getInt("offlineCount");
                verifies.put(tempName, count.getString("lockVerifyCode"));
                counts.put(tempName, setOffLineCount);
                if (setOffLineCount > 0) {
                    pendings.addLast(tempName);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error happens locally when parsing JSON: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            return false;
        }
        synchronized (countLock) {
            verifyCodes.putAll(verifies);
            offlineCounts.putAll(counts);
        }
        synchronized (listLock) {
            pendingLocks.addAll(pendings);
            pendingSet.addAll(pendings);
        }
        return true;
    }

    /**
     * Serializes under countLock; an entry whose verify code is missing or empty is left out with
     * a warning, so it drops out of the saved file. Returns null only after a JSONException.
     */
    private String toJson() {
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            synchronized (countLock) {
                for (Map.Entry<String, Integer> setOffLineCount : offlineCounts.entrySet()) {
                    String key = setOffLineCount.getKey();
                    Integer value = setOffLineCount.getValue();
                    String verifyCode = verifyCodes.get(key);
                    if (value == null || verifyCode == null || "".equals(verifyCode)) {
                        Logger.warn(TAG, "Offline count or lock verify code is null when generating JSON.");
                    } else {
                        JSONObject tempRoot = new JSONObject();
                        tempRoot.put("lockName", key);
                        tempRoot.put("offlineCount", value);
                        tempRoot.put("lockVerifyCode", verifyCode);
                        array.put(tempRoot);
                    }
                }
            }
            jsonObject.put("offLineCountArray", array);
            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "JSON: " + jsonString);
        }
        return jsonString;
    }

    /**
     * Queues a known lock whose count is positive and returns true even when it was already
     * queued; returns false for unknown names and for counts of zero or less.
     */
    public final boolean queuePendingLock(String lockName) {
        if (!loaded) {
            loadLocalLocks();
        }
        synchronized (countLock) {
            Integer count = offlineCounts.get(lockName);
            if (count == null) {
                return false;
            } else if (count <= 0) {
                return false;
            }
        }
        synchronized (listLock) {
            if (!pendingSet.contains(lockName)) {
                pendingLocks.addLast(lockName);
                pendingSet.add(lockName);
            }
        }
        return true;
    }

    /**
     * Adds one to the lock's count, with a missing name starting at 0 so the first call gives 1,
     * stores loginName as its verify code, queues the name and saves the whole set. A failed save
     * is reported to LockStatusHolder with the OfflineLocksLocalSaveFailed message.
     */
    public final void incrementOfflineCount(String lockName, String loginName) {
        if (!loaded) {
            loadLocalLocks();
        }
        Integer count;
        synchronized (countLock) {
            Integer setOffLineCount = offlineCounts.get(lockName);
            int offlineCount = setOffLineCount == null ? 0 : setOffLineCount;
            count = offlineCount + 1;
            offlineCounts.put(lockName, count);
            verifyCodes.put(lockName, loginName);
        }
        // True whenever the earlier count was 0 or more; a negative stored count such as -1
        // becomes 0 and is not queued.
        if (count > 0) {
            synchronized (listLock) {
                if (!pendingSet.contains(lockName)) {
                    pendingLocks.addLast(lockName);
                    pendingSet.add(lockName);
                }
            }
        }
        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, "Off-line count: " + count + ", lock: " + lockName);
        }
        // The parameter is reused for the JSON text; its value was already stored as the verify
        // code above.
        loginName = toJson();
        if (!LocalFileStore.saveOfflineLock(AppContextHolder.getInstance().application, SessionManager.getSession().account, loginName)) {
            LockStatusHolder.getInstance().isValid(ErrorMessages.getMessage("OfflineLocksLocalSaveFailed"));
        }
    }

    /**
     * Drops the count and code so the next saved JSON leaves the lock out; the pending queue and
     * set keep the name, and nothing is saved by this call.
     */
    public final void removeOfflineLock(String lockName) {
        synchronized (countLock) {
            offlineCounts.remove(lockName);
            verifyCodes.remove(lockName);
        }
    }
}
