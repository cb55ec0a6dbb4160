/*
 * Application object for the chat app that starts background services, push channels and SDKs in
 * onCreate and then serves as a process-wide store for session state. Static fields hold the
 * instance, the context and foreground/background flags that other code reads. Login identity,
 * password and tokens are read from LoginPrefs on each call, while the current user is loaded from
 * a JSON copy there or, failing that, from the user DAO. Files go into folders created once by
 * lazyInit, bitmaps go into an LRU cache, and uncaught crashes are logged to a file before the
 * process either shows an error screen or restarts.
 */
package com.britevio.eccalc.ichat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.LruCache;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.alibaba.fastjson.JSON;
import com.briribex.activity.application.ApplicationBase;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.britevio.eccalc.ichat.adapter.FlagHolder;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Industry;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.config.SdkConfig;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.UserDao;
import com.britevio.eccalc.ichat.module.live.CloudLiveManage;
import com.britevio.eccalc.ichat.net.RequestManager;
import com.britevio.eccalc.ichat.ui.WelcomeActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThreadManager;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.xmpp.helloDemon.Daemon;
import com.britevio.eccalc.ichat.xmpp.helloDemon.TraceServiceImpl;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.rtmp.TXLiveBase;
import com.sellaren.ulocksdk.LockSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.doubango.ngn.NgnApplication;
import org.greenrobot.eventbus.EventBus;

/**
 * Installed as the default uncaught-exception handler in onCreate, so crashes on any thread end up
 * in uncaughtException below.
 */
public class MyApplication extends NgnApplication implements Thread.UncaughtExceptionHandler {

    /**
     * Set in onCreate after lazyInit has run, so getApp, getInstance and getContext return null to
     * anything called before that point.
     */
    private static MyApplication app;
    private static Context appContext;
    private static LockSdk lockSdk;
    /**
     * Filled by collectDeviceInfo during a crash and written out by saveCrashLog; keys are
     * versionName, versionCode and the field names of android.os.Build.
     */
    private Map<String, String> deviceInfo = new HashMap<>();

    /**
     * Created empty in onCreate and never cleared here, so it lives as long as the process.
     */
    public static Map<String, Long> userTimestamps;
    /**
     * True once the started-activity count falls to zero; set back to false only when the count
     * rises from zero while suspendAutoLogout is false.
     */
    public static boolean inBackground;
    /**
     * While true, foreground and background switches still change the activity count, but no
     * FlagHolder events are posted.
     */
    public static boolean suspendAutoLogout;

    /**
     * Internal names for the app-specific external folders, filled by initAppDirs; they stay null
     * if external storage is unavailable at that moment.
     */
    public String rootDir;
    public String picturesDir;
    public String voicesDir;
    public String videosDir;
    public String filesDir;

    /**
     * Filled by initExternalDirs from the same getExternalFilesDir calls as the fields above, so
     * each pair holds the same paths.
     */
    public String externalRootDir;
    public String externalPicturesDir;
    public String externalMusicDir;
    public String externalMoviesDir;
    public String externalDownloadsDir;

    public String buildTag;

    /**
     * 缓存大小
     */
    public static int cacheSize;
    /**
     * 是否为debug版
     */
    public static boolean isDebugBuild;
    /**
     * Guards lazyInit so folder creation, the image cache and Firebase setup run at most once per
     * process, however many callers ask for it.
     */
    private boolean initialized = false;

    /**
     * Main-looper handler created in initUmengPush; the push callbacks use it to show toasts on
     * the UI thread.
     */
    private Handler mainHandler;

    public static MyApplication getApp() {
        return app;
    }

