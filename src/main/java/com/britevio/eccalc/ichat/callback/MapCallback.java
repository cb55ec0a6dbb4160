/*
 * Single-method callback that hands the caller a result map keyed by strings.
 */
package com.britevio.eccalc.ichat.callback;

import java.util.Map;

public interface MapCallback {
    void onResult(Map<String, Object> result);
}
