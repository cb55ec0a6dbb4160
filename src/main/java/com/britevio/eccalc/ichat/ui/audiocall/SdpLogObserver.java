/*
 * Implements SdpObserver by logging set success and create or set failures at error level.
 * onCreateSuccess is empty, so a created description goes nowhere unless a subclass overrides it.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpLogObserver implements SdpObserver{

    private String logTag="MySdpObserver";

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public void onSetSuccess() {
        Log.e(logTag, "onSetSuccess ==  ");

    }

    @Override
    public void onCreateFailure(String s) {
        Log.e(logTag, "onCreateFailure ==  " + s);

    }

    @Override
    public void onSetFailure(String s) {
        Log.e(logTag, "onSetFailure ==  " + s);

    }

}
