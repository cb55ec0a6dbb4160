/*
 * Keeps one shared index of the locks, to-be-accepted locks and gateways received from the server.
 * Each kind has a list and a map keyed by hex broadcast code, and one name map spans all three.
 * setDevices rebuilds everything, merges devices held by UnreportedDeviceManager, fills cached
 * RSSI, loads lock configurations and rebuilds the task list. Lookups match an advertisement's
 * address against the broadcast code and its local name against the stored name. A separate
 * scanned-device cache expires old entries and notifies a listener of first sightings.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceRegistry {

    private static final String logTag = "be";

    /**
     * Static callback; it is used while holding listenerLock.
     */
    public static DeviceListener listener;
    public static Object listenerLock = new Object();
    /**
     * Guarded by handlerLock; isValidLock tells it about a lock whose broadcast code no longer
     * matches.
     */
    private static ResultListener abnormalHandler;
    private static Object handlerLock = new Object();

    /**
     * Registry lists and maps are read and written under the instance monitor through the
     * synchronized methods.
     */
    private LinkedList<AbstractLockInfo> locks = new LinkedList<AbstractLockInfo>();

    private LinkedList<AbstractLockInfo> secondaryLocks = new LinkedList<AbstractLockInfo>();

    /**
     * Reused as the result of getScannedDevices: each call clears and refills it, so a caller
     * holding an earlier result sees its contents change.
     */
    private LinkedList<ScannedDevice> pendingDevices = new LinkedList<ScannedDevice>();

    // 广播ID => Lock
    private HashMap<String, AbstractLockInfo> locksByBroadcastId = new HashMap<String, AbstractLockInfo>();
    private HashMap<String, AbstractLockInfo> secondaryLocksByBroadcastId = new HashMap<String, AbstractLockInfo>();
    /**
     * Keyed by the scanned device's id string; this class locks it on its own monitor rather than
     * on the registry instance.
     */
    public HashMap<String, ScannedDevice> scannedDevices = new HashMap<String, ScannedDevice>();
    // DeviceName => ScanDevice

    // 网关处理
    // list<Gateway>
    public LinkedList<Gateway> gateways = new LinkedList<Gateway>();
    // 广播ID => Gateway
    private HashMap<String, Gateway> gatewaysByBroadcastId = new HashMap<String, Gateway>();

    // 设备名称 => Lock (Lock) or Gateway
    private HashMap<String, LockBase> devicesByName = new HashMap<String, LockBase>();


    // region singleton

    private static DeviceRegistry instance = new DeviceRegistry();

    private DeviceRegistry() {
        // singleton
    }

    public static DeviceRegistry getInstance() {
        return instance;
    }
    // endregion singleton

    public final synchronized void setDevices(Context context, List<AbstractLockInfo> newLocks, List<AbstractLockInfo> newToBeAcceptedLocks, List<Gateway> newGateways, boolean shouldReInit) {

        // All three input lists must be non-null because their sizes are read; null elements are
        // skipped. Two devices with the same broadcast code both stay in the list, while the map
        // keeps the later one.
        Logger.info(logTag, "Setting devices, all caches will be cleared firstly...");

        /*
         * 重新设置对象缓存
         * -- 对象缓存 & 対象查找MAP
         */
        devicesByName.clear();

        /*
         * Lock
         */
        locks.clear();
        locksByBroadcastId.clear();
        if (newLocks.size() > 0) {
            for (AbstractLockInfo lock : newLocks) {
                if (lock == null) {
                    continue;
                }
                locks.add(lock);
                // 広播ID
                String broadcastID = ByteUtils.toHexString(lock.getBroadcastCode());

                // Maps are keyed by the hex text of the broadcast code, the same form the
                // advertisement lookups compute from the device address.
                locksByBroadcastId.put(broadcastID, lock);
                // デバイス名
                String deviceName = lock.getIdString();
                // The name map is shared across kinds, so a name used twice keeps the last device
                // put. Locks go in first, then to-be-accepted locks, then gateways, then merged
                // unreported devices.
                devicesByName.put(deviceName, lock);
            }


        }

        /*
         * To-be-accepted Lock
         */
        secondaryLocks.clear();
        secondaryLocksByBroadcastId.clear();
        if (newToBeAcceptedLocks.size() > 0) {
            for (AbstractLockInfo lock : newToBeAcceptedLocks) {
                if (lock == null) {
                    continue;
                }
                secondaryLocks.add(lock);
                // 広播ID
                String broadcastID = ByteUtils.toHexString(lock.getBroadcastCode());
                secondaryLocksByBroadcastId.put(broadcastID, lock);
                // デバイス名
                String deviceName = new String(lock.getData());
                // Names of to-be-accepted locks and gateways come from decoding getData with the
                // default charset.
                devicesByName.put(deviceName, lock);
            }


        }

        /*
         * Gateway
         */
        gateways.clear();
        gatewaysByBroadcastId.clear();
        if (newGateways.size() > 0) {
            for (Gateway gateway : newGateways) {
                if (gateway == null) {
                    continue;
                }
                gateways.add(gateway);
                // 広播ID
                String broadcastID = ByteUtils.toHexString(gateway.getBroadcastCode());
                gatewaysByBroadcastId.put(broadcastID, gateway);
                // デバイス名
                String deviceName = new String(gateway.getData());
                devicesByName.put(deviceName, gateway);
            }
        }


        Logger.info(logTag, "Adding unreported locks...");

        // The unreported-device manager is initialized and merged in before being marked ready, so
        // setReady only follows a completed merge.
        UnreportedDeviceManager.getInstance().init(context);
        List<LockBase> unreportedDevices = UnreportedDeviceManager.getInstance().getDevices();
        if (unreportedDevices.size() > 0) {

            for (LockBase unreportedDevice : unreportedDevices) {
                addUnreportedDevice(unreportedDevice, false);
            }
        }

        UnreportedDeviceManager.getInstance().setReady(true);

        Logger.info(logTag, "Initialize device signals...");

        // RSSI is filled after the merge, so devices substituted from unreported ones are
        // included.
        List<LockBase> allLockBases = new ArrayList<>();
        allLockBases.addAll(locks);
        allLockBases.addAll(secondaryLocks);
        allLockBases.addAll(gateways);

        RssiCache.getInstance().fillCachedRssi(allLockBases);


        Logger.info(logTag, "Calling ULockConfigurationManager to load configurations...");
        LockConfigManager.getInstance().loadConfigs(context);

        Logger.info(logTag, "Calling DeviceTaskManager to construct LockTaskList...");
        // Building the task list last lets it see the final device set and the configurations just
        // loaded.
        TaskScheduler.getInstance().buildTaskList();
        System.currentTimeMillis();
    }

    /**
     * Accepts only Gateway and SyncedLockInfo. An existing device with the same name wins when its
     * start time is equal or later: an existing start time of 200 against 100 keeps the existing
     * device, while 100 against 200 replaces it. A replaced device of any other class stays in its
     * list; only the name map is repointed.
     */
    private synchronized void addUnreportedDevice(LockBase object, boolean shouldTerminate) {
        if (!(object instanceof Gateway || object instanceof SyncedLockInfo)) {
            Logger.error(logTag, "Not support to add unreported device: " + object.getClass().getSimpleName());
            return;
        }

        Logger.info(logTag, "Adding unreported device, this should only be called by UnreportedDeviceManager...");

        // 设备名称
        String deviceName = new String(object.getData());
        // 広播ID
        String broadcastID = ByteUtils.toHexString(object.getBroadcastCode());

        LockBase lockBase = devicesByName.get(deviceName);
        if (lockBase != null) {
            if (lockBase.getStartTime() >= object.getStartTime()) {
                Logger.info(logTag, "The device from server is newer than the unreported device, do nothing: " + deviceName);
                return;
            }

            String oldBroadcastID = ByteUtils.toHexString(lockBase.getBroadcastCode());
            Logger.info(logTag, "The old device is replaced by an unreported device: " + deviceName);
            if (lockBase instanceof SyncedLockInfo) {
                locks.remove(lockBase);
                locksByBroadcastId.remove(oldBroadcastID);
            } else if (lockBase instanceof Gateway) {
                gateways.remove(lockBase);
                gatewaysByBroadcastId.remove(oldBroadcastID);
            }
        }

        // Adding
        if (object instanceof SyncedLockInfo) {
            Logger.info(logTag, "The unreported device is a new lock: " + deviceName);
            locks.add((SyncedLockInfo) object);
            locksByBroadcastId.put(broadcastID, (SyncedLockInfo) object);
        } else if (object instanceof Gateway) {
            Logger.info(logTag, "The unreported device is a new gateway: " + deviceName);
            gateways.add((Gateway) object);
            gatewaysByBroadcastId.put(broadcastID, (Gateway) object);
        }

        devicesByName.put(deviceName, object);
    }

    /**
     * Removes entries by the given object's own name and broadcast code, then rebuilds the task
     * list from what remains.
     */
    public final synchronized void removeUnreportedDevice(LockBase object) {
        Logger.info(logTag, "Removing unreported device, this should only be called by UnreportedDeviceManager...");

        // 设备名称
        String deviceName = new String(object.getData());
        // 広播ID
        String broadcastID = ByteUtils.toHexString(object.getBroadcastCode());

        if (object instanceof SyncedLockInfo) {
            locks.remove((SyncedLockInfo) object);
            locksByBroadcastId.remove(broadcastID);
        } else if (object instanceof Gateway) {
            gateways.remove((Gateway) object);
            gatewaysByBroadcastId.remove(broadcastID);
        }

        devicesByName.remove(deviceName);

        Logger.info(logTag, "Calling DeviceTaskManager to construct LockTaskList...");
        TaskScheduler.getInstance().buildTaskList();
    }


    // Returns false if the device is unknown, marked as wrong, or its broadcast id has changed.
    public final synchronized boolean isValidLock(Context context, BleAdvertisement scanInfo) {
        if (scanInfo == null) {
            return false;
        }

        // With no devices loaded, every advertisement is accepted.
        if (devicesByName.size() == 0) {
            return true;
        }

        // device broadcast id
        String broadcastId = ByteUtils.toHexString(scanInfo.deviceAddress);
        // device name
        String deviceName = new String(scanInfo.localNameBytes);

        if (Logger.isLoggable()) Logger.debug(logTag, "GetValidLockByUartDeviceInfo, device broadcast code: " + broadcastId);

        if (Logger.isLoggable()) Logger.debug(logTag, "GetValidLockByUartDeviceInfo, device name: " + deviceName);

        // lock
        LockBase lock = devicesByName.get(deviceName);
        // The advertised name, decoded with the default charset, must match a name key exactly. An
        // unknown name or a device already marked wrong is rejected before any broadcast code
        // comparison.
        if (lock == null) {
            return false;
        }

        if (lock.wrongCode) {
            return false;
        }

        // compare broadcast id
        String originalBroadcastID = ByteUtils.toHexString(lock.getBroadcastCode());
        if (!broadcastId.equals(originalBroadcastID)) {
            if (Logger.isLoggable()) Logger.info(logTag, "BroadcastId is different, lock has been changed: " + deviceName);
            // The device is flagged through saveWrongCode before the handler is told. Exceptions
            // from the handler are swallowed, and the method still returns false.
            lock.saveWrongCode(context, true);
            try {
                synchronized (handlerLock) {
                    if (Logger.isLoggable()) Logger.info(logTag, "Calling abnormalLockFoundHandler: " + abnormalHandler);
                    if (abnormalHandler != null) {
                        abnormalHandler.onResult(lock);
                    }
                }

            } catch (Exception ignored) {

            }
            return false;
        }

        return true;
    }

    // lock:advertisement.deviceAddress <==> broadcastId <=> locksByBroadcastId
    // lock:advertisement.localNameBytes <==> deviceName <=> lock.getIdString()
    public final synchronized AbstractLockInfo getValidLockByUartDeviceInfo(BleAdvertisement scanInfo) {
        if (scanInfo == null) {
            return null;
        }

        // Looks up by broadcast code first, then requires the stored id string to equal the
        // advertised name; a match on only one of the two yields null.
        if (locksByBroadcastId.size() == 0) {
            return null;
        }

        // device broadcast id
        String broadcastId = ByteUtils.toHexString(scanInfo.deviceAddress);
        // device name
        String deviceName = new String(scanInfo.localNameBytes);

        if (Logger.isLoggable()) Logger.debug(logTag, "GetValidLockByUartDeviceInfo, device broadcast code: " + broadcastId);

        if (Logger.isLoggable()) Logger.debug(logTag, "GetValidLockByUartDeviceInfo, device name: " + deviceName);

        // lock
        AbstractLockInfo lock = locksByBroadcastId.get(broadcastId);
        if (lock == null) {
            return null;
        }

        // compare name
        if (!deviceName.equals(lock.getIdString())) {
            return null;
        }

        return lock;
    }

    // lock:advertisement.deviceAddress <==> broadcastId <=> secondaryLocksByBroadcastId
    // lock:advertisement.localNameBytes <==> deviceName <=> lock.getIdString()
    public final synchronized AbstractLockInfo getToBeAcceptedLockByUartDeviceInfo(BleAdvertisement scanInfo) {
        if (scanInfo == null) {
            return null;
        }

        // Uses the same two-step match as getValidLockByUartDeviceInfo, but only against the
        // to-be-accepted locks.
        if (secondaryLocksByBroadcastId.size() == 0) {
            return null;
        }

        // device broadcast id
        String broadcastId = ByteUtils.toHexString(scanInfo.deviceAddress);
        // device name
        String localName = new String(scanInfo.localNameBytes);

        if (Logger.isLoggable()) Logger.info(logTag, "GetToBeAcceptedLockByUartDeviceInfo, device broadcast code: " + broadcastId);

        if (Logger.isLoggable()) Logger.info(logTag, "GetToBeAcceptedLockByUartDeviceInfo, device name: " + localName);

        AbstractLockInfo lock = secondaryLocksByBroadcastId.get(broadcastId);
        if (lock == null) {
            return null;
        }

        // compare name
        if (!localName.equals(lock.getIdString())) {
            return null;
        }

        return lock;
    }

    // gateway:broadcastId <=> gatewaysByBroadcastId
    public final synchronized Gateway getGatewayByBroadcastId(byte[] broadcastId) {
        if (broadcastId == null) {
            return null;
        }

        if (gatewaysByBroadcastId.size() == 0) {
            return null;
        }

        // The raw bytes are compared as their hex text, the same form setDevices uses for map
        // keys.
        String broadcastIdText = ByteUtils.toHexString(broadcastId);

        if (Logger.isLoggable()) Logger.info(logTag, "getGatewayByBroadcastId, broadcast code: " + broadcastIdText);

        Gateway gateway = gatewaysByBroadcastId.get(broadcastIdText);
        if (gateway == null) {
            return null;
        }

        if (Logger.isLoggable()) Logger.info(logTag, "getGatewayByBroadcastId, gateway name: " + gateway.getIdString());

        return gateway;
    }

    //////////////////// device
    // 设备扫描处理
    //////////////////// device
    /*
     * 清理过期设备并返回其余设备
     */
    public final List<ScannedDevice> getScannedDevices() {
        LinkedList<ScannedDevice> devices = new LinkedList<ScannedDevice>();
        synchronized (this.scannedDevices) {
            // 不存在对象缓存则terminate
            if (this.scannedDevices.size() == 0) return devices;

            // Entries last seen before now minus the timeout are removed from the cache for good.
            // With now 100000 and timeout 32000 the cutoff is 68000, so a device seen at 67999 is
            // dropped and one seen at 68000 stays. Null entries are dropped as well.
            long startTime = System.currentTimeMillis() - DeviceConfig.getTimeout();
            Iterator<Map.Entry<String, ScannedDevice>> it = this.scannedDevices.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ScannedDevice> entry = it.next();
                ScannedDevice device = entry.getValue();
                // 対象存在性check
                if (device == null) {
                    it.remove();
                    continue;
                }

                // 過滤時間外はremove(=超过过滤时间的)
                if (device.getTime() < startTime) {
                    it.remove();
                    continue;
                }
                devices.add(device);
            }
        }

        // 返却更新後数据
        synchronized (this.pendingDevices) {
            // Copies into the shared pendingDevices under that list's own lock; the returned list
            // is that shared instance, not the local copy.
            this.pendingDevices.clear();
            this.pendingDevices.addAll(devices);
            return this.pendingDevices;
        }
    }

    /**
     * 添加扫描鍵值到对象缓存
     */
    public final void addScannedDevice(ScannedDevice device) {
        ScannedDevice oldDevice;

        synchronized (this.scannedDevices) {
            // Replaces any earlier entry with the same id string, so the stored time becomes the
            // new object's; put's return value shows whether the id was already present.
            oldDevice = this.scannedDevices.put(device.getIdString(), device);
        }

        // 仅回调新増设备
        if (oldDevice == null) {
            // Only a device absent from the cache is reported, which includes one that
            // getScannedDevices removed after it expired. The listener runs outside the cache
            // lock, and any exception it throws is ignored.
            try {
                synchronized (listenerLock) {
                    if (listener != null) {
                        listener.onDeviceAdded(device);
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Returns the live internal list, not a copy; setDevices and the unreported-device methods
     * change it in place.
     */
    public final synchronized List<AbstractLockInfo> getLocks() {
        return locks;
    }

    /**
     * Same live-list rule as getLocks, applied to the to-be-accepted locks.
     */
    public final synchronized List<AbstractLockInfo> getSecondaryLocks() {
        return secondaryLocks;
    }

    /**
     * Told of each device seen in a scan for the first time.
     */
    public interface DeviceListener {
        /**
         * Called once for each new cache entry, while listenerLock is held.
         */
        void onDeviceAdded(ScannedDevice device);
    }
}
