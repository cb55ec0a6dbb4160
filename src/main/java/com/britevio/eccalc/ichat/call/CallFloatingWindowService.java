package com.britevio.eccalc.ichat.call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.britevio.eccalc.ichat.R;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnStringUtils;

/**
 * A minimized SIP call: a small draggable window over other apps showing the call's running time.
 * A tap reopens the call screen (openCallScreen) and closes the window; the window also closes when
 * its call ends.
 */
abstract class CallFloatingWindowService extends Service {

    private static final String TAG = "CallFloatingWindow";

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View floatingView;
    private Chronometer timeView;
    private BroadcastReceiver inviteReceiver;
    private int lastRawX, lastRawY, downRawX, downRawY;

    /** Id of the call session the window stands for. */
    protected abstract String sessionId();

    protected abstract void openCallScreen();

    protected NgnAVSession getSession() {
        return NgnAVSession.getSession(NgnStringUtils.parseLong(sessionId(), -1L));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.x = 10;
        layoutParams.y = 10;
        layoutParams.width = (int) (metrics.widthPixels * 0.8 / 4);
        layoutParams.height = layoutParams.width * 4 / 3;

        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_call_window_layout, null);
        timeView = floatingView.findViewById(R.id.time_for_me);
        try {
            windowManager.addView(floatingView, layoutParams);
        } catch (RuntimeException e) {
            // no permission to draw over other apps: go back to the call screen instead
            Log.e(TAG, "cannot show the floating window", e);
            floatingView = null;
            openCallScreen();
            stopSelf();
            return;
        }
        floatingView.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                lastRawX = downRawX = (int) event.getRawX();
                lastRawY = downRawY = (int) event.getRawY();
            } else if (action == MotionEvent.ACTION_UP) {
                // a release more than 5 px away is a drag, not a tap
                if (Math.abs(event.getRawX() - downRawX) > 5 || Math.abs(event.getRawY() - downRawY) > 5) {
                    return true;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                layoutParams.x -= (int) event.getRawX() - lastRawX;   // x counts from the right edge
                layoutParams.y += (int) event.getRawY() - lastRawY;
                windowManager.updateViewLayout(floatingView, layoutParams);
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
            }
            return false;
        });
        floatingView.setOnClickListener(v -> {
            openCallScreen();
            stopSelf();
        });

        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null || args.getSessionId() != NgnStringUtils.parseLong(sessionId(), -1L)) {
                    return;
                }
                NgnAVSession session = NgnAVSession.getSession(args.getSessionId());
                if (session == null || session.getState() == NgnInviteSession.InviteState.TERMINATED) {
                    stopSelf();
                }
            }
        };
        registerReceiver(inviteReceiver, new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NgnAVSession session = getSession();
        if (session != null && session.getState() == NgnInviteSession.InviteState.TERMINATED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (timeView != null) {
            // "time" (or else the session's) is the call's start in wall-clock milliseconds
            long start = intent != null ? intent.getLongExtra("time", 0L) : 0L;
            if (start <= 0 && session != null) {
                start = session.getStartTime();
            }
            long elapsed = start > 0 ? Math.max(0L, System.currentTimeMillis() - start) : 0L;
            timeView.setBase(SystemClock.elapsedRealtime() - elapsed);
            timeView.setFormat("%s");
            timeView.setVisibility(View.VISIBLE);
            timeView.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (inviteReceiver != null) {
            unregisterReceiver(inviteReceiver);
            inviteReceiver = null;
        }
        if (floatingView != null && windowManager != null) {
            windowManager.removeViewImmediate(floatingView);
            floatingView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
