package com.britevio.eccalc.ichat.bluetooth.vise.baseble.callback;

import com.britevio.eccalc.ichat.bluetooth.vise.baseble.core.DeviceMirror;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.exception.BleException;

/**
 * Outcome of connecting to a device. Called on the main thread.
 */
public interface IConnectCallback {
    /** Connected, and the device's GATT services are discovered. */
    void onConnectSuccess(DeviceMirror deviceMirror);

    void onConnectFailure(BleException exception);

    /** @param isActive true when this side asked for the disconnection. */
    void onDisconnect(boolean isActive);
}
