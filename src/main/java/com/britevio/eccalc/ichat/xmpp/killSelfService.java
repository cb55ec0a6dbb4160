/*
 * A started service that stores the PackageName extra and, 2000 ms later, logs a message asking
 * the user to open the app by hand. It does no other work and does not support binding.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class killSelfService extends Service {
    private String packageName;
    private Handler handler = new Handler();
    private static long delayMillis = 2000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent leaves the package name null instead of failing.
        packageName = intent != null ? intent.getStringExtra("PackageName") : null;
        // 延迟后输出启动失败日志
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("xuan", "启动失败，请手动打开全球聊");
            }
        }, delayMillis);
        return super.onStartCommand(intent, flags, startId);
    }
}
