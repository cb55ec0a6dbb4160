/*
 * Runs a background Android service that keeps a Bluetooth LE scan going while a user session is
 * active, queues each advertisement that carries an identifier, and matches it against known
 * locks, gateways and unactivated devices. Two threads start in onCreate: ScanTask decides every
 * half second whether to start, stop or restart the scan, and UartDeviceHandler drains the
 * advertisement queue on its own thread. Scan callbacks run on the Bluetooth stack's threads and
 * only parse and enqueue, so matching, RSSI recording, auto-unlock scheduling and listener
 * notification all happen on the handler thread. The scan callbacks and stopScan coordinate
 * through the stopping and handlingScanResult flags under scanResultLock. lastScanTime and the
 * static mustRestart flag feed ScanTask's restart decision.
 */
package com.sellaren.ulocksdk.core.uart;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sellaren.ulocksdk.util.ByteUtils;
import unnamed.AbstractLockInfo;
import unnamed.AesUnlockTask;
import unnamed.AppContextHolder;
import unnamed.BleAdvertisement;
import unnamed.BleConnectionMonitor;
import unnamed.ConnectionListener;
import unnamed.DeviceConfig;
import unnamed.DeviceRegistry;
import unnamed.Gateway;
import unnamed.GuestEkeyUnlockV1;
import unnamed.GuestUnlockTask;
import unnamed.LockBase;
import unnamed.LockConfigManager;
import unnamed.LockStatusHolder;
import unnamed.Logger;
import unnamed.RssiCache;
import unnamed.ScannedDevice;
import unnamed.SessionManager;
import unnamed.StoppableScanCallback;
import unnamed.TaskScheduler;
import unnamed.ThreadManager;
import unnamed.TimedLockInfo;
import unnamed.TrackedThread;

public class UartLockScanService extends Service {
    // TAG
    private static final String LOG_TAG = "UartLockScanService";
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    /**
     * Milliseconds that UartDeviceHandler.enqueue waits to place an advertisement in the handler
     * queue.
     */
    private static final Long queueTimeout = 1000L;

    // Fully initialize all static members!!!
    private static long totalDevices = 0;
    /**
     * Count of scan callback objects created. Like totalDevices, it is only logged when a scan
     * fails to start.
     */
    private static long totalCallbacks = 0;
    /**
     * Guards mustRestart, which any thread may set through mustRestartScan and which ScanTask
     * reads and clears.
     */
    private static Object mustRestartLock = new Object();
    /**
     * One-shot request for ScanTask to restart a running scan. It skips the minimum-interval check
     * and is reset to false as soon as ScanTask reads it.
     */
    private static boolean mustRestart = false;
    /**
     * Listener shared by every instance of the service. It is read and called only while
     * listenerLock is held.
     */
    private static ConnectionListener eventHandler;
    /**
     * Guards eventHandler. Because notifyDeviceFound calls the listener while holding this lock,
     * setDeviceFoundEventHandler blocks until a callback in progress returns.
     */
    private static Object listenerLock = new Object();

    // The device handler thread
    private UartDeviceHandler deviceHandler = new UartDeviceHandler();
    /**
     * The scan loop thread. Its start() only launches it from state 0, and onDestroy sets its
     * state to 2 so the loop ends.
     */
    private ScanTask scanTask = new ScanTask();
    /**
     * True while a scan callback is parsing and enqueuing a result. stopScan waits until this is
     * false before it tears the scan down.
     */
    private boolean handlingScanResult = false;
    /**
     * Set by stopScan so that callbacks arriving during teardown return at once, and cleared again
     * in stopScan's finally block.
     */
    private boolean stopping = false;
    /**
     * Guards handlingScanResult and stopping, so a callback either marks itself busy before
     * stopScan sets stopping, or sees stopping and backs out.
     */
    private Object scanResultLock = new Object();
    /**
     * Non-null exactly while this service considers a scan started. startScan returns 1 rather
     * than starting a second scan while it is set.
     */
    private StoppableScanCallback scanCallback;

    /**
     * Adapter captured by startScan and used by the legacy stopLeScan path. stopScan sets it back
     * to null.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * ScanTask waits on this monitor for up to five minutes while no one is logged in, and
     * onStartCommand notifies it to wake the loop early.
     */
    private Object wakeupLock = new Object();

    /*
     * Parameters
     */
    private Object lastScanLock = new Object();
    /** 最后扫描的时间 */
    private long lastScanTime = 0;

    @Override
    public void onCreate() {
        // Starts both worker threads. Scanning only begins once ScanTask sees a logged-in session
        // and LockConfigManager's allowLock set.
        Logger.info(LOG_TAG, "UartLockScanService onCreate");
        super.onCreate();

        Logger.info(LOG_TAG, "Starting a new UartDeviceHandler...");
        deviceHandler.start();

        Logger.info(LOG_TAG, "Starting a new ScanTimerTask...");
        scanTask.start();
    }

