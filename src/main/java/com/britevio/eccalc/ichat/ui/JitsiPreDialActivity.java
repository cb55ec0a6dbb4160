package com.britevio.eccalc.ichat.ui;

import android.content.Intent;
import android.os.Bundle;

import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.ui.audiocall.WebRtcSendActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ToastUtils;

/**
 * The caller's side of a call started from the dial pad: the invitation (type 100 or 110) is sent
 * by the dialer; this screen opens the calling screen for the friend in "chat_friend", voice only
 * when "is_only_audio", with the call's room name ("chat_message"), and closes.
 */
public class JitsiPreDialActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
    }

    @Override
    public void initData() {
        Friend friend = (Friend) getIntent().getSerializableExtra("chat_friend");
        if (friend == null) {
            ToastUtils.showDataError(this);
            finish();
            return;
        }
        Intent intent = new Intent(this, WebRtcSendActivity.class);
        intent.putExtra("friend_user_id", friend.getUserId());
        intent.putExtra("is_send", true);
        intent.putExtra("is_only_audio", getIntent().getBooleanExtra("is_only_audio", true));
        intent.putExtra("chat_friend", friend);
        intent.putExtra("chat_message", getIntent().getStringExtra("chat_message"));
        startActivity(intent);
        finish();
    }
}
