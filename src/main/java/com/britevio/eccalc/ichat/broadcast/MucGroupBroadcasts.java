/*
 * Defines one update action for the group list, with a filter factory for receivers and a sender
 * that broadcasts it without extras through the given Context. Because both sides use the same
 * constant, a receiver built from createMucGroupUpdateFilter matches every sendMucGroupUpdate
 * call.
 */
package com.britevio.eccalc.ichat.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * @功能描述: 我的群列表更新广播
 */

public class MucGroupBroadcasts {
    public static final String ACTION_UPDATE = "com.britevio.eccalc.ichat.action.muc_group.update";

    public static IntentFilter createMucGroupUpdateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE);
        return filter;
    }

    public static void sendMucGroupUpdate(Context ctx) {
        Intent intent = new Intent(ACTION_UPDATE);
        ctx.sendBroadcast(intent);
    }
}