    @Override
    public void onDestroy() {
        Logger.info(LOG_TAG, "UartLockScanService onDestroy");

        // stop handler
        Logger.info(LOG_TAG, "Stopping the UartDeviceHandler...");
        // State 2 ends the handler's loop at its next check, which can take up to the 10 s poll
        // timeout if the queue is empty.
        deviceHandler.state = 2;

        // stop scanning
        Logger.info(LOG_TAG, "Stopping the scan task...");
        Logger.info("ScanTask", "Stopping ScanTask...");
        // ScanTask checks this after its 500 ms sleep and then stops any running scan itself. A
        // thread in the five-minute login wait is not woken by this line.
        scanTask.state = 2;

        System.out.println("UartLockScanService is destroying...");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command wakes a ScanTask that is waiting for login, so it rechecks the
        // session without waiting out the five minutes.
        super.onStartCommand(intent, flags, startId);

        Logger.info(LOG_TAG, "onStartCommand...");
        synchronized (wakeupLock) {
            wakeupLock.notify();
        }

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then restarts both threads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent instant) {
        Logger.info(LOG_TAG, "UartLockScanService onBind");
        // The binder carries no methods, so binding only keeps the service alive and gives clients
        // no calls on it.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(LOG_TAG, "UartLockScanService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Class used for the client Binder.
     */
    public final class LocalBinder extends Binder {
    }

    /**
     * Start a new BLE scan. Return:
     * Error Code = 0, 正常 启动扫描
     * Error Code = 1, 线程 已启动，无需再启动扫描
     * Error Code = 2, 没找到蓝牙适配器
     * Error Code = 3, 蓝牙适配器不可用，请打开正常蓝牙
     * Error Code = 4, 无蓝牙4.0模块，BLE不支持
     * Error Code = 5, 找不到蓝牙管理类，BLE不支持
     * Error Code = 6, 启动异常，启动失败
     * Error Code = 7, 停止线程失败
     */
    @SuppressLint("InlinedApi")
    private int startScan() {
        // A non-null callback means a scan is already running, so this returns 1 without touching
        // the adapter.
        if (this.scanCallback != null) {
            // do nothing if scan is in process
            return 1;
        } else {

            try {
                // The adapter checks come before the BleConnectionMonitor timestamp. A missing or
                // disabled adapter resets startTime to 0 and returns 2 or 3.
                BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bleAdapter == null) {
                    Logger.error(LOG_TAG, "Cannot find BluetoothAdapter.");
                    BleConnectionMonitor.getInstance().startTime = 0;
                    return 2;
                } else if (!bleAdapter.isEnabled()) {
                    Logger.error(LOG_TAG, "BluetoothAdapter disabled.");
                    BleConnectionMonitor.getInstance().startTime = 0;
                    return 3;
                }

                BleConnectionMonitor bleMonitor = BleConnectionMonitor.getInstance();
                // Only the first attempt after a reset records the time, so startTime keeps the
                // moment scanning was first tried with Bluetooth on.
                if (bleMonitor.startTime == 0) {
                    bleMonitor.startTime  = System.currentTimeMillis();
                }

                // Check for Bluetooth LE Support.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Logger.error(LOG_TAG, "BLE not supported: has no system feature.");
                    return 4;
                }
                // Check for Bluetooth LE Support through the BluetoothManager.
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Logger.warn(LOG_TAG, "BLE not supported: cannot find BluetoothManager. ");
                    return 5;
                }
                // Get the BluetoothAdapter through BluetoothManager. If we cannot get our
                // adapter, this means BLE is not supported on this device.
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Logger.error(LOG_TAG, "BLE not supported: cannot find BluetoothAdapter. ");
                    return 2;
                }

                if (Logger.isDebugEnabled()) {
                    Logger.debug(LOG_TAG, "Starting scanning, SDK: " + Build.VERSION.SDK_INT + ", " + lastScanTime);
                }

                boolean started = false;

                // API levels above 22 use BluetoothLeScanner with a ScanCallback. Older levels use
                // the adapter's startLeScan with a LeScanCallback. stopScan branches on the same
                // test to stop the matching kind.
                if (Build.VERSION.SDK_INT > 22) {
                    // The callback is stored before scanning starts so that the failure paths
                    // below can deactivate it and clear it.
                    this.scanCallback = new BleScanCallback(System.currentTimeMillis());
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    // An empty filter list applies no filtering, so every nearby advertisement
                    // reaches the callback and is screened later by its parsed identifier.
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanSettings.Builder builder = new ScanSettings.Builder();

                    boolean usingLowLatency = LockStatusHolder.getInstance().isLocked();
                    // Low-latency mode is chosen when LockStatusHolder.isLocked() is true, and
                    // balanced mode otherwise. The choice is fixed until the next restart.
                    int mode = usingLowLatency ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED;
                    builder.setScanMode(mode);
                    ScanSettings settings = builder.build();

                    if (Logger.isDebugEnabled()) {
                        Logger.debug(LOG_TAG, "Starting BLE scanning, usingLowLatency: " + usingLowLatency);
                    }

                    leScanner.startScan(filters, settings, (BleScanCallback) this.scanCallback);
                    started = true;
                } else {
                    this.scanCallback = new LegacyLeScanCallback(System.currentTimeMillis());
                    Logger.debug(LOG_TAG, "Starting BLE scanning...");
                    // The legacy API reports failure through its boolean result rather than an
                    // exception, so started can be false only on this path.
                    started = bluetoothAdapter.startLeScan((LegacyLeScanCallback) this.scanCallback);
                }


