/*
 * Binds a device name to its LockManager core; construction throws when the lookup returns null,
 * so every handle holds a core.
 */
package com.sellaren.ulocksdk.device;

import unnamed.LockManager;

public class DeviceHandle {
    private String name;
    private Object core;

    public DeviceHandle(String name) throws Exception {
        this.name = name;
        this.core = LockManager.getInstance().getDeviceFor(this);
        if (this.core == null) {
            throw new Exception("Cannot find core object.");
        }
    }

    public String getName() {
        return this.name;
    }
}
