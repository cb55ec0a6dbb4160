/*
 * Converts between a JSON document with "locks" and "gateways" arrays and a list of lock objects.
 * Parsing builds a SyncedLockInfo, marked not synced, for each lock entry that has every required
 * key, and reads but discards gateway entries, so the parsed list holds locks only. toJson writes
 * locks and gateways back under the same keys, and UnreportedDeviceManager uses the pair to
 * persist its pending devices and reread them in init.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import com.sellaren.ulocksdk.util.ByteUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceList {
    private static final String TAG;

    static {
        TAG = "bu";
    }

    List<LockBase> devices;

    private DeviceList(String json) {
        this.devices = new ArrayList();

        // Any JSONException here ends the whole parse: locks already added stay, later entries are
        // lost, and a missing "locks" key yields an empty list.
        try {
            JSONObject obj = (JSONObject) new JSONTokener(json).nextValue();
            JSONArray ownerLocks = obj.getJSONArray("locks");

            for (int i = 0; i < ownerLocks.length(); ++i) {
                JSONObject lock = ownerLocks.getJSONObject(i);
                // parseDevice returns null for an entry missing a required key, and only that
                // entry is skipped.
                SyncedLockInfo lockInfo = parseDevice(lock);
                if (lockInfo != null) {
                    this.devices.add(lockInfo);
                }
            }

            JSONArray gateways = obj.getJSONArray("gateways");

            for (int i = 0; i < gateways.length(); ++i) {
                JSONObject gateway = gateways.getJSONObject(i);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error happens locally when parsing JSON: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static DeviceList parse(String json) {
        return new DeviceList(json);
    }

    /**
     * Required keys are read first and any missing one ends the method with null; the optional
     * nickname and signal fields are then applied one by one, each skipped if absent.
     */
    private static SyncedLockInfo parseDevice(JSONObject json) {
        SyncedLockInfo lockInfo = null;

        try {
            byte[] broadcastId = ByteUtils.hexToBytes(json.getString("s_lock_broadcast_id"));
            // The name is kept as raw bytes; toJson writes these bytes back under the same key.
            byte[] data = json.getString("s_lock_name").getBytes();
            byte[] publicKey = ByteUtils.hexToBytes(json.getString("s_owner_ekey"));
            byte[] sessionKey = ByteUtils.hexToBytes(json.getString("s_guest_ekey"));
            String ownerId = json.getString("s_owner_id");
            List<byte[]> keys = new ArrayList();

            // Family keys are numbered from 1 up to the first missing one.
            int i = 0;
            while (true) {
                i++;
                try {
                    keys.add(ByteUtils.hexToBytes(json.getString("s_family_ekey_" + i)));
                } catch (JSONException e) {
                    break;
                }
            }

            // With s_family_ekey_1, _2 and _4 present, the loop above stops at 3 and only two keys
            // are copied here.
            byte[][] tempArray = new byte[keys.size()][];

            for (i = 0; i < keys.size(); ++i) {
                tempArray[i] = keys.get(i);
            }

            long startTime = json.getLong("l_setup_time");
            lockInfo = new SyncedLockInfo(data, broadcastId, publicKey, ownerId);
            lockInfo.setSynced(false);
            lockInfo.setKeys(tempArray);
            lockInfo.setSessionKey(sessionKey);
            lockInfo.setStartTime(startTime);
        } catch (JSONException e) {
            Logger.error(TAG, "Error happens locally when converting lock from JSON: " + e.getMessage());
            e.printStackTrace();
            return lockInfo;
        }

        try {
            String lockName = json.getString("s_lock_nickName");
            lockInfo.setLockName(lockName);
        } catch (JSONException ignored) {
        }

        try {
            json.getLong("l_caldate");
        } catch (JSONException ignored) {
        }

        try {
            // Both values must be present. Integer division truncates toward zero: -60 and -81 sum
            // to -141 and give -70.
            int rssi = (json.getInt("int_indoor_rssi") + json.getInt("int_outdoor_rssi")) / 2;
            // A non-negative average, such as from two zeros, is replaced by -70.
            if (rssi >= 0) {
                rssi = -70;
            }

            lockInfo.setStatus2(rssi);
        } catch (JSONException ignored) {
        }

        return lockInfo;
    }

    /**
     * Only SyncedLockInfo and Gateway entries are written; any other LockBase type is dropped.
     * Nickname and signal values are not written, so they are lost after a save and reload.
     */
    public static String toJson(List<LockBase> devices) {
        String json = null;
        List<SyncedLockInfo> lockList = new ArrayList();
        List<Gateway> gateways = new ArrayList();

        for (LockBase device : devices) {
            if (device instanceof SyncedLockInfo) {
                lockList.add((SyncedLockInfo) device);
            }

            if (device instanceof Gateway) {
                gateways.add((Gateway) device);
            }
        }

        try {
            JSONObject obj = new JSONObject();
            JSONArray ownerLocks = new JSONArray();
            if (lockList.size() > 0) {
                for (SyncedLockInfo ownerLock : lockList) {
                    JSONObject lock = new JSONObject();
                    lock.put("s_lock_broadcast_id", ByteUtils.bytesToHex(ownerLock.getBroadcastCode()));
                    lock.put("s_lock_name", ByteUtils.bytesToString(ownerLock.getData()));
                    lock.put("s_owner_ekey", ByteUtils.bytesToHex(ownerLock.getPublicKey()));
                    lock.put("s_guest_ekey", ByteUtils.bytesToHex(ownerLock.getSessionKey()));
                    lock.put("s_owner_id", ownerLock.getOwnerId());
                    lock.put("l_setup_time", ownerLock.getStartTime());
                    byte[][] familyKeys = ownerLock.getKeys();

                    // Family keys are numbered from 1 so parseDevice reads them back in the same
                    // order.
                    for (int i = 0; i < familyKeys.length; ++i) {
                        lock.put("s_family_ekey_" + (i + 1), ByteUtils.bytesToHex(familyKeys[i]));
                    }

                    ownerLocks.put(lock);
                }
            }

            obj.put("locks", ownerLocks);
            JSONArray gatewayArray = new JSONArray();
            if (gateways.size() > 0) {
                for (Gateway gateway : gateways) {
                    JSONObject gatewayJson = new JSONObject();
                    // A gateway is written with its name only.
                    gatewayJson.put("s_lock_name", ByteUtils.bytesToString(gateway.getData()));
                    gatewayArray.put(gatewayJson);
                }
            }

            obj.put("gateways", gatewayArray);
            json = obj.toString();
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return json;
        }
    }
}
