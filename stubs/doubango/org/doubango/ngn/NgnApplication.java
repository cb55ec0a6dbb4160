// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// the Application base that keeps the process context for the engine's services. In this app it
// sits on briribex's ApplicationBase, whose instance MyApplication's start reads.
package org.doubango.ngn;

import android.content.Context;

import com.briribex.activity.application.ApplicationBase;

public abstract class NgnApplication extends ApplicationBase {
    private static NgnApplication sInstance;

    public NgnApplication() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static NgnApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance == null ? null : sInstance.getApplicationContext();
    }
}
