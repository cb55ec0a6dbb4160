package com.britevio.eccalc.ichat.bluetooth.vise.baseble.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices one scan found, one entry per address (the latest sighting), in the order found.
 */
public class BluetoothLeDeviceStore {

    private final Map<String, BluetoothLeDevice> devices = new LinkedHashMap<>();

    /** @return true when the address was not seen before. */
    public synchronized boolean addDevice(BluetoothLeDevice device) {
        return devices.put(device.getAddress(), device) == null;
    }

    public synchronized List<BluetoothLeDevice> getDeviceList() {
        return new ArrayList<>(devices.values());
    }

    public synchronized void clear() {
        devices.clear();
    }
}
