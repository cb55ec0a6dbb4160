/*
 * Lists the current user's new-friend messages from NewFriendDao in a pull-to-refresh list, with a
 * row action for accepting a request and one for sending a request message. The activity registers
 * with XmppManager as a NewFriendListener and binds CoreService, which it uses to send new-friend
 * messages. Accepting first calls the add-attention HTTP API and only on success updates the local
 * friend tables, the row and the counters. The list is reloaded on resume, on pull, when a
 * new-friend message arrives and after a message is sent. On destroy, a UI update broadcast is
 * sent, the listener is removed and the service is unbound.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.NewFriendAdapter;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.AddAttentionResult;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.events.StringHolder;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.FriendRelationUpdater;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.listener.NewFriendListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class NewFriendActivity extends BaseActivity implements NewFriendListener {
    private PullToRefreshListView friendListView;
    private NewFriendAdapter friendAdapter;
    private List<NewFriendMessage> friendMessages;
    public Map<String, Object> pendingParams = new HashMap<>();
    private String currentUserId;
    /**
     * Null until the service connects and again after it disconnects; both send paths check it
     * before use.
     */
    private CoreService coreService;
    /**
     * Created along with the activity on its main thread; loadNewFriends uses it to put results
     * back on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the bindService result, so onDestroy unbinds only a service that was bound.
     */
    private boolean serviceBound;

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_pullrefresh_list;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        friendMessages = new ArrayList<>();
        currentUserId = MyApplication.getApp().getUserId();

        initView();
        // Registers the listener here; onDestroy removes it, so incoming messages can trigger
        // reloads only while this screen exists.
        XmppManager.getInstance().addNewFriendListener(this);
        serviceBound = bindService(CoreService.getComponentIntent(), serviceConnection, Context.BIND_AUTO_CREATE);

        // 清除所有未读消息
        FriendDao.getInstance().markUserMessageRead(currentUserId, "10001");
        NewFriendDao.getInstance().markNewFriendRead(currentUserId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sent on every destroy, whether or not anything on this screen changed.
        Intent intent = new Intent();
        intent.setAction("com.britevio.eccalc.ichat.action.msg_ui_update");
        sendBroadcast(intent);

        XmppManager.getInstance().removeNewFriendListener(this);
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    private void initView() {
        ThemeUtil.applyBackIcon((ImageView) findViewById(R.id.iv_title_left));

        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.tv_title_center);
        titleView.setTextColor(ThemeUtil.getTitleColor());
        titleView.setText(InternationalizationHelper.getString("JXNewFriendVC_NewFirend"));

        friendListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        friendListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Shown by the list whenever friendMessages is empty, including after a load that returned
        // null.
        friendListView.setEmptyView(createEmptyView());

        // The adapter reads friendMessages directly, so every reload refills that list in place.
        friendAdapter = new NewFriendAdapter(this, friendMessages, adapterListener);

        ListView refreshableView = friendListView.getRefreshableView();
        refreshableView.setAdapter(friendAdapter);

        friendListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNewFriends();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the front, and also on the first start.
        loadNewFriends();
    }

    /**
     * Runs the DAO query on a new thread and applies the result on the main thread. The
     * pull-to-refresh spinner stays visible for at least 200 ms: a 50 ms query waits another 150
     * ms, while a 300 ms query gives -100, which is clamped to 0. Each call starts its own thread,
     * and each one replaces the whole list when its result lands.
     */
    private void loadNewFriends() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                final List<NewFriendMessage> newFriends = NewFriendDao.getInstance().getAllNewFriendMsg(currentUserId);
                // 至少显示 200 毫秒的刷新状态
                long time = 200 - (System.currentTimeMillis() - start);
                time = time >= 0 ? time : 0;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        friendMessages.clear();
                        // A null or empty result leaves the list empty, which brings up the empty
                        // view.
                        if (newFriends != null && newFriends.size() > 0) {
                            friendMessages.addAll(newFriends);
                        }
                        friendAdapter.notifyDataSetChanged();
                        // Ends the pull animation even when the load was started by onResume or a
                        // message rather than by a pull.
                        friendListView.onRefreshComplete();
                    }
                }, time);
            }
        }).start();
    }

    private View createEmptyView() {
        View view = LayoutInflater.from(this).inflate(R.layout.no_more_data_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.noDataMessageView);
        textView.setText(InternationalizationHelper.getString("JX_no_new_friend_message"));
        return view;
    }

    /**
     * Reads the row at position as it is now, then calls the add-attention API with the stored
     * access token. The local updates happen only inside onSuccess. The adapter listener passes
     * type 1, which gives send state 501 and the "AGGREED" toast; type 0 gives 508 and the
     * "add_friend_succ" toast.
     */
    private void acceptFriend(final int position, final int type) {
        // 同意加好友
        final NewFriendMessage friendMessage = friendMessages.get(position);

        // Cancelling only hides the spinner; the request still runs, and its result is still
        // handled.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        HashMap<String, String> params = new HashMap<>();
        String cacheKey = MyApplication.getApp().cacheKey;
        String accessToken = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(cacheKey);
        params.put("access_token", accessToken);
        params.put("toUserId", friendMessage.getUserId());

        ApiClient.newShopApi()
            .url(mConfig.addAttentionUrl)
            .params(params)
            .build()
            .execute(new JsonCallback<AddAttentionResult>(AddAttentionResult.class) {

                @Override
                public void onSuccess(DataResponse<AddAttentionResult> dataResponse) {
                    DialogUtils.dismissProgress();

                    int sendState;
                    if (type == 0) {
                        sendState = 508;
                    } else {
                        sendState = 501;
                    }

                    // Built from the logged-in user and the original request; it has no reason
                    // text.
                    NewFriendMessage msg = NewFriendMessage.createWillSendMessage(MyApplication.getApp().getLoginUser(), sendState, null, friendMessage);
                    // Sent only while the service is connected; coreService is null otherwise.
                    if (coreService != null) {
                        coreService.sendNewFriendMessage(friendMessage.getUserId(), msg);
                    }

                    // 保存修改状态
                    NewFriendDao.getInstance().ascensionNewFriend(msg, 2);

                    FriendRelationUpdater.acceptFriendRequest(currentUserId, friendMessage.getUserId());

                    // 更新fromUserId的Fiend
                    FriendDao.getInstance().updateFriendContent(currentUserId,
                            friendMessage.getUserId(),
                            InternationalizationHelper.getString("JXMessageObject_BeFriendAndChat"),
                            1,
                            TimeUtil.getCurrentTime());

                    String msgContent = type == 0
                            ? InternationalizationHelper.getString("add_friend_succ") : InternationalizationHelper.getString("AGGREED");

                    ToastUtils.showToast(NewFriendActivity.this, msgContent);

                    // 更新listview item
                    int index = friendMessages.indexOf(friendMessage);
                    if (index >= 0) {
                        friendMessages.set(index, msg);
                    }
                    friendAdapter.notifyDataSetChanged();

                    // 更新消息列表
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setContent(InternationalizationHelper.getString("JXFriendObject_Passed"));
                    FriendDao.getInstance().updateLastChatMessage(currentUserId, "10001", chatMessage);

                    // 通知聊天界面更新朋友状态
                    XmppManager.getInstance().notifyNewFriend(currentUserId, friendMessage, true);

                    // 更新好友表状态
                    NewFriendDao.getInstance().changeNewFriendState(friendMessage.getUserId(), 12);

                    // 发个角标刷新
                    CountHolder holder = new CountHolder(123);
                    // Counter 123 and the "change" string are posted so other screens can refresh;
                    // this activity only sends them.
                    EventBus.getDefault().post(holder);
                    EventBus.getDefault().post(new StringHolder("change"));
                } // end onSuccess

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    DialogUtils.dismissProgress();
                    // On failure nothing local changes, so the row still offers the same action.
                    ToastUtils.showUnknownError(NewFriendActivity.this);
                }
            });
    }

    /**
     * Opens a limited-input dialog whose title and hint depend on type. The confirm callback
     * receives the input field itself, and its trimmed text is passed to sendFriendMessage.
     */
    public void showRequestDialog(final int position, final int type) {
        String title = type == 0
                ? InternationalizationHelper.getString("AUTHENTICATION_MESSAGE")
                : InternationalizationHelper.getString("JX_TalkESSAGE");

        String hintText = type == 0
                ? InternationalizationHelper.getString("GIVE_ME_REASON")
                : InternationalizationHelper.getString("JX_Talk");

        DialogUtils.showLimitedInputDialog(this,
                title,
                hintText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) v;
                String reason = editText.getText().toString().trim();
                sendFriendMessage(position, type, reason);
            }
        });
    }

    public void sendFriendMessage(final int position, final int type, String reason) {
        // Blank or whitespace-only input, after trimming in the dialog, is replaced by the
        // localized greeting.
        if (TextUtils.isEmpty(reason)) {
            reason = InternationalizationHelper.getString("HEY-HELLO");
        }

        // Stops before anything is stored, so an unconnected service leaves the database and the
        // list untouched.
        if (coreService == null) {
            ToastUtils.showUnknownError(this);
            return;
        }

        final NewFriendMessage friendMessage = friendMessages.get(position);

        // The adapter listener passes type 1, which gives send state 502; type 0 gives 500.
        int sendState;
        if (type == 0) {
            sendState = 500;
        } else {
            sendState = 502;
        }
        NewFriendMessage msg = NewFriendMessage.createWillSendMessage(MyApplication.getApp().getLoginUser(), sendState, reason, friendMessage);
        // The outgoing message is written locally before it is sent.
        NewFriendDao.getInstance().createOrUpdateNewFriend(msg);
        Log.e("newmsg", "----" + friendMessage.getState());
        // Rows already in state 11 or 15 move to 15; every other state moves to 14.
        if (friendMessage.getState() == 11
                || friendMessage.getState() == 15) {
            NewFriendDao.getInstance().changeNewFriendState(friendMessage.getUserId(), 15);
        } else {
            // 改变朋友的验证状态
            NewFriendDao.getInstance().changeNewFriendState(friendMessage.getUserId(), 14);
        }

        coreService.sendNewFriendMessage(friendMessage.getUserId(), msg);

        // 更新消息列表
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(1);
        chatMessage.setMySend(true);
        chatMessage.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
        chatMessage.setFromUserId(MyApplication.getApp().getUserId());
        chatMessage.setTimeSend(TimeUtil.getCurrentTime());
        // A random UUID with its four dashes removed, which leaves a 32-character hex packet id.
        chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        chatMessage.setContent(reason);
        chatMessage.setMessageState(ChatMessage.STATE_SUCCESS);
        // 第一个ID表示自己
        ChatMessageDao.getInstance().saveNewSingleChatMessageForme(currentUserId, friendMessage.getUserId(), chatMessage);

        // 通知聊天界面更新朋友状态
        XmppManager.getInstance().notifyNewFriend(currentUserId, friendMessage, true);

        ToastUtils.showToast(this, InternationalizationHelper.getString("THE_SUCCESS"));

        // The reload arrives later from its own thread; the notify below redraws with the current
        // rows in the meantime.
        loadNewFriends();

        friendAdapter.notifyDataSetChanged();

        // 发个角标刷新
        CountHolder holder = new CountHolder(123);
        // Posts counter 123 only; unlike the accept path, no "change" string is posted.
        EventBus.getDefault().post(holder);
    }

    /**
     * Both row actions pass type 1, so the type 0 branches in the methods above are not reached
     * from here.
     */
    private NewFriendAdapter.NewFriendAdapterListener adapterListener = new NewFriendAdapter.NewFriendAdapterListener() {
        @Override
        public void onRequestClicked(int position) {
            showRequestDialog(position, 1);
        }

        @Override
        public void onAcceptClicked(int position) {
            acceptFriend(position, 1);
        }

    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from its local binder; until this runs, sending shows an error
            // toast.
            coreService = ((CoreService.LocalBinder) service).getService();
        }
    };

    @Override
    public boolean onNewFriendReceived(NewFriendMessage message) {
        // Any incoming new-friend message reloads the whole list from the database.
        loadNewFriends();
        return true;
    }

    @Override
    public void onNewFriendStateChanged(String fromUserId, NewFriendMessage message, int newState) {

    }


}
