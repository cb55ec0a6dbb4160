/*
 * Keeps a process-wide list of pushed activities, whose last element counts as the top, and
 * finishes activities while dropping them from it. pushActivity appends, and finishTopActivity and
 * finishActivity call finish() and then remove. finishActivityThen does one of these and reports
 * the resulting top to a callback. The list is static, so every caller of getInstance works on the
 * same list.
 */
package com.briribex.org.widget.webview.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 自定义Activity栈 <br>
 * 1、记录当前顶上的Activity <br>
 * 2、控制Activity的弹出和入栈 <br>
 * 
 */
public class ActivityStack {

	private static ActivityStack instance;
	private static List<Activity> activities = new ArrayList<Activity>();

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	
	/**
	 * 销毁顶上的Activity
	 */
	public boolean finishTopActivity() {
		// An empty list leaves top null, so nothing is finished and the method returns false.
		Activity top = null;
		if (activities != null && activities.size() > 0) {
			top = activities.get(activities.size() - 1);
		}
		if (top != null) {
			top.finish();
			activities.remove(top);
			return true;
		}
		return false;
	}

	public boolean finishActivity(Activity activity) {
		if(activity != null){
			activity.finish();
			activities.remove(activity);
			return true;
		}
		return false;
	}
	
	public void finishActivityThen(Activity activity,ActivityCallback callback) {
		if(activity == null){
			finishTopActivity();
		}else{
			finishActivity(activity);
		}
		
		if(callback != null){
			Activity top = null;
			if (activities != null && activities.size() > 0) {
				top = activities.get(activities.size() - 1);
			}
			// Top is null when the list is empty after the finish, for example when the only
			// pushed activity was the one just finished.
			callback.onTopActivity(top);
		}
		
		
	}

	public void pushActivity(Activity activity) {
		if (activities == null) {
			activities = new Stack<Activity>();
		}
		activities.add(activity);
	}

	public interface ActivityCallback {
		void onTopActivity(Activity top);
	}
}
