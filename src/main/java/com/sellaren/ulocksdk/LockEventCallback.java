/*
 * Reports a lock event with task type, error code, message and lock.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedLock;

public interface LockEventCallback {
    void onLockEvent(int taskType, int errorCode, String errorMessage, ActivatedLock activatedLock);
}
