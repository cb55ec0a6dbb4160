/*
 * Shows a small draggable overlay window with a running call timer. onCreate sizes the window and
 * adds the view; onStart registers for events, reads the intent extras and starts the chronometer.
 * Tapping the window reopens BaseWebRtcActivity with the same extras plus the timer base, then
 * stops the service. An IntValueHolder event with value 666 releases CallManager and stops the
 * service. onDestroy removes the overlay and unregisters from EventBus.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.call.IntValueHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatingWindowService extends Service {
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View floatingView;
    /**
     * A Chronometer base on the elapsedRealtime clock; 0 means the timer counts from the moment it
     * starts.
     */
    private long startTime;
    private int windowWidth;
    private int windowHeight;
    Chronometer timeView;
    private boolean isOnlyAudio;
    private boolean isSend;
    private String friendUserId;
    private int posX;
    private int posY;
    /**
     * The last* fields track the previous touch point for move deltas; the down* fields keep the
     * press point for telling a tap from a drag.
     */
    private int lastRawX = 0;
    private int lastRawY = 0;
    private int downRawX = 0;
    private int downRawY = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        initWindowParams();
        initView();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // onStart can run again for a later startService call, and EventBus throws if the same
        // subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        startTime = intent.getLongExtra("time", 0);
        startTimer();
        friendUserId = intent.getStringExtra("friend_user_id");
        isOnlyAudio = intent.getBooleanExtra("is_only_audio", true);
        isSend = intent.getBooleanExtra("is_send", false);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(IntValueHolder intValueHolder) {

        if (intValueHolder.value == 666) {
            CallManager.getInstance().release();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeFloatingView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //初始化悬浮窗参数
    private void initWindowParams() {

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        // For a screen 1080 px wide: 1080 * 0.8 / 4 = 216 px wide, and 216 * 4 / 3 = 288 px tall,
        // a 3:4 window.
        windowWidth = (int) (screenWidth * 0.8 / 4);
        windowHeight = windowWidth * 4 / 3;
        posY = 10;
        posX = 10;
        layoutParams = new WindowManager.LayoutParams();

        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE keeps key input with the app behind, and NOT_TOUCH_MODAL lets touches
        // outside the small window reach the windows underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With right gravity, x is the distance from the right edge, which is why the move handler
        // subtracts dx.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.x = posX;
        layoutParams.y = posY;
        layoutParams.width = windowWidth;
        layoutParams.height = windowHeight;
    }

    private void initView() {
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_call_window_layout, null);
        timeView = floatingView.findViewById(R.id.time_for_me);
        windowManager.addView(floatingView, layoutParams);
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN){//事件按下
                    // The press point seeds both the move delta and the tap-versus-drag check on
                    // release.
                    lastRawX = downRawX = (int) event.getRawX();
                    lastRawY = downRawY = (int) event.getRawY();
                }else if (MotionEvent.ACTION_UP == action){//事件抬起

                    int upRawX = (int) event.getRawX() - downRawX;
                    int upRawY = (int) event.getRawY() - downRawY;
                    // Example: down at (100,200) and up at (103,204) gives 3 and 4, so it counts
                    // as a tap and returns false, which lets the click fire. Up at (110,200) gives
                    // 10 > 5, so the event is consumed and no click happens.
                    if (Math.abs(upRawX) > 5|| Math.abs(upRawY) > 5) {
                        return true;
                    }
                }else if (MotionEvent.ACTION_MOVE == action){//事件移动
                    int dx = (int) event.getRawX() - lastRawX;
                    int dy = (int) event.getRawY() - lastRawY;

                    // 更新view在屏幕中的坐标位置（窗口靠右对齐，x 方向取反）
                    layoutParams.x = layoutParams.x - dx;
                    // Raw screen deltas keep working while the window itself moves; view-local
                    // coordinates would shift with it.
                    layoutParams.y = layoutParams.y + dy;
                    windowManager.updateViewLayout(floatingView, layoutParams);

                    // Each delta is measured from the previous move event, not from the press
                    // point, so the window follows the finger step by step.
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                }
                return false;
            }
        });
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCallActivity();
                // Stopping the service makes onDestroy remove the overlay once the full call
                // screen is open.
                stopSelf();
            }
        });
    }

    private void removeFloatingView() {
        if (floatingView != null && windowManager != null) {
            // Removes the view at once rather than at a later layout pass, so the window is gone
            // before the service finishes dying.
            windowManager.removeViewImmediate(floatingView);
        }
    }

    public void startTimer() {
        timeView.setVisibility(View.VISIBLE);
        // A passed startTime continues an earlier count. Example: a base 65 s before now shows
        // 01:05 at once.
        if (startTime == 0) {
            timeView.setBase(SystemClock.elapsedRealtime());//开始计时时间
        } else {
            timeView.setBase(startTime);
        }
        // "%s" shows only the elapsed time, with no extra text.
        timeView.setFormat("%s");
        timeView.start();
    }

    private void openCallActivity() {
        Intent intent = new Intent(getBaseContext(),BaseWebRtcActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passes the current base back, so the call screen can continue the same count; this
        // mirrors the "time" extra read in onStart.
        intent.putExtra("time", timeView.getBase());
        intent.putExtra("friend_user_id", friendUserId);
        intent.putExtra("is_only_audio", isOnlyAudio);
        intent.putExtra("is_send", isSend);
        intent.putExtra("come_big", true);
        getApplication().startActivity(intent);
    }

}
