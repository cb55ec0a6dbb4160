package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

/**
 * This is a callback interface, which is used to get what devices are found.
 */
public interface DeviceListener {
    /**
     * This is called when a lock is found.
     *
     * @param activatedLock
     * 					The activated lock object.
     */
    public void onLockActivated(ActivatedLock activatedLock);

    /**
     * This called when a key is found.
     *
     * @param activatedKey
     * 					The activated key object.
     */
    public void onKeyActivated(ActivatedKey activatedKey);
}
