/*
 * Delivers a BLE response payload with current and next task types and lock.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedLock;

public interface BleResponseCallback {
    void onResponse(int taskType, int nextTaskType, byte[] data, String macAddress,
                               ActivatedLock activatedLock);
}
