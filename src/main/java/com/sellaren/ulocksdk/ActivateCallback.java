/*
 * Reports a device task's outcome with error code and message, the activated device and its
 * handle.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.DeviceHandle;

public interface ActivateCallback {
    void onDeviceResult(int taskType, int errorCode, String errorMessage,
                        ActivatedDevice activatedDevice, DeviceHandle handle);
}
