/*
 * Floating window for a minimized one-to-one call. It keeps a static running flag and names the
 * call by the holder's local address. On tap it reopens the call screen with the remote user's
 * nickname and id, taken from the held friend or else from the session's remote URI.
 */
package com.britevio.eccalc.ichat.call;

import android.content.Intent;

import com.britevio.eccalc.ichat.bean.Friend;

import org.doubango.ngn.sip.NgnAVSession;

/**
 * The floating window of a minimized one-to-one SIP call (AVActivityForPersonal, extra "time": the
 * call's start). A tap goes back to the call through BackSipActivity.
 */
public class ChuangKouService extends CallFloatingWindowService {

    /**
     * Set in onCreate and cleared in onDestroy, so it reports whether a window currently exists.
     */
    public static boolean isActive = false;

    @Override
    public void onCreate() {
        isActive = true;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    @Override
    protected String sessionId() {
        return CallSession.CallSessionHolder.localAddress;
    }

    @Override
    protected void openCallScreen() {
        Intent intent = new Intent(getApplicationContext(), BackSipActivity.class);
        // Starting an activity from a service context, outside any task, requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", sessionId());
        Friend friend = CallSession.CallSessionHolder.peerFriend;
        if (friend != null) {
            intent.putExtra(BackSipActivity.EXTRA_REMOTE_NICK_NAME, friend.getNickName());
            intent.putExtra(BackSipActivity.EXTRA_REMOTE_USER_ID, friend.getUserId());
        } else {
            // With no friend, the user part of the remote URI fills both nickname and id; if there
            // is no session, both extras are null.
            NgnAVSession session = getSession();
            String userId = session == null ? null : BackSipActivity.userPartOf(session.getRemotePartyUri());
            intent.putExtra(BackSipActivity.EXTRA_REMOTE_NICK_NAME, userId);
            intent.putExtra(BackSipActivity.EXTRA_REMOTE_USER_ID, userId);
        }
        startActivity(intent);
    }
}
