/*
 * Call-service contract built on the doubango NGN base service: it tells whether a call is active
 * or with a given friend, opens a call screen for a user and returns the current call session.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;

import org.doubango.ngn.services.INgnBaseService;

public interface CallService extends INgnBaseService {

    boolean isInCall();

    boolean openCallActivity(Class<? extends Activity> callActivity, String userId);

    boolean isCallingWith(String friendId);

    CallScreen getCallSession();

}
