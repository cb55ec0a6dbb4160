/*
 * Keeps a process-wide map from a device key to its latest signal record (time, owner, RSSI),
 * guarded by the public lock object. The two put methods write under that lock. Once the map
 * passes 256 entries they call clearExpiredRecords, which drops records older than DeviceConfig's
 * timeout. fillCachedRssi reads the map back to refresh a list of devices. The device-based put
 * also updates the device itself and may wait on SessionManager's lock.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RssiCache {
    private static final String TAG = "z";
    private static RssiCache instance = new RssiCache();

    public Map<String, RssiRecord> records = new HashMap<>();
    public Object lock = new Object();

    public static RssiCache getInstance() {
        return instance;
    }

    private RssiCache() {
    }

    public final void putRecordFromBytes(int type, byte[] data, String ownerId, int rssi, long timestamp) {
        if (data == null || data.length == 0)
            return;

        // The key is the raw data bytes decoded with the platform charset.
        String key = new String(data);
        RssiRecord record = new RssiRecord(timestamp, ownerId, rssi, type);
        int size = 0;

        synchronized (lock) {
            records.put(key, record);
            // The size is read inside the lock, so pruning can be decided after the lock is
            // released.
            size = records.size();
        }

        if (size > 256) {
            clearExpiredRecords();
        }
    }

    public final void putRecordForDevice(BaseDevice device, String ownerId, int rssi, long timestamp) {
        if (device == null)
            return;

        if (device.getData() == null || device.getData().length == 0)
            return;

        String key = device.getIdString();
        RssiRecord record = new RssiRecord(timestamp, ownerId, rssi, device.getType());
        int size = 0;

        synchronized (lock) {
            records.put(key, record);
            size = records.size();
        }

        // Validity is checked before update, so the session wait below reacts to the device's
        // state before this reading.
        boolean isValid = device.isValid(DeviceConfig.getTimeout());

        device.update(ownerId, rssi, timestamp);

        if (!isValid && device.type == 2) {
            synchronized (SessionManager.getInstance().lock) {
                // Only waits for the session lock; nothing is done while holding it.
            }
        }

        if (size > 256) {
            clearExpiredRecords();
        }
    }

    public void clearExpiredRecords() {
        synchronized (lock) {
            // The put methods call this only above 256 entries, so pruning runs only for maps of
            // 257 or more; a smaller map returns at once.
            if (records.size() < 256) {
                return;
            }

            Log.i(TAG, "Clearing invalid RSSI records.");

            int since = 0;
            // Records stamped before now minus the timeout are removed. For example, with a 10000
            // ms timeout at 50000 ms, anything stamped before 40000 goes.
            long timestamp = System.currentTimeMillis() - DeviceConfig.getTimeout();

            Iterator<Map.Entry<String, RssiRecord>> it = records.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, RssiRecord> item = it.next();
                if (item == null) {
                    Log.e(TAG, "Entry should not be empty.");
                    continue;
                }

                RssiRecord record = item.getValue();
                if (record == null) {
                    Log.e(TAG, "Entity should not be empty.");
                    continue;
                }

                if (record.timestamp < timestamp) {
                    it.remove();
                    records.remove(item.getKey());
                    since++;
                }
            }

            // Fewer than 32 removals means most of the crowded map is still fresh, and that is
            // logged as a warning.
            if (since < 32) {
                Log.w(TAG, "Too many devices are nearby!!");
            }
        }
    }

    public final class RssiRecord {
        public Long timestamp;
        public String ownerId;
        public Integer rssi;

        public RssiRecord(long timestamp, String ownerId, int rssi, int type) {
            this.timestamp = timestamp;
            this.ownerId = ownerId;
            this.rssi = rssi;
        }
    }

    public final void fillCachedRssi(List<LockBase> devices) {
        if (devices.size() == 0)
            return;

        // The lock is held for the whole loop, so puts wait until every device in the list has
        // been handled.
        synchronized (lock) {
            for (BaseDevice device : devices) {
                if (device == null || device.getData() == null || device.getData().length == 0)
                    continue;

                RssiCache.RssiRecord record = records.get(device.getIdString());
                // Records with no time, a null or empty owner, or a null or zero RSSI are skipped,
                // so they never overwrite device values.
                if (record == null || record.timestamp == null || record.ownerId == null ||
                        "".equals(record.ownerId) || record.rssi == null || record.rssi == 0) {
                    continue;
                }

                device.update(record.ownerId, record.rssi, record.timestamp);
            }
        }
    }
}
