/*
 * Reports a lock connection result with task type, error and lock.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedLock;

public interface LockConnectCallback {
    void onLockConnect(int taskType, int errorCode, String errorMessage, ActivatedLock activatedLock);
}
