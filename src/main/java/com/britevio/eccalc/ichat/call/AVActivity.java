package com.britevio.eccalc.ichat.call;

import android.os.Bundle;

/**
 * The call screen for video calls and audio/video meetings (Main, CoreService). The screen itself
 * is AVActivityForPersonal, which reads the same extras ("id", "user_object", "is_audio_conference",
 * "ismuchatvideo", "roomid", "number", "objid"); this entry adds isActive, which keeps a second
 * incoming call from opening another screen while it is shown.
 */
public class AVActivity extends AVActivityForPersonal {

    public static boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isActive = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }
}
