/*
 * No-op call service: starting and stopping only log and succeed, every query reports no call, and
 * opening a call screen does nothing.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.util.Log;

import org.doubango.ngn.services.impl.NgnBaseService;

public class NullCallService extends NgnBaseService implements CallService {
    private static final String logTag = NullCallService.class.getCanonicalName();

    private int state = -1;
    private final String[] buffer = new String[4];

    @Override
    public boolean start() {
        Log.d(logTag, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Log.d(logTag, "stopping...");
        return true;
    }

    /**
     * Always false, as there is no call behind this service; getCallSession always returns null.
     */
    @Override
    public boolean isInCall() {
        return false;
    }

    @Override
    public boolean openCallActivity(Class<? extends Activity> IntentClazz, String contact) {
        return false;
    }

    @Override
    public boolean isCallingWith(String number) {
        return false;
    }

    @Override
    public CallScreen getCallSession() {
        return null;
    }
}
