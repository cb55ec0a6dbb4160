/*
 * Reacts to screen-off and screen-on system broadcasts. On screen-off it starts OnePiexlActivity
 * in a new task. On screen-on it first broadcasts a plain "finish" action and then launches the
 * home screen.
 */
package com.britevio.eccalc.ichat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britevio.eccalc.ichat.ui.OnePiexlActivity;

public class OnePixelReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Intent activity_intent = new Intent(context, OnePiexlActivity.class);
			// The Context handed to a receiver is not an Activity, so starting an activity from it
			// needs FLAG_ACTIVITY_NEW_TASK.
			activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activity_intent);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			context.sendBroadcast(new Intent("finish"));
			Intent intentH = new Intent(Intent.ACTION_MAIN);  
	        intentH.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);  
	        intentH.addCategory(Intent.CATEGORY_HOME);  
	        context.startActivity(intentH); 
		}
	}
}
