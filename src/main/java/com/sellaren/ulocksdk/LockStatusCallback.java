/*
 * Reports lock status with task type, error code, message and lock.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedLock;

public interface LockStatusCallback {
    void onLockStatus(int taskType, int errorCode, String errorMessage, ActivatedLock activatedLock);
}