    public static MyApplication getInstance() {
        return app;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Same object as getMessageHelper, which creates the AppConfig singleton on first use.
     */
    public AppConfig getConfig() {
        return getMessageHelper();
    }

    /** When the access token of the session runs out, in milliseconds. */
    public long startTime;
    /** The user id of the session, set by saveLoginUser. */
    public String loginUserId;
    /** Set when the server's look-up of the phone's IP address answered China (ProcessorService). */
    public boolean isFirstLaunch;

    /**
     * Reads LoginPrefs on every call, so it can differ from the loginUserId field, which is set
     * only by saveLoginUser.
     */
    public String getLoginUserId() {
        return getUserId();
    }

    /** Makes sure the app's folders and caches exist (lazyInit) before files are written. */
    public void prepareRuntime() {
        lazyInit();
    }

    /**
     * Needs initImageCache (run by lazyInit) to have run first, because the cache field is null
     * until then.
     */
    public Bitmap getBitmapFromCache(String url) {
        return getCachedBitmap(url);
    }

    public void putBitmapToCache(String url, Bitmap bmp) {
        cacheBitmap(url, bmp);
    }

    /**
     * Goes up in onActivityStarted and down in onActivityStopped; zero means no activity of this
     * process is visible.
     */
    public int activeActivityCount = 0;
    /**
     * 是不是崩溃后重启的标志
     */
    public boolean crashRestartFlag = false;

    /**
     * Public session flags that this class only declares; other code reads and writes them.
     */
    public long lastActiveTime;
    public boolean loggedIn;
    public boolean reconnecting;


    /**
     * 当前账号信息
     */
    private User currentUser = null;

    //需要统一关闭的activity
    private Map<String,Activity> activities = new HashMap<String,Activity>();


	public String cacheKey;


	/**
	 * Created empty in onCreate for other code to fill.
	 */
	public ArrayList<Industry> industries;
	/**
	 * Created and registered on a worker thread at the end of onCreate, so it is null until that
	 * task has run.
	 */
	public static IWXAPI wxApi;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached so that classes from secondary dex
        // files can be loaded during onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Starts the keep-alive trace service with a 5 * 60 * 1000 = 300000 ms (five-minute)
        // interval; the stop flag is cleared first so the service does not shut itself down.
        Daemon.initialize(this, TraceServiceImpl.class, 5 * 60 * 1000);
        TraceServiceImpl.shouldStopService=false;
        Daemon.startService(TraceServiceImpl.class);

        Log.e("creater", android.os.Build.BRAND);
        CloudLiveManage.getInstance().initContext(this.getApplicationContext());

        // The crash reporter is initialised only in the main process, because onCreate also runs
        // in every other process of this app.
        if (isMainProcess()) {
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
        ApplicationBase.getInstance().getCachePath();
        // Creates the folders and the image cache before app is assigned, so code that runs inside
        // lazyInit must not depend on getApp().
        lazyInit();

        app = this;
        appContext = getApplicationContext();

        LogUtils.initLogger(false);
        // Shared collections are recreated in each process, so their contents are never shared
        // between processes.
        userTimestamps = new HashMap<String, Long>();
        this.roomMemberMap = new HashMap<>();
        this.industries = new ArrayList<Industry>();
        this.chatMessages = new ArrayList<ChatMessage>();

        // Must come after the fields above are set up, because the crash path reads deviceInfo and
        // calls getApp().
        Thread.setDefaultUncaughtExceptionHandler(this);
        registerActivityCallbacks();

        // 锁
        LockSdk.bindBleService(this);

        // 华为推送初始化
        HuaWeiRegister.register(this);
        //小米推送初始化
        MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");

        //oppo推送
        OppoRegister.register(this, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");
        //VIVOPUSH
        VivoRegister.register(MyApplication.this);
        //魅族推送
        MeizuRegister.register(MyApplication.this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");

        // Registers the push agent with its handlers; it also creates mainHandler, which the
        // custom-message callback uses.
        initUmengPush();

        // Runs before the language lookup on the next line, so a stale constant.db from an older
        // build is removed before anything reads it.
        clearOldDbOnUpgrade();
        InternationalizationHelper.getCurrentSysLanguage();
        networkMonitor = new NetworkMonitor(this);

        // The live-streaming licence and the WeChat API are set up off the main thread, so wxApi
        // may still be null for a short time after onCreate returns.
        ThreadManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // 设置直播 SDK 的 licence
                TXLiveBase.getInstance().setLicence(app, SdkConfig.licenseUrl, SdkConfig.licenseKey);
                // 微信
                initWxApi();
            }
        });
    }

