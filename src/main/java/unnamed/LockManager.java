/*
 * Keeps two caches behind the public device API. createLockFromCode parses a lock code into a
 * LockBase, wraps it in an ActivatedLock or ActivatedKey and stores both under the identifier;
 * getLockResult and getDeviceFor read them back under mapLock. getLockInfos rebuilds the handle
 * and scanned-device caches under cacheLock from DeviceRegistry's unexpired scans, and
 * getDeviceFor resolves a DeviceHandle through them. getUniqueId derives a hex MD5 device id from
 * hardware identifiers and persists it through DeviceIdFile.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.device.DeviceHandle;
import com.sellaren.ulocksdk.util.ByteUtils;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LockManager {

    private static final String logTag = "bc";


    /**
     * Lock Result
     */
    private final Object mapLock = new Object();
    /**
     * Holds activation objects keyed by the identifier passed to createLockFromCode; lockDevices
     * holds the matching LockBase under the same key.
     */
    private final Map<String, Object> lockResults = new HashMap<>();

    private final Map<String, Object> lockDevices = new HashMap<>();

    /**
     * Devices
     */
    public final Object cacheLock = new Object();
    /**
     * Both maps are cleared and refilled together by getLockInfos, keyed by the scanned device's
     * id string.
     */
    public final Map<String, Object> lockInfoByKey = new HashMap<>();
    public final Map<String, Object> cachedDevices = new HashMap<>();


    // region singleton

    private static LockManager instance;

    private LockManager() {
        // singleton
    }

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }

        return instance;
    }

    // endregion singleton


    public static DeviceHandle getDefaultInfo() {
        return null;
    }

    //region callback

    public final Object getLockResult(Object lockInfoObject) {
        // Only a BaseDevice is looked up, by its id string, and a result exists when that string
        // equals an identifier accepted by createLockFromCode.
        if (!(lockInfoObject instanceof BaseDevice)) {
            return null;
        }

        BaseDevice lockInfo = (BaseDevice) lockInfoObject;

        synchronized (mapLock) {
            return lockResults.get(lockInfo.getIdString());
        }
    }



    public final Object getDeviceFor(Object device) {
        // An ActivatedDevice maps to the LockBase stored at activation, and a DeviceHandle maps to
        // the ScannedDevice cached by the last getLockInfos call; anything else yields null.
        if (device instanceof ActivatedDevice) {
            synchronized (mapLock) {
                return lockDevices.get(((ActivatedDevice) device).getDeviceName());
            }
        } else if (device instanceof DeviceHandle) {
            synchronized (cacheLock) {
                return cachedDevices.get(((DeviceHandle) device).getName());
            }
        }

        return null;
    }




    public final List<DeviceHandle> getLockInfos() {
        List<DeviceHandle> result = new ArrayList<>();

        // Fetched before taking cacheLock, by which point expired scanned devices have already
        // been dropped.
        List<ScannedDevice> devices = DeviceRegistry.getInstance().getScannedDevices();

        synchronized (cacheLock) {
            // Clear old device caches
            lockInfoByKey.clear();
            cachedDevices.clear();

            for (ScannedDevice device : devices) {
                cachedDevices.put(device.getIdString(), device);

                try {

                    DeviceHandle lockInfo = new DeviceHandle(device.getIdString());

                    lockInfoByKey.put(device.getIdString(), lockInfo);
                    result.add(lockInfo);
                } catch (Exception e) {
                    // A device whose handle cannot be built is removed again, which keeps
                    // cachedDevices and lockInfoByKey in step.
                    cachedDevices.remove(device.getIdString());
                }
            }
        }

        return result;
    }


    //endregion callback


    //region lock code


    public final ActivatedDevice createLockFromCode(String identifier, String code) {
        LockConfig lockConfig;
        try {
            lockConfig = new LockConfig(code);
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder("Wrong lock code with exception: ").append(e.getMessage());
            return null;
        }

        // The code must name the same lock as the identifier and must carry a broadcast code and a
        // key; otherwise null is returned.
        if (!identifier.equals(lockConfig.lockName)) {
            return null;
        }

        if (lockConfig.broadcastId == null) {
            return null;
        }

        if (lockConfig.key == null) {
            return null;
        }

        LockBase lockInfo = null;
        // Types 1, 2 and 4 need only the fields checked above; type 3 also needs start and end
        // times; any other type gives null.
        switch (lockConfig.lockType) {
            case 1:
                lockInfo = new SyncedLockInfo(lockConfig.lockName.getBytes(), lockConfig.broadcastId, lockConfig.key, lockConfig.ownerId);
                break;
            case 2:
                lockInfo = new LockInfoWithKey(lockConfig.lockName.getBytes(), lockConfig.broadcastId, lockConfig.ownerId, 1, 2, "SDK", lockConfig.key);
                break;
            case 3:
                if (lockConfig.startTime == null) {
                    return null;
                }

                if (lockConfig.endTime == null) {
                    return null;
                }

                lockInfo = new TimedLockInfo(lockConfig.lockName.getBytes(), lockConfig.broadcastId, lockConfig.ownerId, 2, "SDK", lockConfig.key, lockConfig.random, lockConfig.startTime, lockConfig.endTime);
                break;
            case 4:
                lockInfo = new Gateway(lockConfig.lockName.getBytes(), lockConfig.broadcastId, lockConfig.key, lockConfig.ownerId);
                break;
            default:
                break;
        }

        if (lockInfo == null) {
            return null;
        }

        ActivatedDevice result;
        // AbstractLockInfo instances yield an ActivatedLock and everything else yields an
        // ActivatedKey. Either way, a later code for the same identifier replaces both map
        // entries.
        if (lockInfo instanceof AbstractLockInfo) {
            result = new ActivatedLock();
            synchronized (mapLock) {
                lockResults.put(identifier, result);
                lockDevices.put(identifier, lockInfo);
            }
        } else {
            result = new ActivatedKey();
            synchronized (mapLock) {
                lockResults.put(identifier, result);
                lockDevices.put(identifier, lockInfo);

            }
        }

        return result;
    }



    /**
     * Only gateways and SyncedLockInfo are converted; the result pairs the device's id string with
     * the code from LockConfig.encryptLockInfo.
     */
    public static ActivatedDevice toLockInfo(LockBase lock) {
        if (!(lock instanceof Gateway || lock instanceof SyncedLockInfo)) {
            return null;
        }

        String code = LockConfig.encryptLockInfo(lock);

        return ActivatedDevice.create(lock.getIdString(), code);
    }



    //endregion lock code



    /**
     * Get unique id from device
     */
    public final synchronized String getUniqueId(Context context) {
        String md5;

        md5 = DeviceIdFile.loadDeviceId(context);

        // A stored id is returned first, so the value stays fixed once saved even if hardware
        // identifiers change later.
        if (md5 != null && !"".equals(md5)) {
            return md5;
        }

        StringBuilder id = new StringBuilder();

        id.append(getImei(context));
        id.append("-");
        id.append(getMacAddress());
        id.append("-");
        String bluetoothMac = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger.error(logTag, "Cannot find BluetoothAdapter.");
        } else if (!adapter.isEnabled()) {
            Logger.error(logTag, "BluetoothAdapter disabled.");
        } else {

            bluetoothMac = adapter.getAddress().replace(":", "");
        }

        id.append(bluetoothMac);
        id.append("-");

        // Each missing part is appended as "null". When all three are missing, a dash-free random
        // UUID is added so the hash differs between installs. With no IMEI, MAC "AABBCCDDEEFF" and
        // Bluetooth off, the hashed text is "null-AABBCCDDEEFF-null-".
        if ("null-null-null-".equals(id.toString())) {
            id.append(UUID.randomUUID().toString().replace("-", ""));
        }

        md5 = md5(id.toString());

        DeviceIdFile.saveDeviceId(context, md5);

        return md5;
    }

    /**
     * Any exception, such as a failed service lookup, yields null.
     */
    private static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //获取设备的mac地址
    private static String getMacAddress() {
        // Tries eth1 before wlan0. Each address byte becomes two uppercase hex digits, so 0x0A
        // gives "0A". Any exception yields null.
        try {
            NetworkInterface iF = NetworkInterface.getByName("eth1");
            if (iF == null) {
                iF = NetworkInterface.getByName("wlan0");
            }
            if (iF == null) {
                return null;
            }
            byte[] addr = iF.getHardwareAddress();

            StringBuilder buf = new StringBuilder();
            for (byte b : addr) {
                buf.append(String.format("%02X", b));
            }
            return buf.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Hashes the default-charset bytes of the text. On failure the literal "MD5 Error" is
     * returned, which getUniqueId would then save as the id.
     */
    private static String md5(String data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] result = md5.digest(data.getBytes());
            return ByteUtils.toHexString(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "MD5 Error";
    }
}
