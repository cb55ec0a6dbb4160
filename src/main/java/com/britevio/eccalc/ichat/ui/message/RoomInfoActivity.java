package com.britevio.eccalc.ichat.ui.message;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.QRcodeActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.SwitchButton;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Information about a group room, for the room jid in the extra "userId": name, description and
 * member count from the server (roomGetUrl), the members (MoreMembersActivity), join requests
 * waiting for the owner (GroupVerifyListActivity, counted in the red dot), the room's QR code,
 * muting its notifications, clearing its local history and leaving it.
 */
public class RoomInfoActivity extends BaseActivity {

    // Bound by RoomInfoActivity_ViewBinding.
    TextView redDotView;
    TextView muteTextView;
    SwitchButton muteSwitchBtn;
    RelativeLayout muteLayout;

    private String roomJid;
    private Friend roomFriend;
    private MucRoom room;
    private CoreService coreService;

    private TextView roomNameTv;
    private TextView roomDescTv;
    private TextView memberCountTv;
    private View verifyLayout;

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
        return R.layout.activity_room_info;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        roomJid = getIntent().getStringExtra("userId");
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
        title.setText(InternationalizationHelper.getString("JXRoomMemberVC_RoomInfo"));

        roomNameTv = findViewById(R.id.room_name_tv);
        roomDescTv = findViewById(R.id.room_desc_tv);
        memberCountTv = findViewById(R.id.member_count_tv);
        verifyLayout = findViewById(R.id.verify_layout);
        muteTextView.setText(InternationalizationHelper.getString("JXFriendObject_MessageFree"));

        findViewById(R.id.members_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room == null) {
                    return;
                }
                Intent intent = new Intent(RoomInfoActivity.this, MoreMembersActivity.class);
                intent.putExtra("mucRoom", JSON.toJSONString(room));
                intent.putExtra("isNeedVerify", room.getIsNeedVerify());
                startActivity(intent);
            }
        });
        verifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room == null) {
                    return;
                }
                Intent intent = new Intent(RoomInfoActivity.this, GroupVerifyListActivity.class);
                intent.putExtra("mucroom", room);
                intent.putExtra("roomId", room.getId());
                startActivity(intent);
            }
        });
        findViewById(R.id.qrcode_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RoomInfoActivity.this, QRcodeActivity.class);
                intent.putExtra("isGroup", true);
                intent.putExtra("userid", roomFriend != null ? roomFriend.getRoomId() : roomJid);
                startActivity(intent);
            }
        });
        findViewById(R.id.clear_history_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessageDao.getInstance().deleteMessageTable(getCurrentUserId(), roomJid);
                FriendDao.getInstance().updateFriendContent(getCurrentUserId(), roomJid, "", 1, 0);
                MessageBroadcasts.sendMessageUiUpdate(RoomInfoActivity.this);
                MessageBroadcasts.sendChatUpdate(RoomInfoActivity.this);
                ToastUtils.showToast(RoomInfoActivity.this, InternationalizationHelper.getString("JXAlert_DeleteOK"));
            }
        });
        findViewById(R.id.quit_room_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitRoom();
            }
        });
        bindService(CoreService.getComponentIntent(), coreConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void initData() {
        if (TextUtils.isEmpty(roomJid)) {
            finish();
            return;
        }
        roomFriend = FriendDao.getInstance().getFriend(getCurrentUserId(), roomJid);
        if (roomFriend == null) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NotInGroup"));
            finish();
            return;
        }
        roomNameTv.setText(roomFriend.getNickName());
        roomDescTv.setText(roomFriend.getDescription());
        redDotView.setVisibility(View.GONE);
        verifyLayout.setVisibility(View.GONE);
        muteSwitchBtn.setChecked(roomFriend.getOfflineNoPushMsg() == 1);
        muteSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMute(isChecked);
            }
        });
        loadRoom();
    }

    @Override
    protected void onDestroy() {
        unbindService(coreConnection);
        super.onDestroy();
    }

    private String accessToken() {
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
    }

    private void loadRoom() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken());
        params.put("roomId", roomFriend.getRoomId());
        ApiClient.newShopApi().url(mConfig.roomGetUrl).params(params).build()
                .execute(new JsonCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onSuccess(DataResponse<MucRoom> response) {
                        if (isFinishing() || response.getInstance() == null) {
                            return;
                        }
                        room = response.getInstance();
                        showRoom();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtils.showNetError(RoomInfoActivity.this);
                    }
                });
    }

    private void showRoom() {
        roomNameTv.setText(room.getName());
        roomDescTv.setText(room.getDesc());
        int count = room.getMembers() != null ? room.getMembers().size() : room.getUserSize();
        memberCountTv.setText(String.valueOf(count));
        // Only the owner sees the join requests.
        boolean owner = getCurrentUserId().equals(room.getUserId());
        verifyLayout.setVisibility(owner ? View.VISIBLE : View.GONE);
        int invites = room.getInvites() == null ? 0 : room.getInvites().size();
        if (owner && invites > 0) {
            redDotView.setVisibility(View.VISIBLE);
            redDotView.setText(String.valueOf(invites));
        } else {
            redDotView.setVisibility(View.GONE);
        }
        // The room's name may have changed on the server.
        if (!TextUtils.isEmpty(room.getName()) && !room.getName().equals(roomFriend.getNickName())) {
            roomFriend.setNickName(room.getName());
            roomFriend.setDescription(room.getDesc());
            FriendDao.getInstance().createOrUpdateFriend(roomFriend);
            MessageBroadcasts.sendMessageUiUpdate(this);
        }
    }

    private void updateMute(final boolean mute) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken());
        params.put("roomId", roomFriend.getRoomId());
        params.put("userId", getCurrentUserId());
        params.put("offlineNoPushMsg", mute ? "1" : "0");
        ApiClient.newShopApi().url(mConfig.ROOM_MEMBER_UPDATE).params(params).build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        roomFriend.setOfflineNoPushMsg(mute ? 1 : 0);
                        FriendDao.getInstance().createOrUpdateFriend(roomFriend);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtils.showNetError(RoomInfoActivity.this);
                        muteSwitchBtn.setOnCheckedChangeListener(null);
                        muteSwitchBtn.setChecked(!mute);
                        muteSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                updateMute(isChecked);
                            }
                        });
                    }
                });
    }

    private void quitRoom() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken());
        params.put("roomId", roomFriend.getRoomId());
        params.put("userId", getCurrentUserId());
        showProgressDialogWithCancel();
        ApiClient.newShopApi().url(mConfig.roomMemberDeleteUrl).params(params).build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        dismissDialog();
                        if (coreService != null) {
                            coreService.leaveMucChat(roomJid);
                        }
                        ChatMessageDao.getInstance().deleteMessageTable(getCurrentUserId(), roomJid);
                        FriendDao.getInstance().deleteFriend(getCurrentUserId(), roomJid);
                        MessageBroadcasts.sendMessageUiUpdate(RoomInfoActivity.this);
                        MessageBroadcasts.sendChatUpdate(RoomInfoActivity.this);
                        sendBroadcast(new Intent("com.britevio.eccalc.ichat.action.cardcast.update_ui"));
                        finish();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        dismissDialog();
                        ToastUtils.showUnknownError(RoomInfoActivity.this);
                    }
                });
    }
}
