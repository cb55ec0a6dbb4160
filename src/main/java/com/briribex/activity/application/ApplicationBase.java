/*
 * Application base that keeps a static reference to itself, caches the default display, registers
 * the crash handler and opens the per-user database at startup. onCreate sets instance first, then
 * applies heap settings, caches the display, sets the network flag and registers the crash
 * handler. Last it calls onCreate4Main, which by default opens the database. login and logout
 * switch the member id stored under "lst_mmbid" and close or reopen the database. The remaining
 * methods are helpers for task inspection, restarting, version lookup, cache paths, image loading
 * and screen sizes.
 */
package com.briribex.activity.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.briribex.common.crash.CrashHandler;
import com.briribex.common.db.DatabaseManager;
import com.briribex.common.notice.NoticeType;
import com.briribex.common.photocapture.mult.ImageCompressor;
import com.briribex.common.preference.PreferenceUtil;
import com.briribex.common.util.NetworkUtil;
import com.briribex.common.util.StringUtil;
import com.briribex.data.config.ServerConfig;

import java.io.File;
import java.util.List;

public abstract class ApplicationBase extends Application {
	
	/**
	 * Set at the start of onCreate, so it is null until the application object has been created.
	 */
	protected static ApplicationBase instance;
	private Display display;
		
	/**
	 * 获取全局唯一实例
	 * 
	 * @return
	 */
	public static ApplicationBase getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
				
		// instance is assigned before anything else, so code reached from super.onCreate and from
		// the steps below can already call getInstance.
		instance = this;
		super.onCreate();
		
		HeapConfig.setMinimumHeapSize(62914560L);
		HeapConfig.setTargetHeapUtilization(0.75f);
		
		init();
		
		// Seeds the shared connectivity flag with the state at startup.
		NetworkUtil.connectedFlag = NetworkUtil.isConnected(this);
		
		// Crash handler
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		
		onCreate4Main();
	}
	
	public void openDatabase() {
		String dbName = ServerConfig.getInstance(instance).getDbName();
		// When no database name is configured, nothing is opened.
		if (StringUtil.isEmpty(dbName)) return;
		DatabaseManager.getInstance().openDatabase(this);
	}
	
	public void reset() {
		DatabaseManager.getInstance().closeDatabase();
	}
	
	public void logout() {
		PreferenceUtil.put("lst_mmbid", "");
		reset();
	}
	
	public void login(String mmbId) {
		// The old database is closed before the new member id is stored, and the id is stored
		// before the database is reopened.
		reset();
		PreferenceUtil.put("lst_mmbid", mmbId);
		openDatabase();
	}
	
	public abstract Class<?> onReadNotifyClass(NoticeType type);

	public void onCreate4Main() {
		openDatabase();
	}
	
	public void playMoneyAudio(int resId) {
		// MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
		// plays.
		MediaPlayer mp = MediaPlayer.create(ApplicationBase.this, resId);
		if (mp != null) {
			mp.start();
		}
	}
	
	public void restartApplication(Class<?> mainActivity) {
		android.content.Intent mainIntent = new android.content.Intent(getApplicationContext(), mainActivity);
		android.app.PendingIntent restartIntent = android.app.PendingIntent.getActivity(
				getApplicationContext(), 0, mainIntent,android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		android.app.AlarmManager mgr = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The alarm fires the pending activity intent one second from now on the wall clock, after
		// this process has been killed.
		mgr.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
		// 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public Activity getTopActivity() {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    // Takes the class name of the top activity in the most recent task and builds a new
	    // instance of that class by reflection. The result is a fresh object, not the running
	    // activity, and any reflection failure yields null.
	    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	    try {
			Class<?> clazz = Class.forName(cn.getClassName());
			return (Activity)clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	public boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
	
	public boolean needNotification(Context context, Class<?> excludeActivity) {
		// Returns true when another app is on top, or when this app is on top but its top activity
		// is not excludeActivity. For example, if the excluded activity is itself on top, the
		// result is false. With a null excludeActivity, only the other-app case gives true.
		boolean bRet = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				bRet = true;
			} else if (excludeActivity != null && !topActivity.getClassName().equals(excludeActivity.getName())) {
				bRet = true;
			}
			
		}
		return bRet;
	}
	
	public static String getVersionName(Context context) {  
        if(context == null){  
            return null;  
        }  
        PackageInfo packageInfo;  
        // Any failure, including an unknown package name, is printed and turned into null.
        try {  
            packageInfo = context.getPackageManager().getPackageInfo(  
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);  
            return packageInfo.versionName;  
            
        } catch (Exception e) {  
        	e.printStackTrace();
            return null;
        }
    }
	
	public static int getVersionCode(Context context) {  
        if(context == null){  
            return -1;  
        }  
        PackageInfo packageInfo;  
        // Same lookup as getVersionName; -1 marks a null context or a failed lookup.
        try {  
            packageInfo = context.getPackageManager().getPackageInfo(  
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);  
            return packageInfo.versionCode;  
        } catch (Exception e) {  
        	e.printStackTrace();
            return -1;
        }  
    }
	
	/**
	 * 获取SD/内存中缓存文件夹
	 * 
	 * @return
	 */
	public String getCachePath() {
		File cacheDir = null;
		// The external cache is used only while external storage is mounted; otherwise the
		// internal cache directory is used. Either one is created if it is absent.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = getExternalCacheDir();
		} else {
			cacheDir = getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir.getAbsolutePath();
	}
	
	/**
	 * 初始化屏幕显示对象
	 */
	private void init() {
		// Caches the default display once. The width and height getters read it, so they need
		// onCreate to have run.
		if (display == null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}
	}
	
	/**
	 * 初始化图片管理器
	 */
	public void initPhotoImageLoader() {
		initImageLoader(getApplicationContext());
		ImageCompressor.init(this);
	}
	
	/**
	 * 初始化图片加载组件
	 * @param context
	 */
	public static void initImageLoader(Context context) {
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(
				context);
		config.threadPoolSize(5);// 线程池线程数量
		config.denyCacheImageMultipleSizesInMemory();
		// The memory cache gets a quarter of the maximum heap: a maxMemory of 268435456 bytes
		// gives 67108864.
		config.memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 4);
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(100 * 1024 * 1024); // 100 Mb
		// LIFO processing loads the most recently requested images first.
		config.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
		int connectTimeout = 5000; // milliseconds
	    int readTimeout = 5000;
	    // The downloader is built from the static instance, not from the context argument, so this
	    // needs onCreate to have set instance.
	    com.nostra13.universalimageloader.core.download.BaseImageDownloader downLoader = new com.nostra13.universalimageloader.core.download.BaseImageDownloader(instance,
	    		connectTimeout, readTimeout);
	    config.imageDownloader(downLoader);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());
	}

	/**
	 * 获取屏幕宽度
	 * 
	 * @return
	 */
	public int getWindowWidth() {
		return display.getWidth();
	}

	/**
	 * 获取屏幕高度
	 * 
	 * @return
	 */
	public int getWindowHeight() {
		return display.getHeight();
	}
	
	public int getHalfWidth() {
		// Integer division drops the remainder: a width of 1081 gives 540.
		return display.getWidth() / 2;
	}
	
	public int getQuarterWidth() {
		return display.getWidth() / 4;
	}
	
}
