/*
 * Keeps the current user's devices that still need to be sent to the server, in an ordered list
 * plus a map keyed by device name, and persists them through UnreportedDeviceStore as JSON from
 * DeviceList. init, given a context, reloads from storage but leaves ready false; delete and
 * upload refuse to act until setReady(true) is called. upload handles only the head of the list
 * per call, so it is repeated while hasDevices is true. The instance methods all synchronize on
 * the single instance.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UnreportedDeviceManager {
    private static final String TAG;
    private static UnreportedDeviceManager instance;

    static {
        TAG = "bv";
        instance = new UnreportedDeviceManager();
    }

    private LinkedList<LockBase> devices = new LinkedList();
    /**
     * Keyed by new String(getData()) in the default charset; two devices with the same name share
     * one entry, the later one winning.
     */
    private HashMap<String, LockBase> devicesByName = new HashMap();
    private boolean ready = false;

    private UnreportedDeviceManager() {
    }

    public static UnreportedDeviceManager getInstance() {
        return instance;
    }

    public final synchronized void init(Context context) {
        if (context == null) {
            Logger.warn(TAG, "Context should not be null when initializing.");
            return;
        }

        Logger.info(TAG, "Initializing UnreportedDeviceManger, caches will be cleared firstly.");
        // Cleared before loading, so a missing or unreadable file leaves both collections empty
        // rather than stale.
        this.ready = false;
        this.devices.clear();
        this.devicesByName.clear();
        ConfigEntry file = UnreportedDeviceStore.loadUnreportedDevice(context, SessionManager.getInstance().userId);
        if (file == null) {
            Logger.info(TAG, "No local file info for initializing unreported devices.");
            return;
        }

        // DeviceList yields SyncedLockInfo entries only, so stored gateways are not restored here.
        List<LockBase> ownerLocks = DeviceList.parse(file.value).devices;
        if (ownerLocks != null && ownerLocks.size() != 0) {
            for (LockBase ownerLock : ownerLocks) {
                String lockName = new String(ownerLock.getData());
                if (Logger.isDebugEnabled()) {
                    Logger.info(TAG, "Reading an unreported lock: " + lockName);
                }

                this.devices.add(ownerLock);
                this.devicesByName.put(lockName, ownerLock);
            }

            Logger.info(TAG, "UnreportedDeviceManger is initialized.");
            return;
        }

        Logger.info(TAG, "No unreported device info in local file for initializing.");
    }

    public final synchronized boolean delete(Context context, LockBase device) {
        // A null context or device returns false with a warning; the type, readiness and reported
        // checks below also return false without changing anything.
        if (context != null && device != null) {
            if (!(device instanceof SyncedLockInfo) && !(device instanceof Gateway)) {
                Logger.warn(TAG, "Device required to be OwnerLock or Gateway.");
                return false;
            }

            if (!ready) {
                Logger.warn(TAG, "You should initialize the UnreportedDeviceManger firstly.");
                return false;
            }

            // Already synced locks and reported gateways are refused.
            if (device instanceof SyncedLockInfo && ((SyncedLockInfo) device).synced) {
                Logger.warn(TAG, "The lock has been reported.");
                return false;
            }

            if (device instanceof Gateway && ((Gateway) device).reported) {
                Logger.warn(TAG, "The gateway has been reported.");
                return false;
            }

            String lockName = new String(device.getData());
            Logger.info(TAG, "Deleting an unreported device: " + lockName);
            // Memory is updated first; if saving the shortened list fails, the device is restored
            // below.
            this.devices.remove(device);
            this.devicesByName.remove(lockName);
            Logger.info(TAG, "Start saving all unreported OwnerLocks when removing unreported lock.");
            String json = DeviceList.toJson(this.devices);
            boolean saved = UnreportedDeviceStore.saveUnreportedDevice(context, SessionManager.getInstance().userId, json);
            if (!saved) {
                Logger.warn(TAG, "Failed to save unreported OwnerLocks when removing unreported lock, recovering...");
                // Restored at the tail, so the list order can differ from before the delete.
                this.devices.add(device);
                this.devicesByName.put(lockName, device);
                return false;
            }

            Logger.info(TAG, "Removing the unreported OwnerLock from IntelligentLockManager.");
            // Reached only after a successful save.
            DeviceRegistry.getInstance().removeUnreportedDevice(device);
            return true;
        }

        Logger.warn(TAG, "Context or lock should not be null when deleting unreported device.");
        return false;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while the list changes.
     */
    public final synchronized List<LockBase> getDevices() {
        List<LockBase> unreportedDevices = new LinkedList();
        unreportedDevices.addAll(this.devices);
        return unreportedDevices;
    }

    public final synchronized boolean upload(Context context, LockBase device) {
        if (!ready) {
            Logger.debug(TAG, "UnreportedDeviceManager is not ready, skip.");
            return false;
        }

        if (this.devices.size() == 0) {
            Logger.debug(TAG, "No unreported devices, skip.");
            // An empty queue counts as success, unlike not being ready or not being logged in.
            return true;
        }

        if (!SessionManager.getInstance().isLoggedIn(context)) {
            Logger.warn(TAG, "User is not login, skip.");
            return false;
        }

        // Only the oldest device is handled per call.
        LockBase targetDevice = this.devices.get(0);
        Logger.info(TAG, "Trying to upload the unreported lock: " + targetDevice.getKey());
        // A lock is registered with the server; a gateway reaches the shared removal below without
        // any request, only marked reported.
        if (targetDevice instanceof SyncedLockInfo) {
            SyncedLockInfo ownerLock = (SyncedLockInfo) targetDevice;
            LockRegisterRequest req = new LockRegisterRequest(null, null, ownerLock.getBroadcastCode(), ownerLock.getData(), ownerLock.getPublicKey(), ownerLock.getKeys(), ownerLock.getSessionKey());
            AckMessageResponse response = (AckMessageResponse) new HttpClient(req).execute();
            // No response or an error code leaves the lock queued for the next call.
            if (response == null || response.isErrorCode()) {
                Logger.warn(TAG, "Failed to upload the unreported lock, try it next time: " + ownerLock.getKey());
                return false;
            }

            // Any other non-OK code drops the lock for good: it is removed from memory and the
            // registry, and the shortened list is saved.
            if (response.getCode() != HttpResponseCodes.responseOk) {
                Logger.warn(TAG, "Errors when uploading the unreported lock, remove it: " + response.getMessage());
                String lockName = new String(ownerLock.getData());
                this.devices.remove(0);
                this.devicesByName.remove(lockName);
                Logger.info(TAG, "Removing the unreported OwnerLock from IntelligentLockManager.");
                DeviceRegistry.getInstance().removeUnreportedDevice(targetDevice);
                Logger.info(TAG, "Start saving all unreported OwnerLocks.");
                String json = DeviceList.toJson(this.devices);
                // The save result is ignored here and below; memory already reflects the removal.
                UnreportedDeviceStore.saveUnreportedDevice(context, SessionManager.getInstance().userId, json);
                return false;
            }

            // Marking the lock synced makes delete refuse it afterwards.
            ownerLock.setSynced(true);
        } else if (targetDevice instanceof Gateway) {
            ((Gateway) targetDevice).setReported(true);
        }

        Logger.info(TAG, "Succeed to upload the unreported device: " + targetDevice.getKey());
        String lockName = new String(targetDevice.getData());
        // Removing by index 0 relies on the head still being the device taken above, which holding
        // the lock for the whole call ensures.
        this.devices.remove(0);
        this.devicesByName.remove(lockName);
        Logger.info(TAG, "Start saving all unreported devices.");
        String json = DeviceList.toJson(this.devices);
        UnreportedDeviceStore.saveUnreportedDevice(context, SessionManager.getInstance().userId, json);
        return true;
    }

    /**
     * Callers set true after init to enable delete and upload; false blocks them again.
     */
    public final synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public final synchronized boolean hasDevices() {
        return this.devices.size() > 0;
    }
}
