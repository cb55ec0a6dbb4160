/*
 * Runs one BluetoothLeScanner scan and reports it through an IScanCallback on the main thread.
 * Each raw result becomes a BluetoothLeDevice and is posted to the main handler, where the store
 * filters repeats and the scanning flag drops results that arrive after a stop. The timeout and
 * repeat tasks go through the same handler, and every stop path removes the task that could
 * otherwise still fire.
 */
package com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.britevio.eccalc.ichat.bluetooth.vise.baseble.BleConfig;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDevice;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDeviceStore;

/**
 * One Bluetooth LE scan (BleManager.startScan / stopScan): reports each device once to its
 * IScanCallback, ends by timeout (onScanTimeout, then again after the repeat interval when one is
 * set) or by stopScan (onScanFinish).
 */
public class DeviceScanCallback {

    private static final String TAG = "DeviceScanCallback";

    private final IScanCallback scanCallback;
    /**
     * Cleared through the handler at each start. The clear is queued before any result of the new
     * scan, because those results are posted later to the same queue.
     */
    private final BluetoothLeDeviceStore store = new BluetoothLeDeviceStore();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private BluetoothAdapter adapter;
    private BleConfig config;
    /**
     * True only from a successful scanner.startScan until the next stop. stopLeScan uses it so
     * each scan is stopped and reported only once.
     */
    private boolean scanning;

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothLeDevice device = new BluetoothLeDevice(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes(), SystemClock.elapsedRealtime());
            handler.post(() -> {
                // Checked on the main thread, so a result posted before stopScan but run after it
                // is dropped.
                if (scanning && store.addDevice(device)) {
                    scanCallback.onDeviceFound(device);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed: " + errorCode);
            // A failed scan is handled like a timeout, so a set repeat interval also schedules
            // another attempt.
            handler.post(DeviceScanCallback.this::timeout);
        }
    };

    private final Runnable timeoutTask = this::timeout;
    private final Runnable repeatTask = () -> startScan(adapter, config);

    public DeviceScanCallback(IScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public boolean isScanning() {
        return scanning;
    }

    public BluetoothLeDeviceStore getDeviceStore() {
        return store;
    }

    /** Starts scanning; without an enabled adapter the scan times out at once. */
    public void startScan(BluetoothAdapter adapter, BleConfig config) {
        this.adapter = adapter;
        this.config = config;
        // Cancels any pending repeat, so a manual start takes the place of the scheduled one.
        handler.removeCallbacks(repeatTask);
        // When a scan is already running, a second start only updates the adapter and config used
        // by the next repeat.
        if (scanning) {
            return;
        }
        handler.post(store::clear);
        try {
            scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner == null) {
                Log.e(TAG, "Bluetooth is off or missing");
                handler.post(scanCallback::onScanTimeout);
                return;
            }
            scanner.startScan(leScanCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to scan", e);
            handler.post(scanCallback::onScanTimeout);
            return;
        }
        // Set only after startScan has returned, so the failure paths above leave stopScan and
        // timeout with nothing to stop.
        scanning = true;
        // With the default of 20000, the scan ends after 20 s with onScanTimeout; 0 or -1 leaves
        // it running until stopScan.
        if (config.getScanTimeout() > 0) {
            handler.postDelayed(timeoutTask, config.getScanTimeout());
        }
    }

    private boolean stopLeScan() {
        // Removed first, even when no scan is running, so an old timeout cannot fire after a stop.
        handler.removeCallbacks(timeoutTask);
        if (!scanning) {
            return false;
        }
        scanning = false;
        try {
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
        } catch (RuntimeException e) {
            // the adapter was turned off meanwhile, or the permission withdrawn
            Log.w(TAG, "stopScan: " + e);
        }
        return true;
    }

    private void timeout() {
        if (stopLeScan()) {
            scanCallback.onScanTimeout();
            // Only timeouts repeat. With an interval of 5000, a new scan starts 5 s after each
            // timeout until stopScan removes the task.
            if (config != null && config.getScanRepeatInterval() > 0) {
                handler.postDelayed(repeatTask, config.getScanRepeatInterval());
            }
        }
    }

    public void stopScan() {
        // onScanFinish is posted only if a scan was running; stopping an idle scan reports
        // nothing.
        handler.removeCallbacks(repeatTask);
        if (stopLeScan()) {
            handler.post(() -> scanCallback.onScanFinish(store));
        }
    }
}
