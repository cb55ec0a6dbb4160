/*
 * Reports a lock task result with task type, error and lock.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedLock;

public interface LockTaskCallback {
    void onLockTask(int taskType, int errorCode, String errorMessage, ActivatedLock activatedLock);
}
