/*
 * Runs GATT work for every device through one queue. Callers queue a GattOperation, and runNext
 * starts the head through BleGattManager and arms a timeout. Each event method broadcasts what
 * happened, then ends the current operation when its address and type match, which starts the
 * next. Every write to the queue and to currentOperation holds the operations lock. A disconnect
 * drops that device's queued work and fails its running operation.
 */
package com.sellaren.ulocksdk.core.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import unnamed.BleGattManager;
import unnamed.GattManager;
import unnamed.GattOperation;
import unnamed.Logger;

/**
 * Bound service that owns the GATT manager. GATT operations run one at a time from a queue, and
 * every GATT event is sent as a broadcast (package-local) with the device address in "ADDRESS";
 * each BaseBleConnection picks the ones for its address.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    /**
     * The standard Client Characteristic Configuration descriptor, which a client writes to turn a
     * characteristic's notifications or indications on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Actions of the broadcasts sent below; each carries ADDRESS, and the event methods add UUID,
     * VALUE, STATUS, RSSI or SCAN_RECORD as they apply.
     */
    public static final String ACTION_GATT_CONNECTED = "com.sellaren.ulocksdk.core.ble.gatt_connected";
    public static final String ACTION_GATT_DISCONNECTED = "com.sellaren.ulocksdk.core.ble.gatt_disconnected";
    public static final String ACTION_SERVICE_DISCOVERED = "com.sellaren.ulocksdk.core.ble.service_discovered";
    public static final String ACTION_CHARACTERISTIC_NOTIFICATION = "com.sellaren.ulocksdk.core.ble.characteristic_notification";
    public static final String ACTION_CHARACTERISTIC_WRITE = "com.sellaren.ulocksdk.core.ble.characteristic_write";
    public static final String ACTION_CHARACTERISTIC_CHANGED = "com.sellaren.ulocksdk.core.ble.characteristic_changed";
    public static final String ACTION_CHARACTERISTIC_READ = "com.sellaren.ulocksdk.core.ble.characteristic_read";
    public static final String ACTION_DEVICE_FOUND = "com.sellaren.ulocksdk.core.ble.device_found";

    /** An operation whose GATT callback does not come within this time is failed. */
    private static final long OPERATION_TIMEOUT_MS = 5000L;

    /** The BLE stack a characteristic comes from. */
    public enum Platform {
        ANDROID, BROADCOM, SAMSUNG
    }

    /**
     * The framework runs onCreate before onBind, so a bound client gets the manager made there,
     * never null.
     */
    public class LocalBinder extends Binder {
        public GattManager getGattManager() {
            return gattManager;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Waiting operations in FIFO order; also the lock for every change to currentOperation.
     */
    private final LinkedList<GattOperation> operations = new LinkedList<>();
    /**
     * Posts the timeouts on the main looper; onDestroy removes all its callbacks, so no timeout
     * fires after the service is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleGattManager gattManager;
    private String errorMessage;

    /** The operation now running; null while the queue is idle. */
    public volatile GattOperation currentOperation;

    /**
     * Leaves out ACTION_CHARACTERISTIC_READ and ACTION_DEVICE_FOUND, so a receiver registered with
     * only this filter gets neither read results nor scan results.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_SERVICE_DISCOVERED);
        filter.addAction(ACTION_CHARACTERISTIC_NOTIFICATION);
        filter.addAction(ACTION_CHARACTERISTIC_WRITE);
        filter.addAction(ACTION_CHARACTERISTIC_CHANGED);
        return filter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gattManager = new BleGattManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clearing under the lock means a thread completing an operation at the same moment sees
        // no current operation and an empty queue.
        synchronized (operations) {
            operations.clear();
            currentOperation = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void onBleNotSupported() {
        errorMessage = "BLE is not supported on this device.";
        Logger.error(TAG, errorMessage);
    }

    public void onBluetoothUnavailable() {
        errorMessage = "Bluetooth is not available on this device.";
        Logger.error(TAG, errorMessage);
    }

    /**
     * Starts the new operation at once only when nothing is running; otherwise it waits until the
     * running one completes. runNext re-checks under the lock, so two threads queueing together
     * start only one.
     */
    public void queueOperation(GattOperation operation) {
        synchronized (operations) {
            operations.add(operation);
            if (currentOperation != null) {
                return;
            }
        }
        runNext();
    }

    /**
     * Marks the head as current before starting it, so calls to queueOperation arriving meanwhile
     * only add to the queue.
     */
    private void runNext() {
        final GattOperation operation;
        synchronized (operations) {
            if (currentOperation != null || operations.isEmpty()) {
                return;
            }
            operation = operations.removeFirst();
            currentOperation = operation;
        }
        if (Logger.isEnabled()) Logger.debug(TAG, "Running GATT operation: " + operation);

        boolean started;
        // The default branch takes every other type, including the notification, stop-notification
        // and indication set-ups.
        switch (operation.type) {
            case CONNECT_GATT:
                started = gattManager.connect(operation.address, operation.connectMode);
                break;
            case DISCOVER_SERVICE:
                started = gattManager.discoverServices(operation.address);
                break;
            case READ_CHARACTERISTIC:
                started = gattManager.readCharacteristic(operation.address, operation.characteristic);
                break;
            case WRITE_CHARACTERISTIC:
                started = gattManager.writeCharacteristic(operation.address, operation.characteristic);
                break;
            default:
                started = gattManager.updateNotification(operation.address, operation.characteristic);
                break;
        }
        // A start refused by the manager fails at once and moves on; each refused operation in a
        // row adds one nested runNext call.
        if (!started) {
            onOperationComplete(operation.address, operation.type, false);
            return;
        }
        // The check is by identity. An operation started at 0 ms whose event arrives at 1000 ms
        // lets the next one start; at 5000 ms its timeout finds that next one current and does
        // nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentOperation == operation) {
                    Logger.warn(TAG, "GATT operation timeout: " + operation);
                    onOperationComplete(operation.address, operation.type, false);
                }
            }
        }, OPERATION_TIMEOUT_MS);
    }

    /**
     * Ends the current operation if it is for this address and starts the next one. A failed
     * notification set-up is reported as a notification that was not enabled.
     */
    public void onOperationComplete(String address, GattOperation.GattOperationType type, boolean success) {
        GattOperation operation;
        // A null address matches any current operation, and an event for another device leaves the
        // current one running. type is not compared here, so callers match it first, as
        // completeIfCurrent does.
        synchronized (operations) {
            operation = currentOperation;
            if (operation == null || (address != null && !address.equals(operation.address))) {
                return;
            }
            // Cleared before the broadcast and runNext, so a timeout firing later finds another
            // operation or none.
            currentOperation = null;
        }
        if (!success) {
            Logger.warn(TAG, "GATT operation failed: " + operation);
            if (operation.type == GattOperation.GattOperationType.CHARACTERISTIC_NOTIFICATION
                    || operation.type == GattOperation.GattOperationType.CHARACTERISTIC_INDICATION) {
                // Carries only ADDRESS and VALUE false, with no UUID or STATUS; a failed
                // stop-notification sends no broadcast.
                Intent intent = newIntent(ACTION_CHARACTERISTIC_NOTIFICATION, operation.address);
                intent.putExtra("VALUE", false);
                sendBroadcast(intent);
            }
        }
        runNext();
    }

    /**
     * Reads currentOperation without the lock; onOperationComplete re-checks it. An event with no
     * matching operation, such as a reply arriving after its timeout, only broadcasts.
     */
    private void completeIfCurrent(String address, GattOperation.GattOperationType... types) {
        GattOperation operation = currentOperation;
        if (operation == null || !operation.address.equals(address)) {
            return;
        }
        for (GattOperation.GattOperationType type : types) {
            if (operation.type == type) {
                onOperationComplete(address, type, true);
                return;
            }
        }
    }

    private Intent newIntent(String action, String address) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("ADDRESS", address);
        return intent;
    }

    public void onConnected(BluetoothDevice device) {
        String address = device.getAddress();
        sendBroadcast(newIntent(ACTION_GATT_CONNECTED, address));
        completeIfCurrent(address, GattOperation.GattOperationType.CONNECT_GATT);
    }

    public void onDisconnected(String address) {
        Intent intent = newIntent(ACTION_GATT_DISCONNECTED, address);
        intent.putExtra("STATUS", 0);
        sendBroadcast(intent);
        // Operations left for this device can no longer run.
        synchronized (operations) {
            // With write A and read B queued while discover A runs, a disconnect of A removes
            // write A, fails discover A, and read B starts.
            Iterator<GattOperation> iterator = operations.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().address.equals(address)) {
                    iterator.remove();
                }
            }
        }
        GattOperation operation = currentOperation;
        if (operation != null && operation.address.equals(address)) {
            onOperationComplete(address, operation.type, false);
        }
    }

    public void onServicesDiscovered(String address) {
        sendBroadcast(newIntent(ACTION_SERVICE_DISCOVERED, address));
        completeIfCurrent(address, GattOperation.GattOperationType.DISCOVER_SERVICE);
    }

    public void onNotificationChanged(String address, String uuid, boolean enabled, int status) {
        Intent intent = newIntent(ACTION_CHARACTERISTIC_NOTIFICATION, address);
        intent.putExtra("UUID", uuid);
        intent.putExtra("VALUE", enabled);
        intent.putExtra("STATUS", status);
        sendBroadcast(intent);
        // Both set-up and stop report through this event. The operation counts as successful
        // whatever status says; only a timeout or a disconnect fails it.
        completeIfCurrent(address, GattOperation.GattOperationType.CHARACTERISTIC_NOTIFICATION,
                GattOperation.GattOperationType.CHARACTERISTIC_STOP_NOTIFICATION);
    }

    public void onIndicationEnabled(String address, String uuid, int status) {
        Intent intent = newIntent(ACTION_CHARACTERISTIC_NOTIFICATION, address);
        intent.putExtra("UUID", uuid);
        intent.putExtra("VALUE", true);
        intent.putExtra("STATUS", status);
        sendBroadcast(intent);
        completeIfCurrent(address, GattOperation.GattOperationType.CHARACTERISTIC_INDICATION);
    }

    public void onCharacteristicWrite(String address, String uuid, int status) {
        Intent intent = newIntent(ACTION_CHARACTERISTIC_WRITE, address);
        intent.putExtra("UUID", uuid);
        intent.putExtra("STATUS", status);
        sendBroadcast(intent);
        completeIfCurrent(address, GattOperation.GattOperationType.WRITE_CHARACTERISTIC);
    }

    public void onCharacteristicRead(String address, String uuid, int status, byte[] value) {
        Intent intent = newIntent(ACTION_CHARACTERISTIC_READ, address);
        intent.putExtra("UUID", uuid);
        intent.putExtra("STATUS", status);
        intent.putExtra("VALUE", value);
        sendBroadcast(intent);
        completeIfCurrent(address, GattOperation.GattOperationType.READ_CHARACTERISTIC);
    }

    /**
     * Changes come unasked from the device, so no operation is completed here.
     */
    public void onCharacteristicChanged(String address, String uuid, byte[] value) {
        Intent intent = newIntent(ACTION_CHARACTERISTIC_CHANGED, address);
        intent.putExtra("UUID", uuid);
        intent.putExtra("VALUE", value);
        sendBroadcast(intent);
    }

    public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord, int source) {
        Intent intent = newIntent(ACTION_DEVICE_FOUND, device.getAddress());
        intent.putExtra("RSSI", rssi);
        intent.putExtra("SCAN_RECORD", scanRecord);
        sendBroadcast(intent);
    }
}
