/*
 * Shows the login user's friends in a list, filters them as digits are typed on a pop-up dial pad,
 * and starts a voice or video call to a tapped friend or to the top row of the filtered list.
 * Friends load on a worker thread into allItems. displayItems is the filtered subset handed to the
 * adapter, and it is rebuilt from allItems on each pad change. A call passes a runtime permission
 * check, then opens JitsiPreDialActivity. When the bound CoreService is authenticated it also
 * sends an invite ChatMessage; otherwise it offers a reconnect. Main-thread EventBus events with
 * types 101 and 111 are turned into FriendCallEvents for selectedFriend.
 */
package com.britevio.eccalc.ichat.ui.dail;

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
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.FriendSortAdapter;
import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.call.ChatMessageEvent;
import com.britevio.eccalc.ichat.call.FriendCallEvent;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.sortlist.SortItemComparator;
import com.britevio.eccalc.ichat.ui.JitsiPreDialActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.DialPadPopup;
import com.britevio.eccalc.ichat.view.TipDialog;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialActivity extends BaseActivity implements View.OnClickListener, DialPadPopup.DialPadListener {


    private ListView listView;
    private FriendSortAdapter adapter;

    @BindView(R.id.dial_root_layout)
    LinearLayout dialRootLayout;

    private SortItemComparator<Friend> comparator;
    /**
     * Every loaded friend in comparator order, only ever added to; filterFriends reads it as the
     * source for displayItems.
     */
    private List<SortItem<Friend>> allItems;
    /**
     * The adapter is given this same list object, so it is cleared and refilled in place and then
     * passed to setItems again.
     */
    private List<SortItem<Friend>> displayItems;
    /**
     * Target of the next startCall and of the FriendCallEvents posted in helloEventBus; set on a
     * row tap or from the first displayed row.
     */
    private Friend selectedFriend;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so each use checks
     * it first.
     */
    private CoreService coreService;
    private String myUserId;
    /**
     * Main-thread Handler; the list fill, adapter build and dial pad posts all go through it, and
     * onDestroy drops whatever is still pending.
     */
    private Handler handler;
    private DialPadPopup dialPadPopup;

    /**
     * Connection to the core service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
            Log.e("*********","服务中断了");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the bound service returns CoreService's LocalBinder.
            CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
            coreService = binder.getService();

        }
    };

    @Override
    public void configView(Bundle savedInstanceState) {
        checkFirstRunTip();
        initViews();
    }

    /**
     * check if show first dialing tips
     */
    private void checkFirstRunTip() {
        // 0 means the tip has not been turned off; only the negative button stores 1, so until
        // then the dialog appears on every visit.
        if (AppConfigPrefs.getInstance(this).getShowDialogDial() == 0) {
            showTipDialog();
        }
    }

    /**
     * The first dial tip
     */
    private void showTipDialog() {
        final TipDialog dialog = new TipDialog(this);
        dialog.setTitle(InternationalizationHelper.getString("JX_Tip"));
        dialog.setMessage(InternationalizationHelper.getString("dial_tips"));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(InternationalizationHelper.getString("JX_Confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(InternationalizationHelper.getString("do_not_show_again"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppConfigPrefs.getInstance(DialActivity.this).setShowDialogDial(1);
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    private void initViews() {
        initTitleBar();
        listView = (ListView) findViewById(R.id.lv);

        handler = new Handler();

        // Needed for helloEventBus to receive events; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // Bind Core Service
        Intent intent = CoreService.getComponentIntent();
        // Binding completes asynchronously, so coreService stays null until onServiceConnected,
        // and a call made before then takes the reconnect path in startCall.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Keep the soft keyboard hidden
        SoftInputUtil.adjustSoftInput(this);

        comparator = new SortItemComparator<Friend>();
        allItems = new ArrayList<SortItem<Friend>>();
        displayItems = new ArrayList<SortItem<Friend>>();
        // myUserId must be set before loadFriends, because its worker thread queries friends by
        // it.
        myUserId = MyApplication.getApp().getLoginUser().getUserId();

        loadFriends();
        bindItemClick();

        // The dial pad is shown after 1000 ms at the bottom of the root layout; once the listener
        // is set, pad input and buttons reach onNumberChanged and the call callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialPadPopup = new DialPadPopup(DialActivity.this);
                dialPadPopup.showAtLocation((View) findViewById(R.id.dial_root_layout), Gravity.BOTTOM, 0, 0);
                dialPadPopup.setListener(DialActivity.this);
            }
        },1000);
    }

    private void initTitleBar() {
        ThemeUtil.applyIconTheme((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(this);
        TextView centerTitleTv = findViewById(R.id.tv_title_center);
        centerTitleTv.setTextColor(ThemeUtil.getThemeTextColor());
        centerTitleTv.setText(InternationalizationHelper.getString("Dail"));
    }

    /**
     * Put the friends, except the system account, in a sorted List.
     */
    private void loadFriends() {
        // The friend query and the sort run off the main thread. allItems and displayItems are
        // filled on the main thread once the sort is done, and the adapter is built 500 ms later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<SortItem<Friend>> loaded = new ArrayList<SortItem<Friend>>();
                // Runs on the worker thread; a null or empty result leaves both lists empty and
                // posts nothing.
                List<Friend> friends = FriendDao.getInstance().getAllFriends(myUserId);
                if (friends != null && friends.size() > 0) {
                    for (int i = 0; i < friends.size(); i++) {
                        if(!friends.get(i).getUserId().equals("10000")){
                            SortItem<Friend> temp = new SortItem<Friend>();
                            temp.setData(friends.get(i));
                            fillPinyin(temp);
                            loaded.add(temp);
                        }
                    }
                    // Sorting happens here, off the main thread, so the main thread only copies
                    // the finished list.
                    Collections.sort(loaded, comparator);
                    // The lists are touched only on the main thread. If the adapter already exists
                    // it is refreshed here. Otherwise the delayed block below picks up
                    // displayItems when it builds the adapter.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            allItems.addAll(loaded);
                            displayItems.clear();
                            displayItems.addAll(allItems);
                            if (adapter != null) {
                                adapter.setItems(displayItems);
                            }
                        }
                    });
                }
            }
        }).start();

        // The adapter is built on displayItems itself after 500 ms, whichever finishes first. If
        // loading takes longer, the list starts empty and is filled by the post above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissProgress();
                System.out.println("--------通讯录的数量大小-------" + allItems.size());
                adapter = new FriendSortAdapter(mContext, displayItems);
                listView.setAdapter(adapter);
            }
        }, 500);
    }


    /**
     * pin yin processing
     */
    private void fillPinyin(SortItem<Friend> data) {
        Friend friend = data.getData();
        if (friend == null)
            return;

        String showName = friend.getShowName();
        // Example: a show name whose pinyin is "zhangsan" gets wholeSpell "zhangsan" and
        // firstLetter "z", and simpleSpell comes from toPinyinInitials.
        String wholePinyin = PinyinUtil.toPinyin(showName);
        if (!TextUtils.isEmpty(wholePinyin)) {
            String firstPinyin = Character.toString(wholePinyin.charAt(0));

            data.setWholeSpell(wholePinyin);
            data.setFirstLetter(firstPinyin);
            data.setSimpleSpell(PinyinUtil.toPinyinInitials(showName));
        } else {
            data.setWholeSpell("#");
            data.setFirstLetter("#");
            data.setSimpleSpell("#");
        }
    }

    @Override
    public void onNumberChanged(String searchStr) {
        // Every pad change refilters the whole list from allItems.
        filterFriends(searchStr);
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    public void onCallClick() {
        callFirstFriendAudio();
    }

    @Override
    public void onVideoClick() {
        callFirstFriendVideo();
    }

    /**
     * Binds Friends List Item Click
     */
    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes displayItems, the list the adapter shows, so it matches the
                // tapped row.
                selectedFriend = displayItems.get(position).getData();
                // If a runtime permission check applies, the call waits for
                // onAudioChatPermissionSuccess; otherwise it starts at once as an audio call.
                if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                    getPermissionManagerUtil().requestAudioChatPermission(0);
                } else {
                    startCall(true);
                }
            }
        });
    }

    private void filterFriends(String searchStr) {
        ArrayList<SortItem<Friend>> result = new ArrayList<>();
        // Until the adapter exists, during the first 500 ms, typing is ignored; displayItems still
        // gets the full list once loading finishes.
        if (adapter == null) {
            return;
        }
        // An empty search restores the full sorted list.
        if (TextUtils.isEmpty(searchStr)) {
            displayItems.clear();
            displayItems.addAll(allItems);
            adapter.setItems(displayItems);
            return;
        }
        int count = allItems.size();
        for (int index = 0; index < count; index++) {
            Friend friend = allItems.get(index).getData();
            String remarkName = friend.getRemarkName();
            String userid = friend.getAccid();
            String telephone = friend.getTelephone();

            SortItem<Friend> item = new SortItem<>();
            item.setData(friend);
            fillPinyin(item);

            // The nickname stands in for a missing remark name when matching.
            if (TextUtils.isEmpty(remarkName)) {
                remarkName = friend.getNickName();
            }
            // Friends with neither shortcut nor fullcut set are skipped and never match a
            // non-empty search.
            if (TextUtils.isEmpty(friend.getShortcut()) && TextUtils.isEmpty(friend.getFullcut()))
                continue;
            String spell = friend.getShortcut();
            String spellFull = friend.getFullcut();
            // A match is a plain substring test on any of five fields. For example, "138" matches
            // a telephone "13812345678". Matches keep their order from allItems.
            if (remarkName.contains(searchStr)
                    || userid.contains(searchStr)
                    || telephone.contains(searchStr)
                    || spell.contains(searchStr)
                    || spellFull.contains(searchStr)) {
                result.add(allItems.get(index));
            }
        }
        displayItems.clear();
        displayItems.addAll(result);
        adapter.setItems(displayItems);
    }

    /**
     * Voice call to the first listed friend
     */
    private void callFirstFriendAudio() {
        // With nothing listed, the pad's call button does nothing.
        if (displayItems == null || displayItems.size() <= 0)
            return;
        // The top row of the current filter is the one called.
        selectedFriend = displayItems.get(0).getData();
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {

            getPermissionManagerUtil().requestAudioChatPermission(0);
        } else {
            startCall(true);
        }

    }

    /**
     * Video call to the first listed friend
     */
    private void callFirstFriendVideo() {
        if (displayItems == null || displayItems.size() <= 0)
            return;
        selectedFriend = displayItems.get(0).getData();
        // Video needs its own permission request; a grant resumes the call through
        // onVideoChatPermissionSuccess.
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestVideoChatPermission(0);
        } else {
            startCall(false);
        }

    }

    @Override
    public void onAudioChatPermissionSuccess(int permissionCode) {
        // The pending call resumes for selectedFriend as set before the request; permissionCode is
        // not read.
        startCall(true);
    }

    @Override
    public void isGotoPermissionManager(boolean isGoto) {

    }

    @Override
    public void onVideoChatPermissionSuccess(int permissionCode) {
        startCall(false);
    }

    /**
     * Start outgoing call
     *
     * @param isOnlyAudio True:initiate a voice call/False:initiate a video call
     */
    private void startCall(boolean isOnlyAudio) {

        // Repeated taps within the fast-click window are dropped, so a burst of taps starts one
        // call.
        if (TimeUtil.isFastClick()){
           return;
        }
        String user_id = MyApplication.getApp().getUserId();
        String name = MyApplication.getApp().getLoginUser().getNickName();
        // Create audio/video chat messages and send them to the other party
        ChatMessage message = new ChatMessage();
        // The room name is the last 10 characters of a 32-character dash-free UUID, substring 22
        // to 32. The packet id is a second, full 32-character UUID.
        String uuid = UUID.randomUUID().toString().replaceAll("-","");
        String rambomStr = uuid.substring(uuid.length()-10,uuid.length());
        message.setRoomName(rambomStr);
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));

        // The pre-dial screen opens before the connection check, so it starts even when no invite
        // can be sent. It receives the room name, not the message.
        Intent intent = new Intent(DialActivity.this,JitsiPreDialActivity.class);
        intent.putExtra("is_only_audio",isOnlyAudio);
        intent.putExtra("chat_friend", selectedFriend);
        intent.putExtra("chat_message", message.getRoomName());
        startActivity(intent);

        // Without a bound, authenticated service no invite is sent and the user is offered a
        // reconnect instead.
        if (coreService == null || !coreService.isAuthenticated()) {
            Log.e("*********","断网重连了");
            showReconnectDialog();
        } else {
            MyApplication.getApp().setLogoutFlag(true);
            if (isOnlyAudio) {
                // Type 100 is sent for audio and 110 for video; helloEventBus reacts to types 101
                // and 111.
                message.setType(100);
                message.setContent(InternationalizationHelper.getString("JX_invite_audio_chat"));
            } else {
                message.setType(110);
                message.setContent(InternationalizationHelper.getString("JX_invite_video_chat"));
            }
            message.setReSendCount(1);
            message.setFromUserName(name);
            message.setFromUserId(user_id);
            message.setTimeSend(TimeUtil.getCurrentTime());
            // The invite goes to selectedFriend's userId through the service.
            coreService.sendChatMessage(selectedFriend.getUserId(), message);

        }


    }

    /**
     * Posts a call event for the selected friend on message types 101 (voice) and 111 (video)
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = false)
    public void helloEventBus(ChatMessageEvent event){
        // Code 200 with true marks voice and code 201 with false marks video. selectedFriend must
        // already be set, which holds after a call from this screen.
        if(event.type == 101){ //  voice
            EventBus.getDefault().post(
                    new FriendCallEvent(200,selectedFriend.getUserId(),
                            true, selectedFriend));
        }else if(event.type == 111){  //video
            EventBus.getDefault().post(
                    new FriendCallEvent(201,selectedFriend.getUserId(),
                            false, selectedFriend));
        }

    }

    /**
     * Show disconnected and reconnected ask dialogs
     */
    public void showReconnectDialog() {

        new AlertDialog.Builder(this).setTitle(InternationalizationHelper.getString("JX_Tip"))
                .setMessage(InternationalizationHelper.getString("you_are_offline"))
                .setPositiveButton(InternationalizationHelper.getString("RECONNECT"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling the progress dialog only hides it; the reconnect thread keeps
                        // running.
                        DialogUtils.showProgressDefaultCancelable(DialActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                DialogUtils.dismissProgress();
                            }
                        });
                        ReconnectThread reconnectThread = new ReconnectThread();
                        reconnectThread.start();
                    }
                }).setNegativeButton(InternationalizationHelper.getString("NO"), null).show();

    }

    /**
     * Reconnect Thread
     */
    public class ReconnectThread extends Thread {
        @Override
        public void run() {
            // With no bound service there is nothing to reconnect, so the progress dialog is
            // closed and an error is shown.
            if (coreService == null) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(DialActivity.this);
                return;
            }
            // Logs out while keeping the service alive, then waits 6000 ms on the root view's
            // queue before logging back in with the stored user id and password.
            coreService.logoutKeepService();
            dialRootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (coreService.getConnectionManager() != null) {
                        User MyData = MyApplication.getApp().getLoginUser();
                        coreService.getConnectionManager().login(MyData.getUserId(), MyApplication.getApp().getPassword(), true);
                        DialogUtils.dismissProgress();
                    } else {
                        DialogUtils.dismissProgress();
                    }
                }
            }, 6 * 1000);

        }
    }


    @Override
    public void onClick(View view) {
       finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing all callbacks keeps the pending list fill, adapter build and dial pad posts
            // from running after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        if (dialPadPopup != null) {
            dialPadPopup.dismiss();
        }
        // Pairs with the bindService and register calls in initViews.
        unbindService(serviceConnection);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dial;
    }

    @Override
    public void initData() {

    }
}
