/*
 * An abstract Android Service that owns a map of open connections keyed by a numeric id string.
 * initBluetooth looks up the system Bluetooth manager and adapter. connect checks the device,
 * takes the shared GattManager from AppContextHolder and registers a new UartConnection.
 * isConnectionLimitReached first purges finished entries or asks the rest to disconnect again, and
 * closeAllConnections, also run from onDestroy, closes and drops them all. Failures return false
 * or null and leave a message in errorMessage for getErrorMessage; the methods that touch the map
 * synchronize on the service instance.
 */
package com.sellaren.ulocksdk.core.uart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.sellaren.ulocksdk.core.ble.BleService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.AppContextHolder;
import unnamed.BaseBleConnection;
import unnamed.BaseDevice;
import unnamed.BleConnection;
import unnamed.GattManager;
import unnamed.LockTask;
import unnamed.Logger;
import unnamed.UartConnection;

public abstract class UartBaseService extends Service {
    private final static String TAG = "UartBaseService";

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Keyed by the decimal text of each connection id; the map is only touched inside synchronized
     * methods.
     */
    private Map<String, BleConnection> connections = new HashMap<>();

    /**
     * Set only on failure paths of initBluetooth and connect and never cleared on success, so it
     * can hold an older message.
     */
    protected String errorMessage;

    public final synchronized boolean initBluetooth() {

        // The manager is looked up once and cached, while the adapter is re-read on every call.
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                this.errorMessage = "\u65e0\u6cd5\u521d\u59cb\u5316\u84dd\u7259\u6a21\u5757";
                Logger.error(TAG, this.errorMessage);
                return false;
            }
        }

        if (Logger.isDebug())
            Logger.debug(TAG, "Obtaining a BluetoothAdapter...");
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();

        if (this.bluetoothAdapter == null) {
            this.errorMessage = "\u65e0\u6cd5\u83b7\u53d6\u84dd\u7259\u6a21\u5757\u4fe1\u606f";
            Logger.error(TAG, this.errorMessage);
            return false;
        }

        return true;
    }

    @Override
    public synchronized void onDestroy() {
        // Connections are closed before the base Service teardown runs.
        closeAllConnections();
        super.onDestroy();
    }

    public final synchronized void closeAllConnections() {
        if (this.connections.size() > 0) {
            // Only BaseBleConnection entries can be closed here; the clear below drops every entry
            // regardless of type.
            for (Map.Entry<String, BleConnection> entry : this.connections.entrySet()) {
                BleConnection connection = entry.getValue();
                if (connection instanceof BaseBleConnection)
                    ((BaseBleConnection) connection).close();
            }
            this.connections.clear();
        }
    }

    public final synchronized UartConnection connect(BaseDevice device, LockTask task, int timeout) {
        if (device == null) {
            this.errorMessage = "\u7f3a\u5c11\u76f8\u5173\u8bbe\u5907\u4fe1\u606f";
            Logger.error(TAG, this.errorMessage);
            return null;
        }
        // A null or empty name counts as a missing address, and the call fails before touching
        // Bluetooth.
        if (device.getName() == null || "".equals(device.getName())) {
            this.errorMessage = "\u7f3a\u5c11\u8bbe\u5907\u5730\u5740\u4fe1\u606f";
            Logger.error(TAG, errorMessage);
            return null;
        }

        AppContextHolder holder = AppContextHolder.getInstance();
        GattManager manager;
        if (holder.application == null) {
            Logger.error(AppContextHolder.logTag, "No application info.");
            manager = null;
        } else {
            // 蓝牙服务未连接时重新绑定
            if (holder.gattManager == null) {
                Logger.info(AppContextHolder.logTag, "Starting BLE service again...");
                Intent intent = new Intent(holder.application, BleService.class);
                // bindService returns without waiting for the service to connect. The manager read
                // right after therefore normally still holds null, and this call fails; the rebind
                // only helps later calls.
                holder.application.bindService(intent, holder.bleServiceConnection, Context.BIND_AUTO_CREATE);
            }
            manager = holder.gattManager;
        }
        if (manager == null) {
            this.errorMessage = "\u7f3a\u5c11\u84dd\u7259\u670d\u52a1\u4fe1\u606f";
            Logger.error(TAG, this.errorMessage);
            return null;
        }

        // The current millisecond time, advanced past any id already in the map, serves as the
        // connection id and, as a string, as its map key.
        long id = System.currentTimeMillis();
        // Example: two calls in the same millisecond 1700 get the ids "1700" and "1701".
        while (this.connections.containsKey("" + id))
            id++;
        UartConnection connection = new UartConnection(this, task, id, manager, device, timeout);
        this.connections.put("" + id, connection);

        return connection;
    }

    private synchronized void removeDisconnected() {
        if (this.connections == null || this.connections.size() == 0)
            return;

        if (Logger.isDebug())
            Logger.info(TAG, "Clearing disconnected Connection, size: " + this.connections.size());

        // An explicit iterator lets entries be removed inside the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, BleConnection>> iterator = this.connections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BleConnection> entry = iterator.next();

            BleConnection abc = entry.getValue();
            // Entries that are not BaseBleConnection stay in the map untouched and still count
            // toward the limit.
            if (!(abc instanceof BaseBleConnection))
                continue;

            BaseBleConnection connection = (BaseBleConnection) abc;
            // 状态为 6 的连接被移除，其余的再次断开
            if (connection == null || connection.getConnectionState() == 6) {
                iterator.remove();
            } else {
                if (Logger.isDebug())
                    Logger.info(TAG, "Try to disconnect again: " + connection.getConnectionId());
                // Connections not in state 6 stay in the map and get another disconnect request.
                // They keep counting toward the size until a later pass finds them in state 6.
                connection.disconnect(0L);
            }
        }

        if (Logger.isDebug())
            Logger.info(TAG, "Finish clearing disconnected Connection, size: " + this.connections.size());
    }

    public final synchronized boolean isConnectionLimitReached() {
        removeDisconnected();
        // True only when more than three entries remain after the purge: 3 entries give false, 4
        // give true.
        return this.connections.size() > 3;
    }

    public final String getErrorMessage() {
        // This read is not synchronized, so it may not yet see a message written by another
        // thread.
        return this.errorMessage;
    }

}
