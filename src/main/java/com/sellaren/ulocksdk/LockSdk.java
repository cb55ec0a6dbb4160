/*
 * Exposes the SDK's public surface. Static calls bind the BLE service, set logging, version and
 * server choice, and then either run a fresh initialization in the background or restore an
 * instance from the saved instance file. Instance calls drive locks, gateways and scanned devices.
 * The Application that bindBleService stores in AppContextHolder is read by the setup and device
 * calls, so bindBleService has to run first. Most device calls follow one sequence: find the
 * device's internal record through LockManager, wrap the caller's callback in a listener, attach
 * success and failure listeners to a task, and hand the task to TaskScheduler or a helper, with
 * the reason for any refusal left in errorMessage.
 */
package com.sellaren.ulocksdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sellaren.ulocksdk.core.ble.BleService;
import com.sellaren.ulocksdk.core.uart.UartLockScanService;
import com.sellaren.ulocksdk.core.uart.UartLockTaskService;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.device.DeviceHandle;
import com.sellaren.ulocksdk.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.AbstractLockInfo;
import unnamed.AlternateServerApi;
import unnamed.ApConfigTask;
import unnamed.ApiInstanceStore;
import unnamed.ActivateDeviceListener;
import unnamed.ActivateTask;
import unnamed.ActivationCallback;
import unnamed.ActivationErrorCallback;
import unnamed.AppContextHolder;
import unnamed.ByteResultFailureCallback;
import unnamed.ByteResultSuccessCallback;
import unnamed.ByteResultTask;
import unnamed.DataTransferTask;
import unnamed.DeleteDeviceTask;
import unnamed.DeleteTaskErrorCallback;
import unnamed.DeleteTaskResultCallback;
import unnamed.DeviceRegistry;
import unnamed.Gateway;
import unnamed.GuestEkeyUnlockV2;
import unnamed.GuestEkeyUnlockV3;
import unnamed.HttpResponseCodes;
import unnamed.HwResultForwarder;
import unnamed.HwSuccessCallback;
import unnamed.InitState;
import unnamed.InitTask;
import unnamed.LocalFileStore;
import unnamed.LocalTimeSetupTask;
import unnamed.LockActivator;
import unnamed.LockBase;
import unnamed.LockManager;
import unnamed.LockMotoManualListener;
import unnamed.LockMotoTaskListener;
import unnamed.LockTask;
import unnamed.Logger;
import unnamed.ManualMotoLockHelper;
import unnamed.ManualMotoUnlockHelper;
import unnamed.ManualTaskHandler;
import unnamed.ManualTaskListener;
import unnamed.ManualTaskResponseListener;
import unnamed.ManualUnlockTask;
import unnamed.MotoLockFailureCallback;
import unnamed.MotoLockSuccessCallback;
import unnamed.MotoUnlockFailureCallback;
import unnamed.MotoUnlockSuccessCallback;
import unnamed.OfflineLockVerifyThread;
import unnamed.PairDeviceListener;
import unnamed.ProductionServerApi;
import unnamed.QueryStateListener;
import unnamed.ReadEntryListener;
import unnamed.ReadErrorCallback;
import unnamed.ReadEventCallback;
import unnamed.ReadLogsListener;
import unnamed.ReadResponseHandler;
import unnamed.ReadTypedEntryListener;
import unnamed.ReadUserRecordsListener;
import unnamed.RegisterDevicesListener;
import unnamed.ResetTask;
import unnamed.ResultNotifier;
import unnamed.RoomNameUpdateTask;
import unnamed.RunNamedTaskListener;
import unnamed.ScannedDevice;
import unnamed.Version;
import unnamed.ServerApiHolder;
import unnamed.ServiceCallbackAdapter;
import unnamed.Singleton;
import unnamed.SessionManager;
import unnamed.StatusFailureCallback;
import unnamed.StatusHandlerCallback;
import unnamed.StatusHandlerFailureCallback;
import unnamed.StatusHandlerTask;
import unnamed.StatusResultTask;
import unnamed.StatusSuccessCallback;
import unnamed.TaskScheduler;
import unnamed.ThreadManager;
import unnamed.TimestampSetupTask;
import unnamed.UnlockMotoManualListener;
import unnamed.UnlockMotoTaskListener;
import unnamed.UpdateRoomNameListener;
import unnamed.UserIdQueryHelper;
import unnamed.WatchdogThread;
import unnamed.WriteErrorCallback;
import unnamed.WriteEventCallback;
import unnamed.WriteResponseHandler;
import unnamed.WriteTaskListener;

