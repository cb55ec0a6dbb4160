/*
 * Forwards the two badge-count broadcasts from MessageBroadcasts to the MainActivity given at
 * construction. A count update becomes updateUnReadCount with the operation and count extras, a
 * reset becomes refreshUnReadCount, and any other action is ignored.
 */
package com.britevio.eccalc.ichat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britevio.eccalc.ichat.ui.MainActivity;

/**
 * @功能描述: 消息角标更新广播
 */

public class UpdateUnReadReceiver extends BroadcastReceiver
{
	private String action = null;
	private MainActivity mainActivity = null;

	public UpdateUnReadReceiver(MainActivity mainActivity){
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		action = intent.getAction();
		
		if (action.equals(MessageBroadcasts.ACTION_MSG_NUM_UPDATE)) {
			// Missing extras default to 0, so an update sent without extras reaches the activity
			// as operation 0 with a count of 0.
			int operation = intent.getIntExtra("operation", 0);
			int count = intent.getIntExtra("count", 0);
			mainActivity.updateUnReadCount(operation, count);
			
		} else if(action.equals(MessageBroadcasts.ACTION_MSG_NUM_RESET)){
            mainActivity.refreshUnReadCount();			
		}
	}
	
}
