/*
 * Reports a device authentication result: task type, error code and message, handle and device.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.DeviceHandle;

public interface DeviceAuthCallback {
    void onDeviceAuth(int taskType, int errorCode, String errorMessage, DeviceHandle handle, ActivatedDevice device);
}
