/*
 * Reports a key task result with error code, message and activated key.
 */
package com.sellaren.ulocksdk;

import com.sellaren.ulocksdk.device.ActivatedKey;

public interface ResultCallback {
    void onKeyResult(int taskType, int errorCode, String errorMessage,
                        ActivatedKey activatedKey);
}