    /**
     * Creates the API with signature checking turned on and registers the app id, so later share
     * and login calls use the same registered instance.
     */
    private void initWxApi(){
        wxApi = WXAPIFactory.createWXAPI(this, SdkConfig.wxAppId, true);
        wxApi.registerApp(SdkConfig.wxAppId);
    }

	public IWXAPI getWxApi() {
		return wxApi;
	}

    /** A notice of any type opens the app through its launcher, which routes by the login state. */
    @Override
    public Class<?> onReadNotifyClass(com.briribex.common.notice.NoticeType type) {
        return WelcomeActivity.class;
    }

	/**
	 * Returns whatever setUlockManager stored last, or null if it has not been called in this
	 * process.
	 */
	public static LockSdk getUlockManager() {
        System.out.println("2: "+lockSdk);
		return lockSdk;
	}

	public static void setUlockManager(LockSdk lockManager) {
        lockSdk = lockManager;
        System.out.println("1: "+lockSdk);
	}
    /**
     * Compares the installed versionCode with the one saved by LocaleHelper; for example, stored
     * 41 and installed 42 deletes constant.db once and saves 42, so later launches skip this step.
     */
    private void clearOldDbOnUpgrade() {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (versionCode > LocaleHelper.getVersionCode(this)) {
                File dbFile = new File(InternationalizationHelper.DB_PATH + "/constant.db");
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                LocaleHelper.saveVersionCode(this, versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the database is kept and the saved version code is left
            // as it was.
            e.printStackTrace();
        }
    }


    /**
     * Sets up the push SDK, then installs the display handler and click handler before calling
     * register, so messages that arrive after registration already go through them.
     */
    private void initUmengPush() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng",
                1, "YOUR_UMENG_MESSAGE_SECRET");
        //日志开关
        UMConfigure.setLogEnabled(true);

        final PushAgent mPushAgent = PushAgent.getInstance(this);


        // Shows at most five of this app's notifications at once; notifications are not shown
        // while the app is in the foreground.
        mPushAgent.setDisplayNotificationNumber(5);
        mPushAgent.setNotificaitonOnForeground(false);
        // Created before the message handler below is registered, because its dealWithCustomMessage
        // posts to this handler.
        mainHandler = new Handler(getMainLooper());


        mPushAgent.setNotificationPlaySound(1);



