package com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback.scan;

import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDevice;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDeviceStore;

/**
 * What a scan reports. Called on the main thread.
 */
public interface IScanCallback {
    /** A device seen for the first time in this scan. */
    void onDeviceFound(BluetoothLeDevice device);

    /** The scan was stopped; store holds what it found. */
    void onScanFinish(BluetoothLeDeviceStore store);

    /** The scan ran for the configured time without being stopped. */
    void onScanTimeout();
}
