/*
 * Binds the BLE service and starts the SDK services when the application is created, and holds the
 * shared LockSdk that the screens read.
 */
package com.sellaren.sdkdemo;

import android.app.Application;

import com.sellaren.ulocksdk.LockSdk;

public class SDKDemoApplication extends Application {
    
    private static LockSdk sdk;

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize and loadInstance read the application that bindBleService stores.
        LockSdk.bindBleService(this);
        LockSdk.startServices(this);
    }

    /**
     * Returns whatever setSdk last stored, which is null before any call.
     */
    public static LockSdk getSdk() {
        return sdk;
    }

    public static void setSdk(LockSdk sdk) {
        SDKDemoApplication.sdk = sdk;
    }
}
