/*
 * Pairs a filter factory with a sender for one update action that carries no extras, so a receiver
 * registered with createCardUpdateFilter matches each sendCardUpdate broadcast, which is sent
 * through whatever Context the caller passes.
 */
package com.britevio.eccalc.ichat.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * @功能描述: cardcast 界面刷新广播
 */

public class CardUpdateBroadcasts {
	public static final String ACTION_UPDATE = "com.britevio.eccalc.ichat.action.cardcast.update_ui";

	public static IntentFilter createCardUpdateFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE);
		return filter;
	}

	public static void sendCardUpdate(Context ctx) {
		Intent intent = new Intent(ACTION_UPDATE);
		ctx.sendBroadcast(intent);
	}
}
