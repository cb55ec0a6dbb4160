package com.britevio.eccalc.ichat.bluetooth.vise.baseble.model;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth LE device as a scan saw it: the device, its signal strength, its advertisement and
 * when it was seen.
 */
public class BluetoothLeDevice {

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestamp;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The MAC address. */
    public String getAddress() {
        return device.getAddress();
    }

    /** The advertised name, or "" when there is none. */
    public String getName() {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            // no BLUETOOTH_CONNECT permission: the name stays unknown
        }
        return name == null ? "" : name;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "BluetoothLeDevice{" + getName() + " " + getAddress() + " rssi=" + rssi + "}";
    }
}
