/*
 * Keeps an in-memory map from a lock's hex broadcast code to its last battery reading and
 * timestamp, backed by one encrypted JSON file. getBattery and putBattery work on the map and,
 * once their hourly read or ten-minute write interval has passed, hand a BatteryReadTask or
 * BatterySaveTask to ThreadManager, which calls back into readBatteryFile or writeBatteryFile.
 * Those two copy the map under cacheLock, do their file work on the copy outside the lock, then
 * swap in a new map. Readings more than 48 hours (172800000 ms) old are hidden by getBattery and
 * pruned by the save path.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sellaren.ulocksdk.util.BatteryInfo;
import com.sellaren.ulocksdk.util.ByteUtils;

public class BatteryCache {
    static final String TAG = "al";
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static BatteryCache instance = new BatteryCache();
    private Object cacheLock = new Object();
    /**
     * Guarded by cacheLock; the merge and save paths replace the whole map rather than editing it,
     * so code must read this field inside the lock.
     */
    private Map<String, BatteryInfo> batteryMap = new HashMap();
    private Object readLock = new Object();
    /**
     * Set under readLock by readBatteryFile and cleared at its end; getBattery reads it without
     * locking only to avoid queuing a read while one is running.
     */
    private boolean reading = false;
    /**
     * Epoch ms of the last read attempt, 0 before any, so the first getBattery with a context and
     * no read running schedules a read.
     */
    private long lastRead = 0;
    private Object writeLock = new Object();
    private boolean writing = false;
    /**
     * Epoch ms of the last save start, 0 before any, so the first putBattery with a context and no
     * save running schedules a save.
     */
    private long lastWrite = 0;

    private BatteryCache() {
    }

    public static BatteryCache getInstance() {
        return instance;
    }

    /**
     * Returns null for a null code, an unknown lock, or a reading more than 48 hours old; a stale
     * entry stays in the map. Any reload it schedules runs later and only affects later calls.
     */
    public final BatteryInfo getBattery(Context context, byte[] localItemCode) {
        if (localItemCode == null) {
            return null;
        }
        // The same hex form is the key in putBattery and in the stored JSON, so all three must
        // agree.
        String broadcastCode = ByteUtils.toHexString(localItemCode);
        BatteryInfo lti;
        synchronized (this.cacheLock) {
            lti = this.batteryMap.get(broadcastCode);
        }
        // Readings older than 48 hours are treated as stale
        if (lti != null && lti.timestamp + 172800000L < System.currentTimeMillis()) {
            lti = null;
        }
        // Reload the battery file at most once an hour
        if (this.lastRead + 3600000 < System.currentTimeMillis() && context != null && !this.reading) {
            // Runs on another thread; this call returns the cached value without waiting for the
            // file.
            ThreadManager.getInstance().executeWithPriority(new BatteryReadTask(this, context), true);
        }
        return lti;
    }

    /**
     * Stores the reading at once, replacing any earlier one for the lock, and returns true for any
     * non-null code even when no save is queued or a later save fails. A save is queued only when
     * 10 minutes (600000 ms) have passed since the last save began, a context is given and no save
     * is running; e.g. with the last save at t, a put at t+5 min only updates memory, one at t+11
     * min queues a save.
     */
    public final boolean putBattery(Context context, byte[] localItemCode, int battery, long timestamp) {
        if (localItemCode == null) {
            return false;
        }
        String broadcastCode = ByteUtils.toHexString(localItemCode);
        BatteryInfo lti = new BatteryInfo();
        lti.battery = battery;
        lti.timestamp = timestamp;
        synchronized (this.cacheLock) {
            this.batteryMap.put(broadcastCode, lti);
        }
        if (this.lastWrite + 600000 >= System.currentTimeMillis()) {
            return true;
        }
        if (context == null) {
            return true;
        }
        // writeBatteryFile rechecks writing under writeLock, so a second save queued in the same
        // moment returns early.
        if (this.writing) {
            return true;
        }
        ThreadManager.getInstance().executeWithPriority(new BatterySaveTask(this, context), true);
        return true;
    }

    /**
     * Called from BatteryReadTask. Returns true when skipped because another read is running and
     * after a merge, false for no context, an empty or missing file, or no parsed entries.
     */
    boolean readBatteryFile(Context context) {
        boolean bSuccess = true;
        if (context == null) {
            Logger.error(TAG, "No context for reading battery.");
            return false;
        }
        // Test-and-set under readLock so only one read proceeds at a time.
        synchronized (this.readLock) {
            if (this.reading) {
                Logger.info(TAG, "Still reading battery file, skip.");
                return true;
            }
            this.reading = true;
        }
        // Stamped before reading, so a failed read also waits an hour before getBattery schedules
        // another.
        this.lastRead = System.currentTimeMillis();
        if (Logger.isDebugEnabled()) {
            Logger.info(TAG, new StringBuilder("reading lock battery: ").append("CORE.LOCK.BATTERY.TOTAL").toString());
        }
        String fileString = EncryptedFileStore.readFile(context, "CORE.LOCK.BATTERY.TOTAL", true);
        if (fileString == null || "".equals(fileString)) {
            Logger.error(TAG, "Failed to read battery file.");
            bSuccess = false;
        } else {
            if (Logger.isDebugEnabled()) {
                Logger.info(TAG, "Get: " + fileString);
            }
            // parseBatteryJson catches its own errors and returns what it parsed before the
            // failure, so a partly bad file can still merge its leading entries.
            Map<String, BatteryInfo> lockTimes = parseBatteryJson(fileString);
            if (lockTimes == null || lockTimes.size() == 0) {
                Logger.error(TAG, "Get no battery info.");
                bSuccess = false;
            } else {
                mergeBatteries(lockTimes);
            }
        }
        // Cleared on success and failure alike so later reads can run.
        this.reading = false;
        return bSuccess;
    }

    /**
     * Expects {"BatteryArray":[{"BroadcastCode":string,"Battery":int,"Timestamp":long},...]}.
     * Returns null for null or empty text, otherwise a map that may be partial or empty after a
     * parse error; a repeated code keeps the last entry.
     */
    private static Map<String, BatteryInfo> parseBatteryJson(String jsonString) {
        Map<String, BatteryInfo> lockTimes = null;
        if (!(jsonString == null || "".equals(jsonString))) {
            lockTimes = new HashMap();
            try {
                JSONTokener jsonParser = new JSONTokener(jsonString);
                JSONArray lockTimeArray = ((JSONObject) jsonParser.nextValue()).getJSONArray("BatteryArray");
                for (int i = 0; i < lockTimeArray.length(); i++) {
                    JSONObject tempInfo = lockTimeArray.getJSONObject(i);
                    String broadcastCode = tempInfo.getString("BroadcastCode");
                    int battery = tempInfo.getInt("Battery");
                    long timestamp = tempInfo.getLong("Timestamp");
                    BatteryInfo lti = new BatteryInfo();
                    lti.battery = battery;
                    lti.timestamp = timestamp;
                    lockTimes.put(broadcastCode, lti);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lockTimes;
    }

    /**
     * Builds the new map from a snapshot of the cache: a file entry is added when the lock is
     * absent, and replaces a cached one only when it is newer and at most 48 hours old. E.g.
     * cached timestamp 100 against file 200 (within 48 h) keeps the file's; file 50 keeps the
     * cached one.
     */
    private void mergeBatteries(Map<String, BatteryInfo> source) {
        if (source != null) {
            if (source.size() != 0) {
                Map<String, BatteryInfo> mergedMap = null;
                synchronized (this.cacheLock) {
                    mergedMap = new HashMap(this.batteryMap);
                }
                for (Map.Entry<String, BatteryInfo> entry : source.entrySet()) {
                    String broadcastCode = entry.getKey();
                    BatteryInfo lti = entry.getValue();
                    BatteryInfo newLti = mergedMap.get(broadcastCode);
                    if (newLti == null) {
                        mergedMap.put(broadcastCode, lti);
                    } else {
                        long currTimestamp = newLti.timestamp;
                        long addTimestamp = lti.timestamp;
                        // A file entry for a lock not yet cached is added above even if stale;
                        // getBattery hides it and the save path prunes it.
                        if (currTimestamp < addTimestamp && addTimestamp + 172800000 >= System.currentTimeMillis()) {
                            mergedMap.put(broadcastCode, lti);
                        }
                    }
                }
                Map<String, BatteryInfo> oldMap = null;
                synchronized (this.cacheLock) {
                    oldMap = this.batteryMap;
                    // Keep readings put after the snapshot was taken.
                    for (Map.Entry<String, BatteryInfo> entry : oldMap.entrySet()) {
                        BatteryInfo merged = mergedMap.get(entry.getKey());
                        // A live entry wins when the merge lacks it or it is strictly newer; e.g.
                        // a put at 500 made after the snapshot beats a file entry at 400.
                        if (merged == null || merged.timestamp < entry.getValue().timestamp) {
                            mergedMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    this.batteryMap = mergedMap;
                }
                // Only this local still refers to the detached map, since the field now holds
                // mergedMap and every reader takes the field inside cacheLock.
                if (oldMap != null) {
                    oldMap.clear();
                }
            }
        }
    }

    /**
     * Called from BatterySaveTask. Returns true when skipped (save already running, or nothing
     * cached), false for no context, a JSON failure or a failed write. Also prunes stale entries
     * from the live map.
     */
    boolean writeBatteryFile(Context context) {
        boolean bSuccess = true;
        if (context == null) {
            Logger.error(TAG, "No context for saving battery.");
            return false;
        }
        synchronized (this.writeLock) {
            if (this.writing) {
                Logger.info(TAG, "Still saving battery file, skip.");
                return true;
            }
            this.writing = true;
        }
        // Stamped at the start, so putBattery waits 10 minutes from here even if this write fails.
        this.lastWrite = System.currentTimeMillis();
        Map<String, BatteryInfo> lockTimes = null;
        synchronized (this.cacheLock) {
            lockTimes = new HashMap(this.batteryMap);
        }
        if (lockTimes.size() == 0) {
            Logger.info(TAG, "No battery info to save, skip.");
        } else {
            Iterator<Map.Entry<String, BatteryInfo>> iterator = lockTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                // Removes entries more than 48 hours old from the copy to be written; e.g. a
                // reading from 49 hours ago is dropped.
                if (((BatteryInfo) ((Map.Entry) iterator.next()).getValue()).timestamp.longValue() + 172800000 < System.currentTimeMillis()) {
                    iterator.remove();
                }
            }
            // newMap starts from the pruned copy and takes every fresh entry from the live map,
            // including readings put since the copy; it then becomes the cache.
            Map newMap = new HashMap(lockTimes);
            Map<String, BatteryInfo> oldMap = null;
            synchronized (this.cacheLock) {
                oldMap = this.batteryMap;
                // Keep readings put after the snapshot was taken.
                for (Map.Entry<String, BatteryInfo> entry : oldMap.entrySet()) {
                    if (entry.getValue().timestamp.longValue() + 172800000 >= System.currentTimeMillis()) {
                        newMap.put(entry.getKey(), entry.getValue());
                    }
                }
                this.batteryMap = newMap;
            }
            if (oldMap != null) {
                oldMap.clear();
            }
            // lockTimes is only the pruned snapshot, so readings put during this save go to disk
            // with a later save.
            if (lockTimes.size() == 0) {
                Logger.info(TAG, "No battery info to save after removing invalid info, skip.");
            } else {
                // toBatteryJson returns null only for an empty map, ruled out here, or a JSON
                // error.
                String mergedString = toBatteryJson(lockTimes);
                if (mergedString == null) {
                    Logger.error(TAG, "Failed to generate JSON string.");
                    bSuccess = false;
                } else {
                    if (Logger.isDebugEnabled()) {
                        Logger.info(TAG, "Saving: " + mergedString);
                    }
                    if (Logger.isDebugEnabled()) {
                        Logger.info(TAG, new StringBuilder("saving lock battery file: ").append("CORE.LOCK.BATTERY.TOTAL").toString());
                    }
                    bSuccess = EncryptedFileStore.writeFile(context, "CORE.LOCK.BATTERY.TOTAL", mergedString);
                    if (!bSuccess) {
                        Logger.error(TAG, "Failed to save battery file.");
                    }
                }
            }
        }
        // Cleared on every path past the test-and-set so later saves can run.
        this.writing = false;
        return bSuccess;
    }

    /**
     * Writes the layout parseBatteryJson reads; HashMap iteration leaves the array order
     * unspecified.
     */
    private static String toBatteryJson(Map<String, BatteryInfo> source) {
        if (source.size() == 0) {
            return null;
        }
        try {
            JSONArray jsonarray = new JSONArray();
            for (Map.Entry<String, BatteryInfo> entry : source.entrySet()) {
                JSONObject jsonobj = new JSONObject();
                String broadcastCode = entry.getKey();
                BatteryInfo lti = entry.getValue();
                int battery = lti.battery;
                long timestamp = lti.timestamp;
                jsonobj.put("BroadcastCode", broadcastCode);
                jsonobj.put("Battery", battery);
                jsonobj.put("Timestamp", timestamp);
                jsonarray.put(jsonobj);
            }
            JSONObject newRoot = new JSONObject();
            newRoot.put("BatteryArray", jsonarray);
            return newRoot.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
