/*
 * Handles a successful activation exchange with a scanned device. It first removes the device from
 * the scan caches, then builds a local record from the activation response on a ThreadManager
 * worker and registers it with the server over HTTP. Task type 1 produces a SyncedLockInfo
 * carrying keys, a session key and a retry count; type 2 produces a Gateway. The
 * ActivationListener receives status 0 with the activated device, status 1 when no acknowledgement
 * came back, or status 3 with the server's code and display message.
 */
package unnamed;

import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.DeviceHandle;

public final class ActivationCallback implements LockTask.SuccessListener {
    final LockActivator lockActivator;
    final LockActivator.ActivationListener listener;
    /**
     * Handle whose name is the key for the manager's cache entries cleared in onSuccess.
     */
    private DeviceHandle deviceRef;
    /**
     * Scanned device whose type picks the lock or gateway path, and whose data and status bytes
     * seed the new record.
     */
    final ScannedDevice task;
    /**
     * Owner credentials; both are sent with the lock or gateway registration request.
     */
    final String ownerId;
    final String ownerKey;

    public ActivationCallback(LockActivator lockActivator, DeviceHandle deviceRef, ScannedDevice task, String ownerId, String ownerKey, LockActivator.ActivationListener listener) {
        super();
        this.lockActivator = lockActivator;
        this.deviceRef = deviceRef;
        this.task = task;
        this.ownerId = ownerId;
        this.ownerKey = ownerKey;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int code, Object result, String message) {
        LockManager manager = LockManager.getInstance();
        DeviceHandle handle = this.deviceRef;
        ScannedDevice device;
        // cacheLock guards cachedDevices. The lookup and the later removals sit in separate
        // synchronized blocks, so another thread can change the map between them.
        synchronized (manager.cacheLock) {
            device = (ScannedDevice) manager.cachedDevices.get(handle.getName());
        }
        // Cleanup runs only while the device is still cached. The registry entry is keyed by the
        // cached device's name, and the manager's two maps are keyed by the handle's name.
        if(device != null) {
            DeviceRegistry registry = DeviceRegistry.getInstance();
            if(device != null) {
                synchronized (registry.scannedDevices) {
                    registry.scannedDevices.remove(device.getName());
                }
            }
            synchronized (manager.cacheLock) {
                manager.cachedDevices.remove(handle.getName());
                manager.lockInfoByKey.remove(handle.getName());
            }
        }

        // Registration makes a blocking HTTP call, so it runs on a worker and onSuccess returns at
        // once. The listener is therefore called from that worker thread.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                if(ActivationCallback.this.task.getType() == 1) {
                    // The result is assumed to be an ActivateResponse; any other object throws
                    // ClassCastException inside the runnable, and the listener is never called.
                    ActivateResponse response = (ActivateResponse) result;
                    String packageName = ActivationCallback.this.lockActivator.lockDevice.getPackageName();
                    SyncedLockInfo lockInfo = new SyncedLockInfo(ActivationCallback.this.task.getData(), response.nonce, response.iv, packageName);
                    lockInfo.setKeys(response.dataBlocks);
                    lockInfo.setSessionKey(response.tag);
                    lockInfo.setStatusBytes(ActivationCallback.this.task.getStatusBytes());
                    lockInfo.setStartTime(System.currentTimeMillis());
                    // the second info byte, as two hex digits, selects the lock profile
                    byte[] infoBytes = lockInfo.getBroadcastCode();
                    String profileKey;
                    // With fewer than two broadcast bytes, profileKey stays null and is passed to
                    // getProfile unchanged.
                    if(infoBytes.length < 2) {
                        profileKey = null;
                    }
                    else {
                        // Worked example: byte 0x0A gives model 10, which is padded to "0a"; byte
                        // 0xC3 gives 195, which becomes "c3". The mask keeps bytes above 0x7F from
                        // turning negative.
                        int model = infoBytes[1] & 255;
                        profileKey = model < 16 ? "0" + Integer.toHexString(model) : Integer.toHexString(model);
                    }

                    LockProfile profile = LockProfileManager.getInstance().getProfile(profileKey);
                    if(profile != null) {
                        lockInfo.setRetryCount(profile.retryCount);
                    }
                    else {
                        // When no profile matches the key, the retry count falls back to 2.
                        lockInfo.setRetryCount(2);
                    }

                    // oddType is true only when the unsigned second broadcast byte is odd. For
                    // example, 0x0B (11) gives true and 0x0A (10) gives false; arrays shorter than
                    // two bytes give false.
                    boolean oddType = true;
                    byte[] updatedInfo = lockInfo.getBroadcastCode();
                    if(updatedInfo.length < 2) {
                        oddType = false;
                    }
                    else if((updatedInfo[1] & 255) % 2 != 1) {
                        oddType = false;
                    }

                    lockInfo.isOddType = oddType;
                    LockRegisterRequest request = new LockRegisterRequest(ActivationCallback.this.ownerId, ActivationCallback.this.ownerKey, lockInfo.getBroadcastCode(), lockInfo.getData(), lockInfo.getPublicKey(), lockInfo.getKeys(), lockInfo.getSessionKey());
                    // execute() returns null when no response was obtained, and that case is
                    // reported as status 1.
                    AckMessageResponse ack = (AckMessageResponse)new HttpClient(request).execute();
                    if(ack == null) {
                        ActivationCallback.this.listener.onResult(1, 0, "Network is not ready.", null);
                    }
                    else if(ack.getCode() == HttpResponseCodes.responseOk) {
                        // Local files for this lock are cleared before success is reported.
                        // handleDeletedLock swallows its own exceptions, so the listener is still
                        // called.
                        ActivationCallback.this.lockActivator.handleDeletedLock(lockInfo);
                        ActivatedDevice activated = LockManager.toLockInfo(lockInfo);
                        ActivationCallback.this.listener.onResult(0, 0, "Lock " + lockInfo.getName() + " is activated!", activated);
                    }
                    else {
                        ActivationCallback.this.listener.onResult(3, ack.getCode(), ack.getDisplayMessage(ActivationCallback.this.lockActivator.context), null);
                    }
                }
                else if(ActivationCallback.this.task.getType() == 2) {
                    ActivateResponse response = (ActivateResponse) result;
                    String packageName = ActivationCallback.this.lockActivator.lockDevice.getPackageName();
                    // The gateway record gets no keys or retry count, only status bytes and a
                    // start time. Its gateway key travels in the registration request.
                    Gateway gateway = new Gateway(ActivationCallback.this.task.getData(), response.nonce, response.iv, packageName);
                    gateway.setStatusBytes(ActivationCallback.this.task.getStatusBytes());
                    gateway.setStartTime(System.currentTimeMillis());
                    GatewayRegisterRequest request = new GatewayRegisterRequest(ActivationCallback.this.ownerId, ActivationCallback.this.ownerKey, gateway.getBroadcastCode(), gateway.getData(), gateway.getGatewayKey());
                    AckMessageResponse ack = (AckMessageResponse)new HttpClient(request).execute();
                    if(ack == null) {
                        ActivationCallback.this.listener.onResult(1, 0, "Network is not ready.", null);
                    }
                    else if(ack.getCode() == HttpResponseCodes.responseOk) {
                        ActivationCallback.this.lockActivator.handleDeletedLock(gateway);
                        ActivatedDevice activated = LockManager.toLockInfo(gateway);
                        ActivationCallback.this.listener.onResult(0, 0, "Gateway " + gateway.getName() + " is activated!", activated);
                    }
                    else {
                        ActivationCallback.this.listener.onResult(3, ack.getCode(), ack.getDisplayMessage(ActivationCallback.this.lockActivator.context), null);
                    }
                }
            }
        });
    }
}
