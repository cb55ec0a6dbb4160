package com.britevio.eccalc.ichat.ui.circle;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.AddAttentionResult;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

/**
 * A user's profile, for the user id in the extra "userId": avatar, names and description from the
 * server (userGetUrl), the local remark name, and either "send message" (a friend, or oneself) or
 * "add friend" (anyone else), which follows the user and sends the new-friend request over XMPP.
 */
public class BasicInfoActivity extends BaseActivity {

    private String userId;
    private User user;
    private Friend friend;
    private CoreService coreService;

    private ImageView avatarImg;
    private TextView nickNameTv;
    private TextView remarkNameTv;
    private TextView userIdTv;
    private TextView descriptionTv;
    private Button sendMsgBtn;
    private Button addFriendBtn;

    private final ServiceConnection coreConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_basic_info;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        userId = getIntent().getStringExtra("userId");
        ImageView back = findViewById(R.id.iv_title_left);
        ThemeUtil.tintImageView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = findViewById(R.id.tv_title_center);
        title.setTextColor(ThemeUtil.getTitleTextColor());
        title.setText(InternationalizationHelper.getString("JX_BaseInfo"));

        avatarImg = findViewById(R.id.avatar_img);
        nickNameTv = findViewById(R.id.nick_name_tv);
        remarkNameTv = findViewById(R.id.remark_name_tv);
        userIdTv = findViewById(R.id.user_id_tv);
        descriptionTv = findViewById(R.id.description_tv);
        sendMsgBtn = findViewById(R.id.send_msg_btn);
        addFriendBtn = findViewById(R.id.add_friend_btn);

        sendMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BasicInfoActivity.this, ChatActivity.class);
                intent.putExtra("friend_user_id", userId);
                startActivity(intent);
                finish();
            }
        });
        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriend();
            }
        });
        bindService(CoreService.getComponentIntent(), coreConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void initData() {
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showDataError(this);
            finish();
            return;
        }
        friend = FriendDao.getInstance().getFriend(getCurrentUserId(), userId);
        showLocal();
        loadUser();
    }

    @Override
    protected void onDestroy() {
        unbindService(coreConnection);
        super.onDestroy();
    }

    private boolean isSelf() {
        return userId.equals(getCurrentUserId());
    }

    private boolean isFriend() {
        return friend != null && friend.getStatus() == Friend.STATUS_FRIEND;
    }

    /** What is known before the server answers: the local friend entry and the avatar. */
    private void showLocal() {
        ImageLoader.getInstance().displayAvatar(userId, avatarImg, false);
        userIdTv.setText(userId);
        if (friend != null) {
            nickNameTv.setText(friend.getNickName());
            showRemark(friend.getRemarkName());
            descriptionTv.setText(friend.getDescription());
        } else {
            showRemark(null);
        }
        updateButtons();
    }

    private void showRemark(String remark) {
        if (TextUtils.isEmpty(remark)) {
            remarkNameTv.setVisibility(View.GONE);
        } else {
            remarkNameTv.setVisibility(View.VISIBLE);
            remarkNameTv.setText(remark);
        }
    }

    private void updateButtons() {
        boolean chat = isSelf() || isFriend();
        sendMsgBtn.setVisibility(chat ? View.VISIBLE : View.GONE);
        addFriendBtn.setVisibility(!chat && !isBlacklisted() ? View.VISIBLE : View.GONE);
    }

    private boolean isBlacklisted() {
        return friend != null && friend.getStatus() == Friend.STATUS_BLACKLIST;
    }

    private String accessToken() {
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
    }

    private void loadUser() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken());
        params.put("userId", userId);
        ApiClient.newShopApi()
                .url(mConfig.userGetUrl)
                .params(params)
                .build()
                .execute(new JsonCallback<User>(User.class) {
                    @Override
                    public void onSuccess(DataResponse<User> response) {
                        if (isFinishing() || response.getInstance() == null) {
                            return;
                        }
                        user = response.getInstance();
                        nickNameTv.setText(user.getNickName());
                        descriptionTv.setText(user.getDescription());
                        // Keeps the local entry's names in step with the server.
                        if (friend != null && !TextUtils.isEmpty(user.getNickName())
                                && !user.getNickName().equals(friend.getNickName())) {
                            friend.setNickName(user.getNickName());
                            FriendDao.getInstance().createOrUpdateFriend(friend);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtils.showNetError(BasicInfoActivity.this);
                    }
                });
    }

    private void addFriend() {
        final User loginUser = MyApplication.getApp().getLoginUser();
        if (loginUser == null || user == null) {
            ToastUtils.showDataError(this);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken());
        params.put("toUserId", userId);
        showProgressDialogWithCancel();
        ApiClient.newShopApi()
                .url(mConfig.addAttentionUrl)
                .params(params)
                .build()
                .execute(new JsonCallback<AddAttentionResult>(AddAttentionResult.class) {
                    @Override
                    public void onSuccess(DataResponse<AddAttentionResult> response) {
                        dismissDialog();
                        AddAttentionResult result = response.getInstance();
                        int type = result == null ? 0 : result.getType();
                        if (type == 1 || type == 3) {
                            // A request waits for the other side to agree.
                            sendRequest(loginUser, 500, InternationalizationHelper.getString("HEY-HELLO"));
                            ToastUtils.showToast(BasicInfoActivity.this, InternationalizationHelper.getString("JXAlert_SayHiOK"));
                        } else if (type == 2 || type == 4) {
                            // The other side already follows: both are friends now.
                            sendRequest(loginUser, 508, null);
                            saveAsFriend();
                        } else if (type == 5) {
                            ToastUtils.showToast(BasicInfoActivity.this, InternationalizationHelper.getString("JX_focus_failed_and_black"));
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        dismissDialog();
                        ToastUtils.showToast(BasicInfoActivity.this, InternationalizationHelper.getString("Greeting_failure"));
                    }
                });
    }

    private void sendRequest(User loginUser, int type, String greeting) {
        NewFriendMessage message = NewFriendMessage.createWillSendMessage(loginUser, type, greeting, user);
        if (type == 500) {
            NewFriendDao.getInstance().createOrUpdateNewFriend(message);
            // The greeting also shows in the chat with this user.
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(1);
            chatMessage.setMySend(true);
            chatMessage.setFromUserName(loginUser.getNickName());
            chatMessage.setFromUserId(loginUser.getUserId());
            chatMessage.setContent(greeting);
            chatMessage.setTimeSend(TimeUtil.currentTime());
            chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            chatMessage.setMessageState(ChatMessage.STATE_SUCCESS);
            ChatMessageDao.getInstance().saveNewSingleChatMessage(message.getOwnerId(), message.getUserId(), chatMessage);
        }
        if (coreService != null) {
            coreService.sendNewFriendMessage(userId, message);
        }
    }

    private void saveAsFriend() {
        if (friend == null) {
            friend = new Friend();
            friend.setOwnerId(getCurrentUserId());
            friend.setUserId(userId);
            friend.setRoomFlag(0);
        }
        friend.setNickName(user.getNickName());
        friend.setDescription(user.getDescription());
        friend.setStatus(Friend.STATUS_FRIEND);
        friend.setTimeSend(TimeUtil.nowSeconds());
        FriendDao.getInstance().createOrUpdateFriend(friend);
        updateButtons();
    }
}
