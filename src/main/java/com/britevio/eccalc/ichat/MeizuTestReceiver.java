/*
 * Extends the agoo Meizu push receiver to log each registered push ID at error level after the
 * parent's onRegister handling has run.
 */
package com.britevio.eccalc.ichat;

import android.content.Context;
import android.util.Log;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuTestReceiver extends MeizuPushReceiver {

    private static final String logTag = MeizuTestReceiver.class.getSimpleName() + "+++++";

    @Override
    public void onRegister(Context context, String pushId) {
        super.onRegister(context, pushId);

        Log.e(logTag, "onRegister: " + pushId);
    }
}