                if (!started) {
                    Logger.error(LOG_TAG, "total devices:" + totalDevices);
                    Logger.error(LOG_TAG, "total callbacks:" + totalCallbacks);

                    if (scanCallback != null) {
                        scanCallback.stop();
                        scanCallback = null;
                    }
                    return 6;
                }

                synchronized (this.lastScanLock) {
                    // Zero marks that no identified advertisement has arrived since this start.
                    // ScanTask restarts early only after a callback has set it to a real time.
                    this.lastScanTime = 0;
                }

                return 0;
            } catch (Exception ex) {
                // Any exception, such as from getBluetoothLeScanner or startScan, deactivates the
                // callback and clears it so a later call can retry. It returns 6, the same code as
                // a failed legacy start.
                Logger.error(LOG_TAG, "Error when starting scanning: " + ex.getMessage());
                ex.printStackTrace();

                if (scanCallback != null) {
                    scanCallback.stop();
                    scanCallback = null;
                }

                return 6;
            }
        }
    }

    /**
     * Scanner used by the API-above-22 path. startScan sets it and stopScan clears it after
     * stopping the scan.
     */
    private BluetoothLeScanner leScanner;

    /**
     * Stop an existing BLE scan.
     */
    private boolean stopScan() {
        // With no scan running there is nothing to stop, so stopping counts as a success and only
        // the adapter reference is dropped.
        if (this.scanCallback == null) {
            this.bluetoothAdapter = null;
            return true;
        }

        // Polls every 100 ms until no callback is mid-result. Setting stopping in the same locked
        // block means no new callback can start handling a result after this point.
        while (true) {
            synchronized (this.scanResultLock) {
                if (!handlingScanResult) {
                    this.stopping = true;
                    break; // jump out of while loop
                }
            }

            Logger.info(LOG_TAG, "Handling LE scan result, wait...");

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                // do nothing
            }
        }

        try {
            if (Build.VERSION.SDK_INT > 22) {
                // With no scanner there is nothing to stop on this path, so this reports success.
                // The finally block still clears stopping.
                if (leScanner == null) {
                    return true;
                }

                Logger.debug(LOG_TAG, "Stopping BLE scanning...");
                leScanner.stopScan((BleScanCallback) this.scanCallback);
                leScanner = null;
            } else {
                Logger.debug(LOG_TAG, "Stopping BLE scanning...");
                if (this.bluetoothAdapter != null) {
                    this.bluetoothAdapter.stopLeScan((LegacyLeScanCallback) this.scanCallback);
                }
            }

            // stop() marks the callback inactive, so any result the stack still delivers is
            // skipped after the scan is torn down.
            if (this.scanCallback != null) {
                this.scanCallback.stop();
                this.scanCallback = null;
            }
            this.bluetoothAdapter = null;
            return true;
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Error when stopping scanning: " + ex.getMessage());
            ex.printStackTrace();
            // On failure ScanTask keeps scanning true and reports code 7 to BleConnectionMonitor.
            return false;
        } finally {
            synchronized (this.scanResultLock) {
                // Cleared on every exit path, including the early return above, so callbacks of
                // the next scan are not turned away.
                this.stopping = false;
            }
        }
    }

    public static void mustRestartScan() {
        // Only sets a flag. The restart happens on ScanTask's next pass, and only when that pass
        // finds a scan running and still needed.
        Logger.info(LOG_TAG, "Calling mustRestartScan.");
        synchronized (mustRestartLock) {
            mustRestart = true;
        }
    }

    public static void setDeviceFoundEventHandler(ConnectionListener handler) {
        synchronized (listenerLock) {
            // Replaces any earlier handler for all instances. Passing null turns device
            // notifications off.
            eventHandler = handler;
        }
    }

    /**
     * Report a found lock or gateway to the event handler.
     */
    private void notifyDeviceFound(LockBase device) {
        // Runs on the UartDeviceHandler thread. Exceptions thrown by the listener are swallowed so
        // one bad callback does not reach the handler loop.
        try {
            synchronized (listenerLock) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(LOG_TAG, "DeviceFoundEventHandler, null? " + (eventHandler == null));
                }

                if (eventHandler == null) {
                    return;
                }

                // check device type
                if (device instanceof AbstractLockInfo) {
                    eventHandler.onStatusChanged((AbstractLockInfo) device);
                }

                if (device instanceof Gateway) {
                    eventHandler.onDataReceived((Gateway) device);
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Scan callback for API levels above 22. It turns each result into a BleAdvertisement and
     * hands it to the device handler queue, without blocking on matching work.
     */
    final class BleScanCallback extends ScanCallback implements StoppableScanCallback {
        private boolean active = true;
        private long callbackId;
        private UartLockScanService service;

        public BleScanCallback(long id) {
            super();

            this.service = UartLockScanService.this;
            // Incremented on whichever thread creates the callback, and only logged when a start
            // fails.
            totalCallbacks++;
            this.callbackId = id;
        }

        @Override
        public void stop() {
            this.active = false;
        }

        /**
         * The first, unlocked check of stopping is a fast exit. The second check under
         * scanResultLock decides for certain, together with setting handlingScanResult, so
         * stopScan cannot tear the scan down mid-result.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (this.service.stopping) {
                return;
            }

            synchronized (this.service.scanResultLock) {
                if (this.service.stopping) {
                    return;
                }

                this.service.handlingScanResult = true;
            }

            totalDevices++;

            try {
            if (!this.active) {
                // skip this scan result
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(LOG_TAG, "\u627e\u5230\u4e00\u4e2a\u8bbe\u5907: " + result.getDevice().getAddress() + ", ID: " + this.callbackId + ", rssi: " + result.getRssi());
                }

                // parse and report device info
                BleAdvertisement device = new BleAdvertisement();
                // productType is given the RSSI in dBm, and name the device's MAC address. The
                // handler compares productType against -90 and the lock's RSSI threshold, and
                // expires entries by this timestamp.
                device.parseRawData(result.getScanRecord().getBytes());
                device.productType = result.getRssi();
                device.name = result.getDevice().getAddress();
                device.timestamp = System.currentTimeMillis();

                try {
                    // Only advertisements whose identifier is non-null after parsing are queued
                    // and count as a hit for ScanTask's restart check. Any other device is dropped
                    // here.
                    if (device.identifier != null) {
                        synchronized (this.service.lastScanLock) {
                            this.service.lastScanTime = System.currentTimeMillis();
                        }

                        this.service.deviceHandler.enqueue(device);
                    }
                } catch (Exception ex) {
                }
            }
            } finally {
                // Always cleared, even when the result was skipped or parsing threw, so stopScan's
                // wait loop can finish.
                synchronized (this.service.scanResultLock) {
                    this.service.handlingScanResult = false;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            if (Logger.isDebugEnabled()) {
                // Scan failures are only logged here. ScanTask sees no signal from this and keeps
                // treating the scan as running.
                Logger.verbose(LOG_TAG, "onScanFailed: " + errorCode);
            }
        }
    }

    /**
     * Callback for API level 22 and below. It follows the same stopping and handlingScanResult
     * handshake as BleScanCallback and builds the same BleAdvertisement from the raw scan record.
     */
    final class LegacyLeScanCallback implements BluetoothAdapter.LeScanCallback, StoppableScanCallback {
        private boolean active = true;
        private long callbackId;

        private UartLockScanService service = UartLockScanService.this;

        public LegacyLeScanCallback(long id) {
            totalCallbacks++;
            this.callbackId = id;
        }

        @Override
        public void stop() {
            this.active = false;
        }

        /**
         * Same flow as BleScanCallback.onScanResult, but the device, RSSI and scan record bytes
         * arrive as separate arguments.
         */
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (this.service.stopping) {
                return;
            }

            synchronized (this.service.scanResultLock) {
                if (this.service.stopping) {
                    return;
                }

                this.service.handlingScanResult = true;
            }

            totalDevices++;

            try {
            if (!this.active) {
                // skip this scan result
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.verbose(LOG_TAG, "\u627e\u5230\u4e00\u4e2a\u8bbe\u5907: ", device.getAddress(), ", ID: ", this.callbackId + ", rssi: " + rssi);
                }

                // parse and report device info
                BleAdvertisement advertisement = new BleAdvertisement();
                advertisement.parseRawData(scanRecord);
                // As on the newer path, productType holds the RSSI and name the MAC address.
                advertisement.productType = rssi;
                advertisement.name = device.getAddress();
                advertisement.timestamp = System.currentTimeMillis();

                try {
                    // As in BleScanCallback, only advertisements with an identifier update
                    // lastScanTime and are enqueued.
                    if (advertisement.identifier != null) {
                        synchronized (this.service.lastScanLock) {
                            this.service.lastScanTime = System.currentTimeMillis();
                        }

                        this.service.deviceHandler.enqueue(advertisement);
                    }
                } catch (Exception ex) {
                }
            }
            } finally {
                synchronized (this.service.scanResultLock) {
                    this.service.handlingScanResult = false;
                }
            }
        }
    }

    /**
     * Control loop that keeps scanning in line with login state and LockConfigManager.allowLock.
     * It uses state 0 for idle, 1 for running and 2 for stop requested.
     */
    public final class ScanTask extends TrackedThread {
        private UartLockScanService service;

        // thread state
        volatile int state = 0;

        // scanning states
        private long scanStartTime = 0;
        /**
         * Tracks whether this task believes a scan is active. It is set only after startScan
         * returns 0 and cleared only after stopScan returns true.
         */
        private boolean scanning = false;

        public ScanTask() {
            super(false);

            this.service = UartLockScanService.this;
        }

        /**
         * Each pass runs while holding the service's monitor, so startScan and stopScan never
         * overlap from this thread. The 500 ms sleep happens after the monitor is released.
         */
        @Override
        public final void run() {
            Logger.info("ScanTask", "Starting ScanTask...");

            while (this.state != 2) {
                synchronized (this.service) {
                    Logger.verbose("ScanTask", "Running ScanTask...");

                    // check if login
                    if (SessionManager.getInstance().isLoggedIn(this.service)) {
                        // check if need scan
                        boolean needScan = LockConfigManager.getInstance().allowLock;

                        // do nothing while BLE is restarting
                        BleConnectionMonitor connMonitor = BleConnectionMonitor.getInstance();
                        // While BleConnectionMonitor reports recent activity, the pass does
                        // nothing at all, neither starting, stopping nor restarting.
                        boolean restartingBle = connMonitor.isRecentlyActive();

                        if (Logger.isDebugEnabled()) {
                            Logger.verbose("ScanTask", "isRestartingBle? " + restartingBle);
                        }

                        if (restartingBle) {

                        } else {
                            if (Logger.isDebugEnabled()) {
                                Logger.verbose("ScanTask", "Checking scanning, enableScan: " + needScan + ", scanning: " + this.scanning);
                            }

                            // Not scanning and no need to scan
                            if (!this.scanning && !needScan) {
                                if (Logger.isDebugEnabled()) {
                                    Logger.verbose("ScanTask", "No need to scan, do nothing.");
                                }
                            } else if (!this.scanning && needScan) {
                                // Not scanning but need to scan
                                if (Logger.isDebugEnabled()) {
                                    Logger.verbose("ScanTask", "Need to scan, starting scanning.");
                                }

                                // The start time is recorded before the attempt even if it fails.
                                // A failed start leaves scanning false, so the next pass retries
                                // and resets it.
                                this.scanStartTime = System.currentTimeMillis();

                                int errorCode = this.service.startScan();
                                if (errorCode == 0) {
                                    this.scanning = true;
                                } else {
                                    Logger.error("ScanTask", "Failed to start BLE scan.");
                                    // Passes the startScan code, from 1 to 6, to
                                    // BleConnectionMonitor. Code 7 is used below for stop
                                    // failures.
                                    BleConnectionMonitor.getInstance().reportScanFailure(errorCode);
                                }

                            } else if (this.scanning && !needScan) {
                                // Scanning but no need to scan
                                Logger.verbose("ScanTask", "No need to scan, stopping scanning.");

                                if (this.service.stopScan()) {
                                    this.scanning = false;
                                } else {
                                    Logger.error("ScanTask", "Failed to stop BLE scan.");
                                    BleConnectionMonitor.getInstance().reportScanFailure(7);
                                }

                            } else {
                                // Scanning and need to scan, check whether the scan must be restarted
                                boolean mustRestartScan = false;

                                // Reading and clearing the flag in one locked block means a
                                // request made just after this point is kept for the next pass
                                // rather than lost.
                                synchronized (mustRestartLock) {
                                    mustRestartScan = mustRestart;
                                    mustRestart = false;

                                    if (mustRestartScan) {
                                        Logger.info("ScanTask", "Must restart scanning.");
                                    }
                                }

                                if (!mustRestartScan) {
                                    synchronized (this.service.lastScanLock) {
                                        // A non-zero lastScanTime means an identified
                                        // advertisement arrived since the last successful start,
                                        // which makes the scan a candidate for restart.
                                        mustRestartScan = this.service.lastScanTime != 0;
                                    }

                                    // Check if current scan interval is larger than the threshold
                                    long now = System.currentTimeMillis();
                                    long elapsedTime = now - this.scanStartTime;

                                    // bleMinScanTime is the min scan interval between
                                    // two restart

                                    // bleMaxScanTime is max scan interval. If the scan has
                                    // run longer than this time, restart scan.
                                    long bleMinScanTime = DeviceConfig.getScanInterval();
                                    long bleMaxScanTime = DeviceConfig.getConnectInterval();
                                    // Example, with getScanInterval giving 5000 and
                                    // getConnectInterval giving 30000: a hit at 3000 ms elapsed is
                                    // held back, a hit at 8000 ms triggers a restart, and 31000 ms
                                    // with no hit still restarts because the maximum wins.
                                    if (mustRestartScan && elapsedTime < bleMinScanTime) {
                                        mustRestartScan = false;
                                    }

                                    if (elapsedTime > bleMaxScanTime) {
                                        mustRestartScan = true;
                                    }

                                    if (Logger.isDebugEnabled()) {
                                        Logger.debug("ScanTask", "bleMinScanTime: " + bleMinScanTime + ", bleMaxScanTime: " + bleMaxScanTime + ", interval: " + elapsedTime);
                                    }
                                }

                                if (Logger.isDebugEnabled()) {
                                    Logger.debug("ScanTask", "Need restart scanning? " + mustRestartScan);
                                }

                                // Restart scanning if needed
                                if (mustRestartScan) {
                                    Logger.info("ScanTask", "Restarting BLE scanning...");

                                    // Both thread counts are only logged. They do not affect the
                                    // restart.
                                    int cachedThread = ThreadManager.getInstance().priorityThreadCount;
                                    int fixedThread = ThreadManager.getInstance().normalThreadCount;

                                    if (Logger.isDebugEnabled()) {
                                        Logger.info("ScanTask", "Cached thread: " + cachedThread + ", Fixed thread: " + fixedThread);
                                    }

                                    // must stop first
                                    if (this.service.stopScan()) {
                                        this.scanning = false;
                                    } else {
                                        Logger.error("ScanTask", "Failed to stop BLE scan.");
                                        BleConnectionMonitor.getInstance().reportScanFailure(7);
                                    }

                                    int errorCode = this.service.startScan();
                                    if (errorCode == 0) {
                                        this.scanning = true;
                                        // The interval clock restarts only after a successful
                                        // start. If the start fails, scanning stays false and the
                                        // not-scanning branch retries on the next pass.
                                        this.scanStartTime = System.currentTimeMillis();
                                    } else {
                                        Logger.error("ScanTask", "Failed to start BLE scan.");
                                        BleConnectionMonitor.getInstance().reportScanFailure(errorCode);
                                    }
                                }

                                if (Logger.isDebugEnabled()) {
                                    Logger.debug("ScanTask", "Scanning? " + this.scanning);
                                }
                            }
                        }

                    } else {
                        // If is scanning and not login, stop scanning
                        if (this.scanning) {
                            Logger.warn("ScanTask", "No need to scan when logout, stopping scanning.");

                            // A logout stops any running scan before the task begins waiting.
                            if (this.service.stopScan()) {
                                this.scanning = false;
                            } else {
                                Logger.error("ScanTask", "Failed to stop BLE scan.");
                                BleConnectionMonitor.getInstance().reportScanFailure(7);
                            }
                        }

                        Logger.warn("ScanTask", "Application is not login, wait...");

                        try {
                            synchronized (this.service.wakeupLock) {
                                // Waits up to five minutes or until onStartCommand notifies
                                // wakeupLock. The continue that follows skips the 500 ms sleep and
                                // goes straight to the next login check.
                                this.service.wakeupLock.wait(5 * 60 * 1000);
                            }
                        } catch (Exception ex) {

                        }

                        continue;
                    }
                }

                // sleep for a while
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
            }

            // When the loop ends on state 2, a running scan is stopped. If stopScan fails,
            // scanning stays true.
            if (this.scanning && this.service.stopScan()) {
                this.scanning = false;
            }

            // Returning to 0 lets start() launch this task again.
            this.state = 0;

            super.run();
        }

        /**
         * Ignores the call unless the task is idle, so repeated start calls never launch the
         * thread twice.
         */
        @Override
        public final synchronized void start() {
            if (this.state != 0) {
                Logger.warn("ScanTask", "Scan task is not idle, skip...");
                return;
            } else {
                this.state = 1;
            }

            super.start();
        }
    }

    /**
     * Consumer thread for queued advertisements. It sorts each one into an unactivated device, a
     * known or pending lock, a gateway, or an unknown device, and acts on it.
     */
    public final class UartDeviceHandler extends TrackedThread {
        private UartLockScanService service;

        /**
         * Milliseconds that poll waits for an item. An empty poll returns null, which lets the
         * loop recheck state at least this often.
         */
        private final Long pollTimeout = 10000L;
        /**
         * Advertisements older than this many milliseconds when taken from the queue are dropped
         * rather than matched.
         */
        private final Long expireTime = 60000L;
        /**
         * Created without a capacity, so the queue's bound is Integer.MAX_VALUE and producers
         * almost never wait.
         */
        private LinkedBlockingQueue<BleAdvertisement> deviceQueue = new LinkedBlockingQueue<>();

        // thread state
        volatile int state = 0;

        public UartDeviceHandler() {
            super(false);

            this.service = UartLockScanService.this;
        }

        @Override
        public final void run() {
            if (Logger.isDebugEnabled()) {
                Logger.verbose(LOG_TAG, "Running UartDeviceHandler...");
            }

            // The handler marks itself running here rather than in start(), so a stop request made
            // before this line runs would be overwritten.
            this.state = 1;

            while (this.state != 2) {
                try {
                    if (Logger.isDebugEnabled()) {
                        Logger.verbose(LOG_TAG, "Start polling device for " + pollTimeout + "s...");
                    }

                    // get one device to handle
                    BleAdvertisement advertisement = this.deviceQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);
                    // A null poll means the timeout passed with nothing queued, and the loop goes
                    // back to check state.
                    if (advertisement == null) {
                        continue;
                    }

                    // handle device
                    if (advertisement == null) {
                        continue;
                    } else {
                        Logger.verbose(LOG_TAG, advertisement.name, " ", new String(advertisement.localNameBytes), ",", " ", "" + advertisement.productType, ",", " ", "" + DeviceConfig.getTimeout(), ",", " ", ByteUtils.toHexString(advertisement.modelBytes));
                    }

                    // check expire time
                    if (System.currentTimeMillis() - advertisement.timestamp > this.expireTime) {
                        Logger.warn(LOG_TAG, "expire " + advertisement.name);
                        continue;
                    }

                    // 验证Device是否有效
                    DeviceRegistry.getInstance().isValidLock(this.service, advertisement);

                    // 未激活的设备
                    if (!advertisement.hasExtraData() && advertisement.productType > -90) {
                        if(Logger.isDebugEnabled()) {
                            Logger.info(LOG_TAG, "\u627e\u5230\u4e00\u4e2a\u672a\u6fc0\u6d3b\u7684\u8bbe\u5907: " + advertisement.name);
                        }
                        ScannedDevice scannedDevice = new ScannedDevice(advertisement.localNameBytes, advertisement.name
                                , advertisement.getModelType()
                        );
                        // 设置状态
                        scannedDevice.setStatusBytes(advertisement.modelBytes);

                        DeviceRegistry.getInstance().addScannedDevice(scannedDevice);
                        RssiCache.getInstance().putRecordForDevice(scannedDevice, advertisement.name, advertisement.productType, advertisement.timestamp);
                        continue;
                    }

                    String name = new String(advertisement.localNameBytes);

                    if (Logger.isDebugEnabled()) {
                        Logger.debug(LOG_TAG, "\u8be5\u8bbe\u5907\u5df2\u6fc0\u6d3b: " + name);
                    }

                    // 普通锁
                    if (advertisement.getModelType() == 1) {

                        // 验证锁蓝牙广播包数据
                        AbstractLockInfo deviceInfo = DeviceRegistry.getInstance().getValidLockByUartDeviceInfo(advertisement);
                        // For a matched lock the name is set to the MAC address, and the status
                        // bytes and RSSI are refreshed before any unlock decision.
                        if (deviceInfo != null) {
                            deviceInfo.setName(advertisement.name);
                            deviceInfo.setStatusBytes(advertisement.modelBytes);
                            RssiCache.getInstance().putRecordForDevice(deviceInfo, advertisement.name, advertisement.productType, advertisement.timestamp);

                            // If the lock reports a wrong code, skip unlock task
                            if(deviceInfo.wrongCode) {
                                Logger.info(LOG_TAG, "The lock is abnormal, skip unlock task.");
                            } else {
                                // Auto unlock only for locks
                                if (advertisement.getModelType() == 1) {
                                    // RSSI must beat both the lock's own threshold and -90.
                                    // Example: with a threshold of -70, a reading of -65 passes,
                                    // while -75 is logged as too weak.
                                    if(advertisement.productType > deviceInfo.getRssiThreshold() && advertisement.productType > -90) {
                                        if (Logger.isDebugEnabled()) {
                                            Logger.verbose(LOG_TAG, "\u6dfb\u52a0\u5f00\u9501\u4efb\u52a1: ", advertisement.name, "[", name, "], RSSI: ", "" + advertisement.productType);
                                        }

                                        // unlockMode 2 means no automatic unlock for this
                                        // lock.
                                        boolean skip = deviceInfo.unlockMode == 2;

                                        // The checks are tried in order and the first one that
                                        // matches skips the task: unlockMode 2, a busy scheduler,
                                        // then, for locks without background unlock, isLocked()
                                        // false or the screen off, then an expired timed lock.
                                        if (skip) {
                                            // check if this lock support auto unlock, otherwise, skip it
                                            Logger.debug(LOG_TAG, "Lock doesn't support auto unlock, skip");
                                        } else if (TaskScheduler.getInstance().isBusy()) {
                                            // If busy, skip unlock task
                                            Logger.info(LOG_TAG, "Skipping auto unlock task...");
                                        } else if (!deviceInfo.allowsBackgroundUnlock() && !LockStatusHolder.getInstance().isLocked()) {
                                            // If not allow to auto unlock in the background, skip
                                            Logger.info(LOG_TAG, "Lock doesn't allow background unlocking, skip");
                                        } else if (!deviceInfo.allowsBackgroundUnlock() && !AppContextHolder.getInstance().isScreenOn()) {
                                            // If the screen is off, skip
                                            System.out.println("Skipping unlock task which doesn't allow background unlocking when screen if off...");
                                            Logger.info(LOG_TAG, "Skipping unlock task which doesn't allow background unlocking when screen if off...");
                                        } else if (deviceInfo instanceof TimedLockInfo && ((TimedLockInfo) deviceInfo).isExpired()) {
                                            if (Logger.isDebugEnabled()) {
                                                Logger.info(LOG_TAG, "Lock already expired: " + deviceInfo.getKey());
                                            }
                                        } else {
                                            // Create task for auto open
                                            AesUnlockTask task = null;
                                            // Locks that LockConfigManager allows get a
                                            // GuestEkeyUnlockV1 task, and all others a
                                            // GuestUnlockTask. Either task goes to TaskScheduler
                                            // with this service as its context.
                                            boolean isAllowed = LockConfigManager.getInstance().isLockAllowed(deviceInfo);
                                            if (isAllowed) {
                                                task = new GuestEkeyUnlockV1(deviceInfo);
                                            } else {
                                                task = new GuestUnlockTask(deviceInfo);
                                            }

                                            TaskScheduler.getInstance().setLockTask(this.service, deviceInfo, task);
                                        }

                                    } else {
                                        if (Logger.isDebugEnabled()) {
                                            Logger.info(LOG_TAG, "\u8be5\u8bbe\u5907\u4fe1\u53f7\u5f3a\u5ea6\u5c0f\u4e8e\u9608\u503c,\u4e0d\u5f00\u9501: " + deviceInfo.getRssiThreshold());
                                        }
                                    }
                                }
                            }

                            // notify the event handler
                            this.service.notifyDeviceFound(deviceInfo);

                            continue;
                        } else {
                            // A lock waiting to be accepted only gets its name updated. No RSSI is
                            // recorded and the listener is not notified.
                            deviceInfo = DeviceRegistry.getInstance().getToBeAcceptedLockByUartDeviceInfo(advertisement);

                            if (deviceInfo != null) {
                                deviceInfo.setName(advertisement.name);
                                continue;
                            }
                        }
                    }

                    // 串口网关
                    if (advertisement.getModelType() == 2) {
                        // 找到网关
                        Gateway gateway = DeviceRegistry.getInstance().getGatewayByBroadcastId(advertisement.deviceAddress);
                        // A gateway is looked up by the advertisement's deviceAddress, not its MAC
                        // address. When matched, its name and RSSI are updated and the listener is
                        // notified.
                        if (gateway != null) {
                            gateway.setName(advertisement.name);
                            RssiCache.getInstance().putRecordForDevice(gateway, advertisement.name, advertisement.productType, advertisement.timestamp);

                            this.service.notifyDeviceFound(gateway);

                            continue;
                        }
                    }

                    // record the unknown device
                    RssiCache.getInstance().putRecordFromBytes(advertisement.getModelType(), advertisement.localNameBytes, advertisement.name, advertisement.productType, advertisement.timestamp);

                    if (Logger.isDebugEnabled()) {
                        Logger.debug(LOG_TAG, "\u7528\u6237\u6ca1\u6709\u8be5\u8bbe\u5907\u7684\u4f7f\u7528\u6743\u9650: " + name);
                    }
                } catch (Exception ex) {
                    // A failure while handling one advertisement is logged and the loop moves on
                    // to the next.
                    Logger.error(LOG_TAG, "Error when handling device: " + ex.getMessage());
                    continue;
                }
            }

            // Returns the handler to idle after a stop request. It only logs and does not drain
            // advertisements left in the queue.
            this.state = 0;
            Logger.info(LOG_TAG, "UartDeviceHandler is stopped...");

            super.run();
        }

        /**
         * Called from the scan callback threads. The offer's boolean result is not checked, so an
         * offer that times out after queueTimeout drops the advertisement without a log entry.
         */
        public final void enqueue(BleAdvertisement advertisement) {
            try {
                if (Logger.isDebugEnabled()) {
                    Logger.verbose(LOG_TAG, "Adding a UartDeviceInfo to the queue, currently size: " + this.deviceQueue.size());
                }

                this.deviceQueue.offer(advertisement, queueTimeout, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, "Failed to add a UartDeviceInfo to the handler queue...");
            }
        }
    }
}
