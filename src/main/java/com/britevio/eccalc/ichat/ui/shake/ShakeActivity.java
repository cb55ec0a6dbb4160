/*
 * Detects a hard shake from the accelerometer and plays a short sequence: a vibration, a sound and
 * two screen halves that split apart, then a second vibration, then the halves close and
 * ShakeDailActivity opens. Sensing starts in onStart, or in onLocationPermissionSuccess once the
 * location permission is granted when runtime permissions apply. onSensorChanged runs on the
 * sensor callback and starts a worker thread that only posts timed messages. ShakeHandler receives
 * those messages and does all vibration, sound and view work. The shaking flag ties these together
 * so that one shake runs the sequence only once.
 */
package com.britevio.eccalc.ichat.ui.shake;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;

import java.lang.ref.WeakReference;

public class ShakeActivity extends BaseActivity implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor sensor;
    private Vibrator vibrator;
    private SoundPool soundPool;
    private ShakeHandler handler;
    private LinearLayout topLayout, bottomLayout;
    private ImageView topLine, bottomLine;
    /**
     * Set when a shake is accepted and cleared only by message 3, so readings taken during the
     * roughly one-second sequence start nothing new.
     */
    private boolean shaking = false;
    /**
     * Id returned by SoundPool.load in startSensing, played by message 1.
     */
    private int soundId;

    /**
     * 内部类   弱引用
     */
    private class ShakeHandler extends Handler {
        private WeakReference<ShakeActivity> activityRef;
        private ShakeActivity activity;

        /**
         * Built in startSensing on the main thread, so the no-argument Handler constructor binds
         * it to that thread's looper; the worker thread in onSensorChanged can then post UI work
         * safely.
         */
        public ShakeHandler(ShakeActivity activity) {
            activityRef = new WeakReference<>(activity);
            if (activityRef != null) {
                this.activity = activityRef.get();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 starts the sequence: a 300 ms vibration, the sound played once at full
            // left and right volume with no loop and normal rate, the lines shown, and the halves
            // opened. Message 2 is a second vibration. Message 3 ends the sequence.
            switch (msg.what) {
                case 1:
                    activity.vibrator.vibrate(300);
                    activity.soundPool.play(activity.soundId, 1, 1, 0, 0, 1);
                    //初始显示图片
                    activity.topLine.setVisibility(View.VISIBLE);
                    activity.bottomLine.setVisibility(View.VISIBLE);
                    activity.animateLines(false);
                    break;
                case 2:
                    activity.vibrator.vibrate(300);
                    break;
                case 3:
                    // Clearing the flag re-arms detection at the same moment the halves start
                    // closing and the result screen is launched.
                    activity.shaking = false;
                    activity.animateLines(true);
                    openActivity(ShakeDailActivity.class);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_shake;
    }

    public void configView(Bundle savedInstanceState) {
        // Keeps the screen in portrait so the top and bottom halves stay vertical for the split
        // animation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.tintIcon(ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(ThemeUtil.getThemeColor());
        tvTitle.setText(InternationalizationHelper.getString("JX_shake"));
        initViews();
    }

    public void initData() {
    }

    private void initViews(){
        topLayout = (LinearLayout) findViewById(R.id.main_linear_top);
        bottomLayout = (LinearLayout) findViewById(R.id.main_linear_bottom);
        topLine = (ImageView) findViewById(R.id.main_shake_top_line);
        bottomLine = (ImageView) findViewById(R.id.main_shake_bottom_line);
        //初始不显示
        topLine.setVisibility(View.GONE);
        bottomLine.setVisibility(View.GONE);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // When runtime permissions apply, sensing waits for onLocationPermissionSuccess; otherwise
        // it starts at once.
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestLocationPermission(0);
        } else{
            startSensing();
        }
    }

    private void startSensing(){
        // The shake is matched by place: follow the phone's position now that it may be read.
        MyApplication.getApp().getLocationHelper().start();
        // A new handler is made on each start, so it always refers to this instance.
        handler=new ShakeHandler(ShakeActivity.this);
        //摇一摇活动
        //声音初始
        if(soundPool!=null){
            soundPool.release();
        }
        // A pool that allows at most one stream at a time, on the system stream.
        soundPool=new SoundPool(1,AudioManager.STREAM_SYSTEM,5);
        soundId=soundPool.load(this,R.raw.weichat_audio,1);

        //震动初始
        vibrator=(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        //传感器初始
        sensorManager= (SensorManager) getSystemService(Service.SENSOR_SERVICE);//获取传感器管理服务
        if(sensorManager!=null){
            sensor=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//获取加速度传感器
            // On a device without an accelerometer no listener is registered, so a shake never
            // triggers.
            if(sensor!=null){
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);//注册sensorManager侦听器
            }
        }
    }

    protected void onStop(){
        super.onStop();
        // Pairs with the registration in startSensing; when the screen comes back, onStart
        // registers the listener again.
        if(sensorManager!=null){//注销传感器监听
            sensorManager.unregisterListener(this);
        }
    }

    // 当传感器检测到的数据发生变化时就会调用这个方法
    @Override
    public void onSensorChanged(SensorEvent event){
        if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){//加速度
            float[] values=event.values;
            //values[0]:x轴方向的加速，values[1]:y轴方向的加速，values[2]:z轴方向的加速度
            float x=values[0];
            float y=values[1];
            float z=values[2];
            // Readings are in m/s², and gravity alone gives about 9.8 on a still phone, so only a
            // sharp movement passes. For example, x = 18.2 exceeds 17 and triggers, while a
            // resting z of about 9.8 does not.
            int medianValue=17;
            if(Math.abs(x)>medianValue||Math.abs(y)>medianValue||Math.abs(z)>medianValue){
                if(shaking){}//摇一摇完成前不重复触发
                else{
                    shaking = true;
                    // The delays run on a worker thread so they never block the main thread.
                    // Messages go out at about 0 ms, 500 ms and 1000 ms.
                    new Thread(){
                        public void run() {
                            super.run();
                            try {
                                Log.d(TAG, "onSensorChanged: 摇动");
                                handler.obtainMessage(1).sendToTarget();
                                sleep(500);
                                handler.obtainMessage(2).sendToTarget();
                                sleep(500);
                                handler.obtainMessage(3).sendToTarget();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor,int accuracy){
    }

    @Override
    public void onLocationPermissionSuccess(int code) {
        // This is the permission-granted path of onStart.
        startSensing();
    }

    void openActivity(Class<?> pClass){
        Intent intent = new Intent(this,pClass);
        startActivity(intent);
    }

    //打开关闭动画
    private void animateLines(boolean reverse) {
        // t and v are the start and end vertical offsets, as fractions of each layout's own
        // height. The bottom layout uses their negatives.
        float t, v;
        // When closing (reverse = true), the top half moves from -0.5 back to 0 and the bottom
        // half from +0.5 back to 0. When opening, the top half moves from 0 to -0.5 (up by half
        // its height) and the bottom half from 0 to +0.5 (down).
        if (reverse) {
            t = -0.5f;
            v = 0;
        } else {
            t = 0;
            v = -0.5f;
        }
        //上面的LinearLayout
        TranslateAnimation topTrans = new TranslateAnimation(  //移动控制
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, t,
                Animation.RELATIVE_TO_SELF, v
        );
        topTrans.setDuration(200);
        // Fill-after keeps the halves at their end offsets between message 1 and message 3.
        topTrans.setFillAfter(true);

        //下面的LinearLayout
        TranslateAnimation bottomTrans = new TranslateAnimation(  //移动控制
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -t,
                Animation.RELATIVE_TO_SELF, -v
        );
        bottomTrans.setDuration(200);
        bottomTrans.setFillAfter(true);
        // Only the closing animation hides the lines, and only once the halves have met again.
        if (reverse) {
            bottomTrans.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topLine.setVisibility(View.GONE);
                    bottomLine.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // Both halves start together and take 200 ms each.
        topLayout.startAnimation(topTrans);
        bottomLayout.startAnimation(bottomTrans);
    }
}
