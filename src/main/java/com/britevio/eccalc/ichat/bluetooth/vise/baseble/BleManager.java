/*
 * Keeps one BleManager for the whole process and one shared BleConfig. init must run first: it
 * stores the application context and the Bluetooth adapter. Without it, connect reports a failure
 * and connectByMac fails for lack of an adapter. Scans are run by the DeviceScanCallback passed
 * in, using that adapter and the config. connect keeps one DeviceMirror per device address in
 * insertion order, reuses it for later connects to the same address, and closes the earliest-added
 * mirror once the limit is reached.
 */
package com.britevio.eccalc.ichat.bluetooth.vise.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.SystemClock;

import com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.IConnectCallback;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.scan.DeviceScanCallback;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.DeviceMirror;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point of the Bluetooth LE helper: the shared settings (config), scanning, and the
 * connections to devices, one DeviceMirror per address, at most BleConfig.getMaxConnectCount().
 */
public class BleManager {

    private static final BleConfig CONFIG = new BleConfig();
    /**
     * volatile, so the double-checked locking in getInstance never hands out an instance that is
     * only half built.
     */
    private static volatile BleManager instance;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private final Map<String, DeviceMirror> mirrors = new LinkedHashMap<>();

    public static BleConfig config() {
        return CONFIG;
    }

    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (context == null) {
            return;
        }
        // The application context is kept where there is one, so the manager does not hold on to
        // an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Also works before init: with a null adapter, the callback reports onScanTimeout at once.
     */
    public void startScan(DeviceScanCallback scanCallback) {
        scanCallback.startScan(bluetoothAdapter, CONFIG);
    }

    public void stopScan(DeviceScanCallback scanCallback) {
        scanCallback.stopScan();
    }

    /**
     * synchronized because the mirror map is shared with disconnect and clear.
     */
    public synchronized void connect(BluetoothLeDevice device, IConnectCallback connectCallback) {
        if (context == null || device == null) {
            connectCallback.onConnectFailure(new BleException(BleException.CODE_OTHER, "not initialised or no device"));
            return;
        }
        DeviceMirror mirror = mirrors.get(device.getAddress());
        if (mirror == null) {
            // Evicts in insertion order. With a limit of 5 and five addresses mapped, connecting a
            // sixth closes and removes the first one added, then adds the sixth. A reused mirror
            // is never put again, so reconnecting does not move it to the end.
            while (CONFIG.getMaxConnectCount() > 0 && mirrors.size() >= CONFIG.getMaxConnectCount()) {
                Iterator<DeviceMirror> oldest = mirrors.values().iterator();
                oldest.next().close();
                oldest.remove();
            }
            mirror = new DeviceMirror(context, device, CONFIG);
            mirrors.put(device.getAddress(), mirror);
        }
        mirror.connect(connectCallback);
    }

    /** Connects to the device with this MAC address without scanning for it first. */
    public void connectByMac(String mac, IConnectCallback connectCallback) {
        // The address is upper-cased before checkBluetoothAddress, which accepts only upper-case
        // hex digits, so a lower-case address also passes.
        if (bluetoothAdapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
            connectCallback.onConnectFailure(new BleException(BleException.CODE_OTHER, "Bluetooth missing or bad address: " + mac));
            return;
        }
        // Builds a device record with RSSI 0 and no scan record, since no scan took place.
        connect(new BluetoothLeDevice(bluetoothAdapter.getRemoteDevice(mac.toUpperCase()), 0, null, SystemClock.elapsedRealtime()),
                connectCallback);
    }

    /** Disconnects every device (each reports onDisconnect(true)). */
    public synchronized void disconnect() {
        // Loops over a copy of the map's values. Each mirror only posts its disconnect to the main
        // thread, and the mirrors stay in the map so they can be reused.
        for (DeviceMirror mirror : new ArrayList<>(mirrors.values())) {
            mirror.disconnect();
        }
    }

    /** Drops every connection at once and forgets the devices. */
    public synchronized void clear() {
        // close only posts its work to each mirror's handler, so the map is already empty before
        // the connections are actually released.
        for (DeviceMirror mirror : mirrors.values()) {
            mirror.close();
        }
        mirrors.clear();
    }
}
