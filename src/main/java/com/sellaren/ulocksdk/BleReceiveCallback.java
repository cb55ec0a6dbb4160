/*
 * Delivers received BLE bytes with current and next task types and lock.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedLock;

public interface BleReceiveCallback {
    void onData(int taskType, int nextTaskType, byte[] data, String macAddress,
                                    ActivatedLock activatedLock);
}
