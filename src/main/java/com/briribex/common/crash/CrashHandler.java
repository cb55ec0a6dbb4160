/*
 * Installs a process-wide handler for uncaught exceptions. It logs the app's version name and code
 * plus the stack trace of the throwable and of each cause, then asks the application base to
 * restart into the crash class named in the server config. init must run with a Context before any
 * crash, because it saves both that context and the previous default handler. handleException
 * returns true for any non-null throwable, so the saved default handler only runs when the
 * throwable is null.
 */
package com.briribex.common.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.common.log.LogHelper;
import com.briribex.data.config.ServerConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Created eagerly, so getInstance never returns null; it only becomes active once init
	 * registers it.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();
	/**
	 * 系统默认的UncaughtException处理类
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * 程序的Context对象
	 */
	private Context context;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		// The previous handler is kept so a crash that isn't handled here can still reach it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (!handleException(e) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(t, e);
		}
		else
		{
			// This path also runs when the throwable is null and no previous handler was saved.
			ApplicationBase.getInstance().restartApplication(ServerConfig.getInstance(context).getCrashClass());
		}
	}

	/**
	 * 自定义错误处理,收集错误信息.
	 * 
	 * @param ex
	 *            异常信息
	 * @return true 如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		
		buildCrashInfo(ex);
		return true;
	}
	
	private String buildCrashInfo(Throwable ex)
	{
		StringBuffer sb = new StringBuffer();
		try {
			PackageManager pm = context.getPackageManager(); 
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) { 
				String versionName = pi.versionName == null ? "null" : pi.versionName; 
				// Concatenating with an empty string turns the integer version code into text,
				// e.g. 12 becomes "12".
				String versionCode = pi.versionCode + ""; 
				sb.append(String.format("versionName:%s\r\n", versionName));
				sb.append(String.format("versionCode:%s\r\n", versionCode));
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogHelper.errorWithCause("saveCrashInfo2File: NameNotFoundException", "an error occured when collect package info", e);
		}
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Each cause in the chain is printed again as its own trace after the top-level trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		
		// The report is only written to the log; the method returns null and handleException
		// ignores the value.
		LogHelper.error("ToumServer CrashHandler", sb.toString());
		return null;
	}
}
