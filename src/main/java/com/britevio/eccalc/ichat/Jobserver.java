/*
 * Implements every AbsWorkService callback as a stub: the start, execute and stop hooks have empty
 * bodies, and both state checks and onBind return null, so the class does no work of its own.
 */
package com.britevio.eccalc.ichat;

import android.content.Intent;
import android.os.IBinder;

import com.britevio.eccalc.ichat.xmpp.helloDemon.AbsWorkService;

public class Jobserver extends AbsWorkService {
    @Override
    public void onWorkExecute(Intent intent, int flags, int startId) {

    }

    @Override
    public Boolean checkWorkStop(Intent intent, int flags, int startId) {
        return null;
    }

    @Override
    public void onWorkStop(Intent intent) {

    }

    @Override
    public void onWorkStart(Intent intent, int flags, int startId) {

    }

    @Override
    public Boolean checkWorkState(Intent intent, int flags, int startId) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent, Void aVoid) {
        return null;
    }

}