        // Wraps the default handling so that notification messages are logged and then shown the
        // normal way, and custom messages are tracked as clicks and shown as a toast.
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                System.out.println("-----------------------shoudaotongzhidiaoyong---"+msg.title);
                super.dealWithNotificationMessage(context, msg);
            }

            @Override
            public void dealWithCustomMessage(Context context, final UMessage msg) {

                // Posted to the main looper because the callback may run on a background thread,
                // and a Toast has to be created on a looper thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                        Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                    }
                });

            }

            /**
             * 自定义通知样式
             * @param context
             * @param msg
             * @return
             */

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // A notification is built only when msg.builder_id is 0. Any other value returns null.
                if(msg.builder_id==0){
                    // On Android 8.0 and later a notification needs a channel; creating a channel
                    // that already exists does not change it, so running this for every message
                    // does no harm.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                        //我们需要做8.0的适配
                        //步骤一：获取NotificationManager（通知管理器）
                        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        //生成Channel对象：通道id、通道名字、重要性
                        NotificationChannel channel=new NotificationChannel("channel_id","channel_name",NotificationManager.IMPORTANCE_HIGH);
                        //对消息通知进行处理
                        if (manager!=null){
                            manager.createNotificationChannel(channel);
                        }
                        //步骤三：创建通知
                        Notification.Builder builder=new Notification.Builder(context,"channel_id");
                        builder.setSmallIcon(R.drawable.launcher_new)//设置通知里面的小图标
                                .setWhen(System.currentTimeMillis())//设置接收消息的时间
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.launcher_new))//设置通知的左侧图标
                                .setContentTitle(msg.title )//设置通知标题
                                .setContentText(msg.text)//设置通知内容
                                .setAutoCancel(true);//消息点击后自动取消消息
                        return builder.build();
                    }else{
                        // 使用自定义的NotificationView
                        Notification.Builder builder = new Notification.Builder(context);

                        // Before 8.0 the notification uses the notification_view layout through
                        // RemoteViews, filled with the message title, text and large icon.
                        builder.setSmallIcon(R.drawable.launcher_new).setContentTitle(msg.title).setContentText(msg.text);
                        RemoteViews myNV = new RemoteViews(context.getPackageName(), R.layout.notification_view);
                        myNV.setTextViewText(R.id.notification_title, msg.title);
                        System.out.println("-----------------通知lan标题>>>>"+"---"+msg.title);
                        myNV.setTextViewText(R.id.notification_text , msg.text);
                        System.out.println("-----------------通知neirong>>>>"+"---"+msg.text);
                        myNV.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
                        builder.setContent(myNV).setTicker(msg.ticker).setAutoCancel(true);

                    // Uses the older getNotification call instead of build on this path.
                    return builder.getNotification();

                    }
                }else {
                // A null return means this handler builds nothing for other builder ids.
                return null;
                }
            }
        };
        mPushAgent.setMessageHandler(messageHandler);

        // Launching the app, opening a URL and opening an activity keep the default behaviour;
        // only custom actions are changed to show msg.custom as a toast.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
            }
            @Override
            public void openUrl(Context context, UMessage msg) {

                super.openUrl(context, msg);
            }
            @Override
            public void openActivity(Context context, UMessage msg) {

                super.openActivity(context, msg);
            }
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);



        // On success the registration id is saved both to LoginPrefs and to deviceToken. Success
        // and failure both send the same status broadcast, so a listener has to read the stored
        // token to tell them apart.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String registrationId) {
                Log.e("MyApplication++++", "友盟返回的deviceToken是:" + registrationId);

                System.out.println("友盟返回的deviceToken是: " + registrationId);

                LoginPrefs.getInstance(MyApplication.getAppContext()).setUmengToken(registrationId);


                deviceToken = registrationId;
                sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
            }
            @Override
            public void onFailure(String s, String s1) {
                Log.i("MyApplication++++", "register failed: " + s + " " + s1);
                sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
            }
        });



    }

    /**
     * Reads the skin index again on each call, with 2 as the default when Current_Skin was never
     * stored, and caches it in skinIndex.
     */
    public int getCurrentSkin() {

        skinIndex = SharedPrefsUtils.getInt(getApplicationContext(), "Current_Skin", 2);
        return skinIndex;

    }

    private int skinIndex;

    private NetworkMonitor networkMonitor;
    private boolean networkActive;

	/**
	 * Works out foreground and background from the started-activity count. Going from A to B
	 * starts B before A stops, so the count goes 1→2→1 and no event is posted. It only reaches 0
	 * when the last visible activity stops.
	 */
	private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.e("lifecycle", "activity started:" + activity.getLocalClassName());
                // Moving from zero to one means the app has come to the foreground;
                // FlagHolder(false) tells subscribers to log back in.
                if (activeActivityCount == 0) {
                    if (!suspendAutoLogout) { //如果，跳过登录标志位false，表示从后台切换到前台
                        Log.e("zq", "1.切换到前台");
                        Log.e("zq","2.重新登录XMPP");
                        EventBus.getDefault().post(new FlagHolder(false));//切换到前台，重新登录
                        inBackground = false;
                    }
                }
                ++activeActivityCount;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Decremented before the check, so the event fires when the last started activity
                // stops, and FlagHolder(true) marks the user as offline.
                --activeActivityCount;
                Log.e("lifecycle", "activity stoped:" + activity.getLocalClassName());
                if (activeActivityCount == 0) {
                    if (!suspendAutoLogout) {//如果，跳过登录标志位false，表示后台退出
                        Log.e("zq", "1.切换到后台");
                        Log.e("zq","2.调用USER_OUTTIME接口");
                        EventBus.getDefault().post(new FlagHolder(true));//切换到后台,退出登录，回到离线状态
                    }
                }

                // Runs whatever suspendAutoLogout is set to, so the app counts as in the
                // background even while the logout events are held back.
                if (activeActivityCount <= 0) {
                    inBackground = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
	}

    /**
     * 初始化外部路径
     */
    private void initExternalDirs() {
        // A null folder means external storage is not available; every external path then stays
        // null.
        File rootDir = getExternalFilesDir(null);
        if (rootDir == null) {
            return;
        }
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        externalRootDir = rootDir.getAbsolutePath();

        // Each of the four subfolders is created when it is missing, and its absolute path is
        // stored.
        File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }
        externalPicturesDir = picturesDir.getAbsolutePath();


        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (!musicDir.exists()) {
            musicDir.mkdirs();
        }
        externalMusicDir = musicDir.getAbsolutePath();
        File moviesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (!moviesDir.exists()) {
            moviesDir.mkdirs();
        }
        externalMoviesDir = moviesDir.getAbsolutePath();
        File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        externalDownloadsDir = downloadsDir.getAbsolutePath();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Stops the network monitor and the request manager before killing its own process, so their
     * release code runs while the process is still alive.
     */
    public void exitApp() {

        Log.d(AppConfig.TAG, "MyApplication destory");
        if (networkMonitor != null) networkMonitor.release();
        releaseDbHelper();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private LocationHelper locationHelper;

    /**
     * Created on first request and then reused.
     */
    public LocationHelper getLocationHelper() {
        Log.e("MyApplication++++", "getLocationHelper: 开始获取,mLocationHelper对象");
        if (locationHelper == null) {
            Log.e("MyApplication++++", "getLocationHelper: mLocationHelper对象为空");
            locationHelper = new LocationHelper(this);
        }
        return locationHelper;
    }

    /**
     * Same folder layout as initExternalDirs, but the paths go into the internal-name fields:
     * music becomes voicesDir, movies becomes videosDir and downloads becomes filesDir.
     */
    private void initAppDirs() {
        File rootDir = getExternalFilesDir(null);
        if (rootDir == null) {
            return;
        }
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        this.rootDir = rootDir.getAbsolutePath();

        File pictureDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!pictureDir.exists()) {
            pictureDir.mkdirs();
        }
        this.picturesDir = pictureDir.getAbsolutePath();
        Log.e("MyApplication++++", "initAppDir: mPicturesDir: " + picturesDir);

        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (!musicDir.exists()) {
            musicDir.mkdirs();
        }
        this.voicesDir = musicDir.getAbsolutePath();
        Log.e("MyApplication++++", "initAppDir: mVoicesDir: " + voicesDir);

        File videoDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        this.videosDir = videoDir.getAbsolutePath();
        Log.e("MyApplication++++", "initAppDir: mVideosDir: " + videosDir);

        File fileDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        this.filesDir = fileDir.getAbsolutePath();
        Log.e("MyApplication++++", "initAppDir: mFilesDir: " + filesDir);
    }

    /**
     * Volatile so that the double-checked lock in getDbHelper never publishes a partly built
     * object.
     */
    private volatile RequestManager dbHelper;
    private AppConfig messageHelper;

    public void setMessageHelper(AppConfig helper) {
        this.messageHelper = helper;
    }

    /**
     * Creates the instance on first use unless setMessageHelper has already put one in.
     */
    public AppConfig getMessageHelper() {
        if (messageHelper == null) {
            messageHelper = AppConfig.getInstance();
        }

        return messageHelper;
    }

    /**
     * Built at most once per process. The second null check inside the lock stops two threads from
     * both creating and starting a RequestManager.
     */
    public RequestManager getDbHelper() {
        if (dbHelper == null) {
            synchronized (MyApplication.class) {
                if (dbHelper == null) {
                    // Started before it is put in the field, so every caller receives a manager
                    // that is already running.
                    RequestManager helper = new RequestManager(this);
                    helper.start();
                    dbHelper = helper;
                }
            }
        }

        return dbHelper;
    }

    /**
     * Stops the manager but keeps the reference, so getDbHelper afterwards returns the stopped
     * instance.
     */
    private void releaseDbHelper() {
        if (dbHelper != null) {
            dbHelper.stop();

        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

	public Map<String, List<RoomMember>> roomMemberMap;
	public List<ChatMessage> chatMessages;

    private LruCache<String, Bitmap> imageCache;

    /**
     * Sizes are counted in kilobytes. With maxMemory at 256 MB, 262144 KB / 8 = 32768 KB of cache,
     * and a 1080x1920 ARGB_8888 bitmap (8294400 bytes) weighs 8100 KB, so about four such bitmaps
     * fit.
     */
    public void initImageCache() {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        imageCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfEntry(key, value);
            }

            protected int sizeOfEntry(String key, Bitmap value) {
                // Uses the same unit as maxSize; when an entry would push the total over maxSize,
                // the least recently used entries are evicted.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * The first bitmap stored for a URL stays; a later put with the same URL is ignored, and null
     * URLs or bitmaps are skipped.
     */
    public void cacheBitmap(String url, Bitmap bmp) {
        if (url != null && bmp != null) {
            if (getCachedBitmap(url) == null) {
                imageCache.put(url, bmp);
            }
        }
    }

    /**
     * A lookup also marks the entry as recently used, which delays its eviction.
     */
    public Bitmap getCachedBitmap(String url) {
        return imageCache.get(url);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
		// Order: report the crash, gather device fields, and append the log file. Only then either
		// print and show the trace (debuggable build) or schedule a restart and kill the process.
		MobclickAgent.reportError(MyApplication.this, ex);

        //收集设备参数信息
        collectDeviceInfo(MyApplication.this);
        //保存日志文件
        saveCrashLog(ex);
        // The debuggable flag comes from the installed ApplicationInfo. Debuggable builds go to
        // ErrorActivity with the stack trace as an extra instead of restarting.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            System.out.println("-----------------崩溃xinxi----------------------------");
            ex.printStackTrace();
            System.out.println("-----------------崩溃xinxi----------------------------");
            // 调试版：错误界面显示这次崩溃，确认后上报并结束应用
            startActivity(new Intent(this, ErrorActivity.class).putExtra("", Log.getStackTraceString(ex)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // Runs in a build that is not debuggable. It schedules WelcomeActivity 1000 ms later
            // with an alarm and then kills the process, so the restart comes from the alarm.
            getApp().crashRestartFlag = false;
            Intent intent = new Intent(app, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE meets the requirement on newer Android versions that every
            // PendingIntent states whether it can be changed.
            PendingIntent restartIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
            // Uses an RTC alarm, which does not wake the device, so a sleeping device restarts the
            // app only when it wakes.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
            // Killing the process straight away means the alarm set above is the only path back
            // into the app.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    /**
     * 收集手机各种参数信息
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx) {
        // A missing versionName is recorded as the text "null"; a failed package lookup leaves the
        // version keys from an earlier call, if any.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reads every declared field of android.os.Build by reflection; for static fields the
        // argument to get is ignored, so each value comes from the class itself.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get("").toString());
                Log.d("MyApplication++++", field.getName() + ":" + field.get(""));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Appends a block to im_<current date>.txt: a timestamp header, one key=value line for each
     * deviceInfo entry, then the stack traces of the exception and each of its causes.
     */
    private void saveCrashLog(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\n\n");
        sb.append("-------------------"+TimeUtil.getCurrentTime()+"-------------------");
        sb.append("\r\n");
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\r\n");
        }

        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        // Walks the cause chain by hand so that each cause's trace is printed in full, one after
        // another.
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        String result = writer.toString();
        sb.append(result);
        String fileName = "im_"+TimeUtil.getCurrentDate()+".txt";
        // 保存文件
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

        try {

            File dir=new File(getExternalFilesDir("CrashLog").getAbsolutePath());
            Log.i("CrashHandler", dir.toString());
            if(!dir.exists()){
                dir.mkdir();
            }
            File file = new File(dir, fileName);
            // Opened in append mode, so crashes on the same date build up in one file.
            FileWriter fw = new FileWriter(file, true);
            fw.write(sb.toString());
            fw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        }
    }

    private void initStrictMode() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= 18) {
            builder.detectFileUriExposure();
        }
    }


    /**
     * 只执行一次的初始化：目录、图片缓存、Firebase等
     */
    public void lazyInit() {
        // Can be called from onCreate and again through prepareRuntime; only the first call does
        // the work, because the flag is set at the end.
        Log.e("MyApplication++++", "lazyInit: inited的值是：" + initialized);
        if (!initialized) {
            //至少调用一次，产生sdcard目录
            initAppDirs();
            initExternalDirs();
            initImageCache();

            // Firebase is set up here, and its instance token is stored in firebaseToken; the
            // token may be null if none has been issued yet.
            FirebaseApp.initializeApp(this);
            firebaseToken = FirebaseInstanceId.getInstance().getToken();
            Log.e("MyApplication++++", "通过谷歌获取的deviceToken值为：" + firebaseToken);

            initStrictMode();

            initialized = true;
        }
    }

    public static boolean isInBackground() {
        return inBackground;
    }


    /**
     * The stored flag is checked first. If it is false and a monitor exists, the monitor's live
     * state is returned; with no monitor the answer is true. For example, flag false with monitor
     * inactive returns false, and flag false with no monitor returns true.
     */
    public synchronized boolean isNetworkActive() {
        Log.e("myapplication","network active:"+networkActive);
        if (!networkActive) {
            if (networkMonitor != null) {
                Log.e("myapplication","network observable active:"+networkMonitor.isActive());
                return networkMonitor.isActive();
            }
        } else {
            return networkActive;
        }
        return true;
    }

    public synchronized void setNetworkActive(boolean networkActive) {
        this.networkActive = networkActive;
    }
    /**
     * 存放activity，方便统一关闭
     * @param activity
     * @param activityName
     */
    public void putActivity( Activity activity,String activityName){
    	// Keyed by name, so a second activity put under the same name replaces the first one in
    	// the map.
    	activities.put(activityName, activity);
    }
    /**
     * 关闭对应的activity
     */
    public void finishActivity(String activityName){
    	// Finishes the activity stored under the given name but leaves it in the map; an unknown
    	// name does nothing.
    	Set<String> set=activities.keySet();
    	Iterator<String> iterator=set.iterator();
    	String str;
    	if(set.size()>0){
    		while (iterator.hasNext()) {
            str = iterator.next();
            if(activityName.equals(str)){
            	activities.get(str).finish();//关闭对应的activity
            	}
    		}
    	}
    }
    /**
     *
     * @return 用户最后一次的状态信息，离，忙，在
     */
    public synchronized int getStoredInt() {
        // Persisted through LoginPrefs rather than kept in memory, so the status survives a
        // restart.
        return LoginPrefs.getInstance(getAppContext()).getUserStatus();

    }

    /**
     * 持久化存储：用户状态
     */
    public synchronized void setStoredInt(int value) {
        LoginPrefs.getInstance(getAppContext()).setUserStatus(value);

    }

    /**
     * 内存中存放房间所有成员列表
     * @return
     */
    public Map<String, List<RoomMember>> getRoomMemberMap() {
        // Recreated lazily in case the map is ever null here.
        if(roomMemberMap==null){
            Log.e("MyApplication++++","getRoomMemberMap: roomMemberMap为空，开始创建");
            roomMemberMap=new HashMap<>();
        }
        return roomMemberMap;
    }

    /**
     * Stores the list only if the map already exists; unlike getRoomMemberMap, it does not create
     * one.
     */
    public void putRoomMemberList(String userName,List<RoomMember> members) {
        if(roomMemberMap!=null){
            Log.e("MyApplication++++", "putRoomMemberList: " +userName+ "  "+members.size());
            roomMemberMap.put(userName, members);
        }
    }
    public  List<ChatMessage> getChatMessages(){
        return  chatMessages;
    }
    /**
     * Appends to the shared list without copying or removing duplicates; the list is created in
     * onCreate.
     */
    public void addChatMessages(List<ChatMessage> msgList) {
        chatMessages.addAll(msgList);
    }
    public void clearChatMessages() {
        if(chatMessages!=null){
            chatMessages.clear();
        }
    }

    /**
     * 获取当前登录用户的标识
     */
    public String getUserId() {
        // Read from preferences on each call; the empty default is used when no id is stored.
        return LoginPrefs.getInstance(getAppContext()).getUserId("");
    }

    /**
     * 友盟推送返回的deviceToken
     */
    public String deviceToken;
    public String firebaseToken;

    /**
     * 获取手机号码作为 sessionKey
     */
    public String getSessionKey() {
        // The session key is the stored telephone number, with an empty default.
        return LoginPrefs.getInstance(getAppContext()).getTelephone("");
    }

    public String getPassword() {
        String pwd = LoginPrefs.getInstance(getAppContext()).getUserPassword("");
        // A blank or whitespace-only saved password falls back to the password of the loaded login
        // user, or "" when there is no user.
        if (pwd == null || pwd.trim().length() <= 0) {
            User user = getLoginUser();
            if (user == null) {
                return "";
            } else {
                return user.getPassword();
            }
        } else {
            return pwd;
        }
    }

    /**
     * 获取存储的设备标识
     */
    public synchronized String getDeviceToken() {
        // Returns the stored access token, with an empty default.
        return LoginPrefs.getInstance(getAppContext()).getAccessToken("");
    }

    /**
     * 获取已登录的账户信息
     */
    public User getLoginUser() {
        // Returns null instead of throwing when reading preferences, reading the database or
        // parsing the JSON fails.
        User user = null;
        try {
            String json = LoginPrefs.getInstance(getAppContext()).getUserData("");
            // Blank JSON in preferences means the user has to come from the database, and
            // loadUserFromDb then writes it back to preferences.
            if (json == null || json.trim().length() <= 0) {
                user = loadUserFromDb();
            } else {
                user = JSON.parseObject(json, User.class);
            }
        } catch (Exception e) {
            Log.e("MyApplication++++", "getLoginUser: " + e.toString());
            return null;
        }

        return user;
    }

    /**
     * Looks up the user by the stored id; a hit is written back to preferences as JSON so the next
     * getLoginUser parses it instead of querying again.
     */
    private User loadUserFromDb() {
        String userId = getUserId();
        if (userId != null && userId.trim().length() > 0) {
            User user = UserDao.getInstance().getUserByUserId(userId);
            if (user != null) {
                //存入sp中
                LoginPrefs.getInstance(getAppContext()).setUserData(JSON.toJSONString(user));
                return user;

            } else {
                return null;
            }
        } else {
            Log.e("MyApplication++++", "当前登录对象的userid为空，导致user对象为空");

            return null;
        }

    }


    /**
     * Updates the cached user and loginUserId in memory and stores the same object as JSON, so
     * getLoginUser returns it on the next call.
     */
    public void saveLoginUser(User user) {
        currentUser = user;
        loginUserId = user == null ? null : user.getUserId();
        String jsonStr = JSON.toJSONString(user);
        LoginPrefs.getInstance(getAppContext()).setUserData(jsonStr);

    }

    private boolean logoutFlag = false;
    /**
     * 设置退出登录标志位
     */
    public void setLogoutFlag(boolean flag) {
        this.logoutFlag = flag;
    }
    public boolean isLogoutFlag(){
        return this.logoutFlag;
    }

    /**
     * Finds this process's pid among the running app processes and checks that its name is the
     * package name; secondary processes have other names and return false.
     */
    public boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        if (CheckUtils.isNotNull(am)) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