/**
 * Entry point of the SDK. Instances come from loadInstance or from the result of initialize. Every instance method first
 * checks released, and on failure records a reason in errorMessage and returns false (null for
 * getDeviceList).
 */
public class LockSdk {
    /**
     * Shared log tag for the static and instance methods, also returned by getTag.
     */
    private static final String TAG = "s";

    /**
     * Written only by bindKeeper. activateDevice passes these values on as they are, while
     * updateRoomName refuses to run unless both are non-empty.
     */
    private String keeperId;
    private String keeperSecret;

    /**
     * Holds the reason for the most recent refusal. No method clears it, so it can still hold an
     * old reason after a later call succeeds; read it only right after a false or null return.
     */
    private String errorMessage;

    private String packageName;

    private boolean released = false;

    /**
     * Created and started by loadInstance. The setter only swaps the reference, so a thread that
     * was already running keeps running.
     */
    private WatchdogThread scanWorker;

    /**
     * Created and started by loadInstance right after scanWorker. Like scanWorker, replacing it
     * through the setter does not stop the earlier thread.
     */
    private OfflineLockVerifyThread taskWorker;

    public LockSdk() {
    }

    public static String getTag() {
        return TAG;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public WatchdogThread getScanWorker() {
        return scanWorker;
    }

    public void setScanWorker(WatchdogThread scanWorker) {
        this.scanWorker = scanWorker;
    }

    public OfflineLockVerifyThread getTaskWorker() {
        return taskWorker;
    }

    public void setTaskWorker(OfflineLockVerifyThread taskWorker) {
        this.taskWorker = taskWorker;
    }

    /**
     * Must run before initialize, loadInstance or any device call, because each of them reads the
     * Application stored here and refuses to run when it is null.
     */
    public static boolean bindBleService(Application application) {
        AppContextHolder holder = AppContextHolder.getInstance();
        if (application == null) {
            Logger.error(AppContextHolder.logTag, "No application info.");
            return false;
        }
        // The stored Application is process-wide state in AppContextHolder, shared by every
        // LockSdk instance.
        holder.application = application;
        Logger.info(AppContextHolder.logTag, "Starting BLE service...");
        Intent intent = new Intent(holder.application, BleService.class);
        // Returning true means only that the bind was requested. The live connection is delivered
        // later to holder.bleServiceConnection.
        holder.application.bindService(intent, holder.bleServiceConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    /**
     * Initialization.
     *
     * @param appId          Application id.
     * @param resultListener Application listener for result of initialization.
     * @return It is executing the initialization.
     */
    public static boolean initialize(String appId, ResultListener resultListener, boolean useTestServer) {
        // Depends on bindBleService having stored the Application. Otherwise the call fails before
        // any global setting changes.
        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            Logger.error(TAG, "No application info.");
            return false;
        }

        // The same global setup runs in loadInstance, so both entry points leave the logger,
        // version channel, HTTP code mode and server API in matching states.
        Singleton.init();
        Logger.setEnabled(true);
        Version.setChannel("ulocksdk");
        HttpResponseCodes.setUseOldVersionCodes(true);
        // The test flag picks both the reported version and the server API. true gives "3.50" with
        // AlternateServerApi, and false gives "4.00" with ProductionServerApi.
        if (useTestServer) {
            Version.setVersion("3.50");
            ServerApiHolder.getInstance().serverApi = new AlternateServerApi();
        } else {
            Version.setVersion("4.00");
            ServerApiHolder.getInstance().serverApi = new ProductionServerApi();
        }
        InitState state = new InitState();
        // The caller's listener goes to this store together with the app id and test flag; the
        // store is then handed to InitTask.
        LocalFileStore store = new LocalFileStore(resultListener, application, appId, useTestServer);
        String uniqueId = LockManager.getInstance().getUniqueId(application);
        // When no unique id is available the method returns false, but the global setup above has
        // already been applied.
        if (null == uniqueId) {
            return false;
        }
        // Initialization runs on a ThreadManager thread, so true means only that InitTask was
        // queued. No LockSdk is returned from this path.
        ThreadManager.getInstance().execute(new InitTask(state, application, appId, uniqueId, store));
        return true;
    }

    /**
     * Rebuilds an instance from the saved instance file, but only if every stored field matches
     * the current app, app id and test mode and the token has not expired. Each validation failure
     * is raised as SdkException, caught at the end of the method, logged, and turned into a null
     * return.
     */
    public static LockSdk loadInstance(String appId, boolean useTestServer) {
        try {
            Application application = AppContextHolder.getInstance().application;
            if (application == null) {
                throw new SdkException("No application info.");
            }

            if (null == appId || "".equals(appId)) {
                throw new SdkException("No application id info.");
            }

            // A missing or empty file also yields null, but only with a warning and without an
            // exception, so the caller cannot tell it apart from a failed check except through the
            // logs.
            String instanceFileInfo = ApiInstanceStore.loadApiInstance(application);
            if (null == instanceFileInfo || "".equals(instanceFileInfo)) {
                Logger.warn(TAG, "No instance file info.");
                return null;
            }
            // Exactly six lines are expected: package name, app id, token id, access token, expiry
            // time in milliseconds, and test-mode flag. String.split drops trailing empty strings,
            // so a file whose last field is empty yields five parts and fails this length check.
            String[] strs = instanceFileInfo.split("\n");
            if (null == strs || strs.length != 6) {
                throw new SdkException("Wrong file info.");
            }

            String packageName = strs[0];
            if (null == packageName || "".equals(packageName)) {
                throw new SdkException("No loaded application package info.");
            }

            if (!packageName.equals(application.getPackageName())) {
                throw new SdkException("Different application package info.");
            }

            String appIdStr = strs[1];
            if (null == appIdStr || "".equals(appIdStr)) {
                throw new SdkException("No loaded application id info.");
            }

            if (!appIdStr.equals(appId)) {
                throw new SdkException("Different application id info.");
            }

            String tokenId = strs[2];
            if (null == tokenId || "".equals(tokenId)) {
                throw new SdkException("No key info.");
            }

            String accessToken = strs[3];
            if (null == accessToken || "".equals(accessToken)) {
                throw new SdkException("No access token info.");
            }

            String expiresStr = strs[4];
            if (null == expiresStr || "".equals(expiresStr)) {
                throw new SdkException("No access token expires info.");
            }
            Long expiresTime = null;
            try {
                // A non-numeric value makes Long.parseLong throw. The exception is swallowed, so
                // expiresTime stays null and the check below rejects the file.
                expiresTime = Long.parseLong(expiresStr);
            } catch (Exception e) {
                //skip
            }
            if (null == expiresTime) {
                throw new SdkException("Wrong access token expires info.");
            }

            // The token counts as expired from the stored instant itself. For example, a stored
            // expiry of 1000 is rejected when the current time is 1000 or later.
            if (System.currentTimeMillis() >= expiresTime) {
                throw new SdkException("Already expires, please initialize again.");
            }

            String useTestServerStr = strs[5];
            if (null == useTestServerStr || "".equals(useTestServerStr)) {
                throw new SdkException("no test mode info.");
            }
            Boolean useTestServerFlag = null;
            try {
                // Boolean.parseBoolean treats any text other than "true" (ignoring case) as false.
                // A stored "yes" therefore compares as false against useTestServer.
                useTestServerFlag = Boolean.parseBoolean(useTestServerStr);
            } catch (Exception ex) {
                //skip
            }
            if (null == useTestServerFlag) {
                throw new SdkException("Failed to load instance: wrong test mode info.");
            }
            if (useTestServer != useTestServerFlag) {
                throw new SdkException("Different test mode info.");
            }

            // The global setup runs only after every check has passed, so a rejected file leaves
            // the earlier global state unchanged.
            Singleton.init();
            Logger.setEnabled(true);
            Version.setChannel("ulocksdk");
            HttpResponseCodes.setUseOldVersionCodes(true);
            if (useTestServer) {
                Version.setVersion("3.50");
                ServerApiHolder.getInstance().serverApi = new AlternateServerApi();
            } else {
                Version.setVersion("4.00");
                ServerApiHolder.getInstance().serverApi = new ProductionServerApi();
            }

            LockSdk instance = new LockSdk();
            instance.packageName = packageName;
            // The stored package name fills all three name slots, followed by the stored app id,
            // token id and access token.
            Singleton.getInstance().start(
                    application,
                    instance.packageName,
                    instance.packageName,
                    instance.packageName,
                    appIdStr,
                    tokenId,
                    accessToken,
                    false
            );

            Logger.info(TAG, "Starting UartLockTaskService...");
            // Both UART services start here unconditionally. startServices, by contrast, starts
            // them only when a session exists.
            application.startService(new Intent(application, UartLockTaskService.class));
            Logger.info(TAG, "Starting UartLockScanService...");
            application.startService(new Intent(application, UartLockScanService.class));

            // The two worker threads are started before the instance is returned, so they are
            // already running when the caller receives it.
            instance.scanWorker = new WatchdogThread(application);
            instance.scanWorker.start();

            instance.taskWorker = new OfflineLockVerifyThread(application);
            instance.taskWorker.start();

            return instance;
        } catch (SdkException ex) {
            ex.printStackTrace();
            Logger.warn(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Restarts both UART services from any Context, but does nothing and reports nothing when
     * SessionManager has no session.
     */
    public static void startServices(Context context) {
        if(null == SessionManager.getSession()){
            return;
        }
        Logger.info(TAG, "Starting UartLockTaskService and UartLockScanService...");
        context.startService(new Intent(context, UartLockTaskService.class));
        context.startService(new Intent(context, UartLockScanService.class));
    }

    /**
     * Bind user account.
     *
     * @param keeperId     Keeper account id.
     * @param keeperSecret Keeper account password.
     * @return Whether the keeper account was stored.
     */
    public boolean bindKeeper(String keeperId, String keeperSecret) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        // An empty or null id or secret returns false without setting errorMessage and keeps any
        // previously bound pair.
        if (keeperId == null || "".equals(keeperId)) {
            return false;
        }

        if (keeperSecret == null || "".equals(keeperSecret)) {
            return false;
        }

        this.keeperId = keeperId;
        this.keeperSecret = keeperSecret;

        return true;
    }

    /**
     * Add or remove devices.
     *
     * @param activatedDeviceList List of ActivatedDevice.
     * @param deviceListener      Application listener for updating device list.
     * @return It is executing to update device list.
     */
    public boolean registerDevices(List<ActivatedDevice> activatedDeviceList, DeviceListener deviceListener) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed to register devices: no application info.";
            return false;
        }

        // The first pass rejects duplicate device names before anything else happens. Two devices
        // both named "A" fail here and leave the registry untouched.
        HashSet<String> hashSet = new HashSet<>();
        for (ActivatedDevice device : activatedDeviceList) {
            if (hashSet.contains(device.getDeviceName())) {
                errorMessage = "Duplicated devices are not allowed.";
                return false;
            }
            hashSet.add(device.getDeviceName());
        }

        List<AbstractLockInfo> lockList = new ArrayList<>();
        ArrayList<AbstractLockInfo> keyList = new ArrayList<>();
        List<Gateway> gatewayList = new ArrayList<>();

        // Each device must resolve through LockManager, and a single unknown device aborts the
        // whole call before the registry changes. Records that are an AbstractLockInfo go to
        // lockList and records that are a Gateway go to gatewayList. A record of neither type is
        // accepted but placed in no list.
        for (ActivatedDevice device : activatedDeviceList) {
            Object deviceInfo = LockManager.getInstance().getDeviceFor(device);
            if (null == deviceInfo) {
                errorMessage = "Cannot find info of device: " + device.getDisplayName();
                return false;
            }
            if (deviceInfo instanceof AbstractLockInfo) {
                lockList.add((AbstractLockInfo) deviceInfo);
            }
            if (deviceInfo instanceof Gateway) {
                gatewayList.add((Gateway) deviceInfo);
            }
        }

        // The registry receives the three lists, and then the scan service's device-found handler
        // is set to a listener bound to this instance and the caller's DeviceListener.
        DeviceRegistry.getInstance()
                      .setDevices(application, lockList, keyList, gatewayList, false);
        UartLockScanService.setDeviceFoundEventHandler(new RegisterDevicesListener(this, deviceListener));
        return true;
    }

    /**
     * Clear registered devices.
     *
     * @return It is executing to update device list.
     */
    public boolean unregisterDevices() {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed to unregister devices: no application info.";
            return false;
        }

        ArrayList<AbstractLockInfo> lockList = new ArrayList<>();
        ArrayList<AbstractLockInfo> keyList = new ArrayList<>();
        ArrayList<Gateway> gatewayList = new ArrayList<>();

        // Three empty lists are handed to the registry and the scan service's device-found handler
        // is cleared, so no RegisterDevicesListener receives later scan events.
        DeviceRegistry.getInstance()
                      .setDevices(application, lockList, keyList, gatewayList, false);
        UartLockScanService.setDeviceFoundEventHandler(null);
        return true;
    }

    /**
     * Unlock.
     *
     * @param device   Device to be unlocked.
     * @param callback Callback for subscribing unlocking.
     * @return It is executing to unlock.
     */
    public boolean unlockMoto(ActivatedLock device, LockTaskCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed to unlock: no application info.";
            return false;
        }

        // Only a record of type AbstractLockInfo is accepted. Any other record type, or none at
        // all, fails with errorMessage set.
        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        boolean success = false;
        // A status code of 0 sends the request through ManualUnlockTask. Any other status builds a
        // GuestEkeyUnlockV3 task here and schedules it directly. The caller's callback is wrapped
        // in a different listener type on each path.
        if (((AbstractLockInfo) lock).getStatusCode() == 0) {
            ManualUnlockTask task = new ManualUnlockTask(application);
            success = task.start(device, new UnlockMotoTaskListener(this, callback, device));
            if (!success) {
                errorMessage = task.getErrorMessage();
            }
            return success;
        } else {
            ManualMotoUnlockHelper helper = new ManualMotoUnlockHelper(application);
            UnlockMotoManualListener wrapper = new UnlockMotoManualListener(this, callback, device);

            // The record is fetched a second time. The cast is valid because of the instanceof
            // check above.
            AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
            LockTask task = new GuestEkeyUnlockV3(lockInfo);
            task.successListener = new MotoUnlockSuccessCallback(helper, wrapper);
            task.failureListener = new MotoUnlockFailureCallback(helper, wrapper);
            // The task is scheduled only when the lock is both usable and allowed to retry, and
            // TaskScheduler still has to accept it. If either condition fails, nothing is queued
            // and the method returns false.
            if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
                if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                    // lastAttemptTime is stamped only after the scheduler accepts the task, so a
                    // refused attempt does not update it.
                    lockInfo.lastAttemptTime = System.currentTimeMillis();
                    Logger.info(ManualMotoUnlockHelper.logTag, "Finish adding manual moto unlock task for lock: " + lockInfo.getKey());
                    success = true;
                }
            }
            // Any refusal reason comes from the helper, including when the gate above blocked
            // scheduling before the helper was used.
            if (!success) {
                errorMessage = helper.getErrorMessage();
            }
            return success;
        }
    }

    /**
     * Lock.
     *
     * @param device   Device to be locked.
     * @param callback Callback for subscribing locking.
     * @return It is executing to lock.
     */
    public boolean lockMoto(ActivatedLock device, LockStatusCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed to unlock: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        boolean success = false;
        // This mirrors unlockMoto. A status code of 0 also goes through ManualUnlockTask but with
        // LockMotoTaskListener; any other status schedules a GuestEkeyUnlockV2 task.
        if (((AbstractLockInfo) lock).getStatusCode() == 0) {
            ManualUnlockTask task = new ManualUnlockTask(application);
            success = task.start(device, new LockMotoTaskListener(this, callback, device));
            if (!success) {
                errorMessage = task.getErrorMessage();
            }
            return success;
        } else {
            ManualMotoLockHelper helper = new ManualMotoLockHelper(application);
            LockMotoManualListener wrapper = new LockMotoManualListener(this, callback, device);

            AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
            LockTask task = new GuestEkeyUnlockV2(lockInfo);
            task.successListener = new MotoLockSuccessCallback(helper, wrapper);
            task.failureListener = new MotoLockFailureCallback(helper, wrapper);
            // Uses the same usable and retry gate and the same lastAttemptTime stamping as
            // unlockMoto.
            if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
                if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                    lockInfo.lastAttemptTime = System.currentTimeMillis();
                    Logger.info(ManualMotoLockHelper.logTag, "Finish adding manual moto lock task for lock: " + lockInfo.getKey());
                    success = true;
                }
            }
            if (!success) {
                errorMessage = helper.getErrorMessage();
            }
            return success;
        }
    }

    /**
     * Get latest device list.
     */
    public List<DeviceHandle> getDeviceList() {
        if (released) {
            errorMessage = "Instance is already released.";
            return null;
        }

        // Returns whatever list LockManager currently holds. No filtering or copying happens in
        // this method.
        return LockManager.getInstance().getLockInfos();
    }

    /**
     * Activate device.
     *
     * @param device   Device to be activated.
     * @param callback Callback for subscribing the result of activation.
     * @return It is executing to activate.
     */
    public boolean activateDevice(DeviceHandle device, ActivateCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed to activate: no application info.";
            return false;
        }

        Object scannedDevice = LockManager.getInstance().getDeviceFor(device);
        if (null == scannedDevice) {
            errorMessage = "Cannot find device info: " + device.getName();
            return false;
        }

        LockActivator helper = new LockActivator(application, this);
        // The keeper credentials are read once, at this moment, and handed to ActivationCallback.
        // A later bindKeeper call does not change an activation that is already queued.
        String keeperId = this.keeperId;
        String keeperSecret = this.keeperSecret;
        ActivateDeviceListener wrapper = new ActivateDeviceListener(this, callback, device);

        // The record is cast to ScannedDevice here, so activation applies to devices LockManager
        // knows as scanned entries.
        ScannedDevice scanned = (ScannedDevice) LockManager.getInstance().getDeviceFor(device);
        ActivateTask task = new ActivateTask(scanned, false);
        task.successListener = new ActivationCallback(helper, device, scanned, keeperId, keeperSecret, wrapper);
        task.failureListener = new ActivationErrorCallback(helper, wrapper);

        // Activation has no usable or retry gate and does not stamp a time. Acceptance depends
        // only on TaskScheduler.setActivateTask.
        boolean success = TaskScheduler.getInstance().setActivateTask(scanned, task);
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean configureDevice(ActivatedDevice device, DeviceAuthCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object ret = LockManager.getInstance().getDeviceFor(device);
        if (null == ret) {
            errorMessage = "Cannot find device info: " + device.getDeviceName();
            return false;
        }

        DeleteDeviceTask helper = new DeleteDeviceTask(application, this);
        ServiceCallbackAdapter wrapper = new ServiceCallbackAdapter(this, callback, device);

        // The record is cast to LockBase and wrapped in a ResetTask. DeleteTaskResultCallback also
        // receives the record so it can act on that device when the task succeeds.
        LockBase deviceInfo = (LockBase) LockManager.getInstance().getDeviceFor(device);

        LockTask task = new ResetTask(deviceInfo);
        task.successListener = new DeleteTaskResultCallback(helper, wrapper, deviceInfo);
        task.failureListener = new DeleteTaskErrorCallback(helper, wrapper);

        // Unlike the lock calls, this path has no usable or retry gate and does not stamp
        // lastAttemptTime.
        boolean success = TaskScheduler.getInstance().setLockTask(helper.context, deviceInfo, task);
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean addManualTask(ActivatedLock device, long timeMs, LockEventCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        boolean success = false;

        StatusHandlerTask helper = new StatusHandlerTask(application);
        ManualTaskListener wrapper = new ManualTaskListener(this, callback, device);

        AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
        // timeMs is passed into TimestampSetupTask without any range check here. The scheduling
        // gate matches unlockMoto.
        LockTask task = new TimestampSetupTask(lockInfo, timeMs);
        task.successListener = new StatusHandlerCallback(helper, wrapper);
        task.failureListener = new StatusHandlerFailureCallback(helper, wrapper);
        if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
            if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                lockInfo.lastAttemptTime = System.currentTimeMillis();
                Logger.info(StatusHandlerTask.logTag, "Finish adding manual task for lock: " + lockInfo.getKey());
                success = true;
            }
        }
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean runNamedTask(ActivatedLock device, String taskName, int taskProp, LockOpCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        boolean success = false;

        StatusResultTask helper = new StatusResultTask(application);
        RunNamedTaskListener wrapper = new RunNamedTaskListener(this, callback, device);

        AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
        // taskName and taskProp are forwarded to LocalTimeSetupTask without validation.
        LockTask task = new LocalTimeSetupTask(lockInfo, taskName, taskProp);
        task.successListener = new StatusSuccessCallback(helper, wrapper);
        task.failureListener = new StatusFailureCallback(helper, wrapper);
        if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
            if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                lockInfo.lastAttemptTime = System.currentTimeMillis();
                Logger.info(StatusResultTask.logTag, "Finish adding manual task for lock: " + lockInfo.getKey());
                success = true;
            }
        }
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean runIndexedTask(ActivatedLock device, int taskIndex, BleResponseCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        boolean success = false;

        ByteResultTask helper = new ByteResultTask(application);
        ManualTaskResponseListener wrapper = new ManualTaskResponseListener(this, callback, device);

        AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
        // The cast keeps only the low 8 bits of taskIndex, so 300 is sent as 44 and -1 as 0xFF.
        // The leading 3 equals the number of bytes after it, the same layout setPassword builds
        // with size - 1.
        byte[] payload = new byte[]{(byte) 3, (byte) 208, (byte) 1, (byte) taskIndex};
        LockTask task = new DataTransferTask(lockInfo, payload);
        task.successListener = new ByteResultSuccessCallback(helper, wrapper);
        task.failureListener = new ByteResultFailureCallback(helper, wrapper);
        if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
            if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                lockInfo.lastAttemptTime = System.currentTimeMillis();
                Logger.info(ByteResultTask.logTag, "Finish adding manual task for lock: " + lockInfo.getKey());
                success = true;
            }
        }
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean readEntry(ActivatedLock device, int index, BleNotifyCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        // Accepted indexes run from 0 to 65564 inclusive.
        if (index < 0 || index >= 65565) {
            errorMessage = "wrong index value: " + index;
            return false;
        }

        ManualTaskHandler helper = new ManualTaskHandler(application);
        ReadEntryListener wrapper = new ReadEntryListener(this, callback, device);

        // Scheduling and any gating are left to ManualTaskHandler, which receives the index
        // unchanged.
        boolean success = helper.addManualTask(device, index, wrapper);
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean readTypedEntry(ActivatedLock device, int type, BleReadCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        // Uses the same bound as readEntry, so types from 0 to 65564 are accepted.
        if (type < 0 || type >= 65565) {
            errorMessage = "wrong type value: " + type;
            return false;
        }

        // The helper receives the type with 0x8000 OR-ed in. For example, type 5 becomes 0x8005,
        // which is 32773.
        ManualTaskHandler helper = new ManualTaskHandler(application);
        ReadTypedEntryListener wrapper = new ReadTypedEntryListener(this, callback, device);

        // The high bit marks the value as a type rather than an index.
        boolean success = helper.addManualTask(device, (type | 0x8000), wrapper);
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean setPassword(ActivatedLock device, byte[] password, BleWriteCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        // The count byte at payload[0] holds the password length plus four, hence the limit of
        // 251. A zero-length array passes this check.
        if (null == password || password.length > 251) {
            errorMessage = "wrong password value.";
            return false;
        }

        boolean success = false;

        WriteResponseHandler helper = new WriteResponseHandler(application);
        WriteTaskListener wrapper = new WriteTaskListener(this, callback, device);

        AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
        // For a 6-byte password, size is 11. That gives payload[0] = 10 and payload[4] = 6, and
        // the password occupies bytes 5 through 10.
        int size = password.length + 5;
        // A two-byte field produced by ByteUtils.toBytes(0, 2) fills bytes 2 and 3, ahead of the
        // length byte.
        byte[] idBytes = ByteUtils.toBytes(0, 2);
        byte[] payload = new byte[size];
        payload[0] = ByteUtils.toByte(size - 1);
        payload[1] = (byte) 221;
        payload[2] = idBytes[0];
        payload[3] = idBytes[1];
        payload[4] = ByteUtils.toByte(password.length);
        System.arraycopy(password, 0, payload, 5, password.length);

        LockTask task = new DataTransferTask(lockInfo, payload);
        task.successListener = new WriteEventCallback(helper, wrapper);
        task.failureListener = new WriteErrorCallback(helper, wrapper);
        if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
            if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                lockInfo.lastAttemptTime = System.currentTimeMillis();
                Logger.info(WriteResponseHandler.logTag, "Finish adding manual task for lock: " + lockInfo.getKey());
                success = true;
            }
        }

        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean queryState(ActivatedLock device, BleDataCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        boolean success = false;

        ReadResponseHandler helper = new ReadResponseHandler(application);
        QueryStateListener wrapper = new QueryStateListener(this, callback, device);

        AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
        byte[] idBytes = ByteUtils.toBytes(0, 2);
        // A fixed four-byte request whose leading 3 counts the bytes after it, with the same
        // two-byte field that setPassword uses.
        byte[] payload = new byte[]{(byte) 3, (byte) 222, idBytes[0], idBytes[1]};

        LockTask task = new DataTransferTask(lockInfo, payload);
        task.successListener = new ReadEventCallback(helper, wrapper);
        task.failureListener = new ReadErrorCallback(helper, wrapper);
        if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
            if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                lockInfo.lastAttemptTime = System.currentTimeMillis();
                Logger.info(ReadResponseHandler.logTag, "Finish adding manual task for lock: " + lockInfo.getKey());
                success = true;
            }
        }

        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean readLogs(ActivatedLock device, int index, int num, BleSendCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        // Index limits match readEntry, from 0 to 65564.
        if (index < 0 || index >= 65565) {
            errorMessage = "wrong index value: " + index;
            return false;
        }

        // Between 0 and 10 entries may be requested, both ends included, so a request for zero
        // entries is accepted.
        if (num < 0 || num > 10) {
            errorMessage = "wrong log number value: " + num;
            return false;
        }

        boolean success = false;

        ResultNotifier helper = new ResultNotifier(application);
        ReadLogsListener wrapper = new ReadLogsListener(this, callback, device);

        AbstractLockInfo lockInfo = (AbstractLockInfo) LockManager.getInstance().getDeviceFor(device);
        // The index and count are each encoded as two bytes by ByteUtils.toBytes, giving a
        // six-byte payload whose leading 5 counts the bytes after it.
        byte[] idxBytes = ByteUtils.toBytes(index, 2);
        byte[] numBytes = ByteUtils.toBytes(num, 2);
        byte[] payload = new byte[]{5, (byte) 223, idxBytes[0], idxBytes[1], numBytes[0], numBytes[1]};
        LockTask task = new DataTransferTask(lockInfo, payload);
        task.successListener = new HwSuccessCallback(helper, wrapper);
        task.failureListener = new HwResultForwarder(helper, wrapper);
        if (lockInfo.isUsable() && lockInfo.isRetryAllowed()) {
            if (TaskScheduler.getInstance().setLockTask(helper.context, lockInfo, task)) {
                lockInfo.lastAttemptTime = System.currentTimeMillis();
                Logger.info(ResultNotifier.logTag, "Finish adding manual task for lock: " + lockInfo.getKey());
                success = true;
            }
        }

        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean readUserRecords(ActivatedLock device, int startId, int num, BleReceiveCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "Failed: no application info.";
            return false;
        }

        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock || !(lock instanceof AbstractLockInfo)) {
            errorMessage = "Cannot find lock info: " + device.getDeviceName();
            return false;
        }

        // Uses the same bounds as readLogs: startId from 0 to 65564 and num from 0 to 10.
        if (startId < 0 || startId >= 65565) {
            errorMessage = "wrong index value: " + startId;
            return false;
        }

        if (num < 0 || num > 10) {
            errorMessage = "wrong user id number value: " + num;
            return false;
        }

        UserIdQueryHelper helper = new UserIdQueryHelper(application);
        ReadUserRecordsListener wrapper = new ReadUserRecordsListener(this, callback, device);

        // Unlike readLogs, this builds no payload here. UserIdQueryHelper receives the raw startId
        // and num and does its own scheduling.
        boolean success = helper.addUserIdQueryTask(device, startId, num, wrapper);
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean pairDevice(ActivatedKey device, String ssid, String password, ResultCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        Application application = AppContextHolder.getInstance().application;
        if (application == null) {
            errorMessage = "No application info.";
            return false;
        }

        Object ret = LockManager.getInstance().getDeviceFor(device);
        // Only a record of type Gateway is accepted, even though the parameter is an ActivatedKey.
        if (null == ret || !(ret instanceof Gateway)) {
            errorMessage = "Cannot find device info: " + device.getDeviceName();
            return false;
        }

        ApConfigTask helper = new ApConfigTask(application);
        PairDeviceListener wrapper = new PairDeviceListener(this, callback, device);

        // ssid and password go to ApConfigTask.configureAp unchecked, including null or empty
        // values.
        boolean success = helper.configureAp(device, ssid, password, wrapper);
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    public boolean updateRoomName(ActivatedLock device, String roomName, LockConnectCallback callback) {
        if (released) {
            errorMessage = "Instance is already released.";
            return false;
        }

        // Unlike the other device calls, this method does not read the Application. It does
        // require a callback, and a null callback fails immediately.
        if (callback == null) {
            errorMessage = "OnUpdateRoomNameFinishListener should not be provided.";
            return false;
        }

        // Any record type is accepted here, because no instanceof check is made.
        Object lock = LockManager.getInstance().getDeviceFor(device);
        if (null == lock) {
            errorMessage = "Cannot find device info: " + device.getDeviceName();
            return false;
        }

        // Both keeper values must be non-empty, which in practice means a successful bindKeeper
        // call beforehand. Either one missing produces the same message.
        String keeperId = this.keeperId;
        if (null == keeperId || "".equals(keeperId)) {
            errorMessage = "Please bind a lock keeper user.";
            return false;
        }
        String keeperSecret = this.keeperSecret;
        if (null == keeperSecret || "".equals(keeperSecret)) {
            errorMessage = "Please bind a lock keeper user.";
            return false;
        }

        RoomNameUpdateTask helper = new RoomNameUpdateTask();
        UpdateRoomNameListener wrapper = new UpdateRoomNameListener(this, callback, device);

        // The keeper credentials, device, room name and wrapped callback go to
        // RoomNameUpdateTask.start, and its return value becomes the result of this call.
        boolean success = helper.start(keeperId, keeperSecret, device, roomName, wrapper);
        if (!success) {
            errorMessage = helper.getErrorMessage();
        }
        return success;
    }

    /**
     * Returns the reason stored by the most recent failing call. It may still be a reason from an
     * earlier call, because success never clears the field.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPackageName() {
        return packageName;
    }
}
