/*
 * Reports screen-on, screen-off and unlock events to one listener. startListening stores the
 * listener, registers the inner receiver on the given context, and then reports the current screen
 * state at once. That way the listener learns the starting state without waiting for a broadcast.
 * Later events reach it through the receiver. stopListening unregisters that same receiver, so it
 * belongs after a startListening call.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * 屏幕状态监听
 *
 */
public class ScreenStateMonitor {
    private Context context;
    private ScreenStateListener listener;
    /**
     * Created once in the constructor and reused, so registering and unregistering both act on the
     * same receiver object.
     */
    private ScreenReceiver screenReceiver;

    public ScreenStateMonitor(Context context) {
        this.context = context;
        screenReceiver = new ScreenReceiver();
    }

    /**
     * 启动屏幕广播接收者
     */
    public void startListening(ScreenStateListener l) {
        listener = l;
        registerScreenReceiver();
        dispatchScreenState();
    }


    /**
     * 分发屏幕状态
     */
    private void dispatchScreenState() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager.isScreenOn()) {//亮屏
            if (listener != null) {
                listener.onScreenOn();
            }
        } else {   //熄屏
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }

    /**
     * 停止屏幕广播接收者
     */
    public void stopListening() {
        // Android throws if this receiver is not currently registered, so call this only after
        // startListening and only once for each start.
        context.unregisterReceiver(screenReceiver);
    }

    /**
     * 注册广播
     *
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);  //打开
        filter.addAction(Intent.ACTION_SCREEN_OFF);  //关闭
        // USER_PRESENT arrives when the user unlocks the device and is passed on as onUserPresent.
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
    }

    /**
     * 屏幕状态的接收者
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private String lastAction = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            lastAction = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {//亮屏
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {//熄屏
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(lastAction)) {//解锁
                listener.onUserPresent();
            }
        }
    }

    /**
     * 屏幕状态的监听者
     */
    public interface ScreenStateListener {//返回给调用者屏幕状态信息
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
