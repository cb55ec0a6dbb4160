package com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback;

import com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.BluetoothGattChannel;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.BluetoothLeDevice;

/**
 * Result of an operation on a channel (write, read, enabling notifications) or a notification
 * received on it. Called on the main thread.
 */
public interface IBleCallback {
    void onSuccess(byte[] data, BluetoothGattChannel channel, BluetoothLeDevice device);

    void onFailure(BleException exception);
}
