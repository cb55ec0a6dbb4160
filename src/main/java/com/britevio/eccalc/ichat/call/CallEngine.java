/*
 * Extends the doubango NGN engine with a lazily created shared instance and a call service that
 * falls back to a no-op implementation; start and stop just defer to the base engine.
 */
package com.britevio.eccalc.ichat.call;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.NgnNativeService;

public class CallEngine extends NgnEngine {
    private static final String TAG = CallEngine.class.getCanonicalName();

    private CallService service;

    public static NgnEngine getSharedEngine() {
        // While the inherited sInstance is null, a new CallEngine is stored there, and every later
        // call returns that engine.
        if (sInstance == null) {
            sInstance = new CallEngine();
        }
        return sInstance;
    }

    @Override
    public boolean start() {
        return super.start();
    }

    @Override
    public boolean stop() {
        return super.stop();
    }

    public CallService getCallService() {
        if (service == null) {
            service = new NullCallService();
        }
        return service;
    }

    @Override
    public Class<? extends NgnNativeService> getNativeServiceClass() {
        return null;
    }
}
