/*
 * Reports a lock operation result with task type, error and lock.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedLock;

public interface LockOpCallback {
    void onLockOp(int taskType, int errorCode, String errorMessage, ActivatedLock activatedLock);
}
