package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Goes back to a minimized one-to-one SIP call: keeps the far party's name and user id (which the
 * call screen shows when it has no friend record) and reopens AVActivityForPersonal on the call
 * ("id") in its in-call view.
 */
public class BackSipActivity extends Activity {

    public static final String EXTRA_REMOTE_NICK_NAME = "remote_nick_name";
    public static final String EXTRA_REMOTE_USER_ID = "remote_user_id";

    public static String remoteNickName;
    public static String remoteUserId;

    /** "sip:1234@host" gives "1234". */
    static String userPartOf(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        String s = uri.contains(":") ? uri.substring(uri.indexOf(':') + 1) : uri;
        return s.contains("@") ? s.substring(0, s.indexOf('@')) : s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        remoteNickName = in.getStringExtra(EXTRA_REMOTE_NICK_NAME);
        remoteUserId = in.getStringExtra(EXTRA_REMOTE_USER_ID);
        String sessionId = in.getStringExtra("id");
        if (!TextUtils.isEmpty(sessionId)) {
            Intent call = new Intent(this, AVActivityForPersonal.class);
            call.putExtra("id", sessionId);
            call.putExtra("user_object", CallSession.CallSessionHolder.peerFriend);
            call.putExtra("big", "comebig");
            call.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(call);
        }
        finish();
    }
}
