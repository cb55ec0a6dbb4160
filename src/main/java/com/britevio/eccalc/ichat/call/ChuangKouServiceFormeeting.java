package com.britevio.eccalc.ichat.call;

import android.content.Intent;

import com.britevio.eccalc.ichat.config.IntentKeys;

import java.util.ArrayList;

/**
 * The floating window of a minimized voice meeting (VoicemeetingActivity). A tap reattaches the
 * meeting screen to the running call (extra "already").
 */
public class ChuangKouServiceFormeeting extends CallFloatingWindowService {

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

    /** The meeting's call: callId, or the id of its audio session. */
    @Override
    protected String sessionId() {
        if (MeetingCallState.CallSessionHolder.callId != null) {
            return MeetingCallState.CallSessionHolder.callId;
        }
        return MeetingCallState.CallSessionHolder.audioSession == null ? null
                : Long.toString(MeetingCallState.CallSessionHolder.audioSession.getId());
    }

    /** The meeting screen reattaches from sessionId and memberList, kept here from the running call. */
    @Override
    protected void openCallScreen() {
        MeetingCallState.CallSessionHolder.sessionId = sessionId();
        MeetingCallState.CallSessionHolder.memberList = new ArrayList<>(MeetingCallState.CallSessionHolder.participantList);
        Intent intent = new Intent(getApplicationContext(), VoicemeetingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("already", sessionId());
        intent.putExtra("voicejid", MeetingCallState.CallSessionHolder.voiceJid);
        intent.putExtra("roomid", MeetingCallState.CallSessionHolder.roomId);
        intent.putExtra(IntentKeys.audioPhoneNumberKey, MeetingCallState.CallSessionHolder.phoneNumber);
        startActivity(intent);
    }
}
