/*
 * Plays a live stream for a viewer through MLVBLiveRoom and runs the chat around it. initData
 * reads the MyLiveBean extra to fill the marquee, cover and countdown, then startPlay enters the
 * room with this activity as listener. stopPlay leaves the room and detaches the listener; it runs
 * on the final back press, on room destroy and in onDestroy. Incoming text and custom messages
 * become TCChatEntity rows in the RecyclerView via notifyMsg, and in full screen they also become
 * danmaku via TCDanmuMgr. Outgoing text from the inline box or the dialog goes through onTextSend.
 * The isFull flag is shared by the layout toggle, back handling and message routing.
 */
package com.britevio.eccalc.ichat.module.live;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.bean.live.AnchorInfo;
import com.britevio.eccalc.ichat.bean.live.TCChatEntity;
import com.britevio.eccalc.ichat.bean.live.TCSimpleUserInfo;
import com.britevio.eccalc.ichat.helper.AvatarHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.ImageUtils;
import com.britevio.eccalc.ichat.util.KeyboardUtils;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.CountDownView;
import com.britevio.eccalc.ichat.view.MarqueeTextView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.nio.charset.StandardCharsets;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Acts as its own room listener, as the text-send listener of the input dialog and as the
 * countdown's end listener.
 */
public class LookLiveActivity extends BaseActivity implements IMLVBLiveRoomListener, TCInputTextMsgDialog.OnTextSendListener, CountDownView.OnTimeEndListener {
    private static final String TAG = LookLiveActivity.class.getSimpleName();

    /**
     * Set in configView from MLVBLiveRoom.sharedInstance. startPlay assumes it is set; stopPlay
     * checks it for null.
     */
    private MLVBLiveRoom mLiveRoom;
    @BindView(R.id.anchor_video_view)
    TXCloudVideoView mTXCloudVideoView;
    @BindView(R.id.recycle_view_bullet_chat)
    RecyclerView recyclerChat;
    @BindView(R.id.ll_live_count_down)
    LinearLayout llCountDown;
    @BindView(R.id.view_count_down)
    CountDownView countDownView;
    @BindView(R.id.et_input_message)
    EditText etInputMsg;
    @BindView(R.id.ll_look_live_edit)
    LinearLayout llInputMsg;
    @BindView(R.id.iv_live_cover)
    ImageView ivCover;
    @BindView(R.id.tv_live_marquee)
    MarqueeTextView tvMarquee;
    @BindView(R.id.iv_look_send_bullet_chat)
    ImageView ivSendBullet;
    @BindView(R.id.iv_look_live_full_screen)
    ImageView ivFullScreen;
    @BindView(R.id.fl_look_live_video)
    FrameLayout flVideo;
    //弹幕相关
    @BindView(R.id.view_look_live_bullet_chat)
    DanmakuView viewBulletChat;

    //弹幕
    private TCDanmuMgr mDanmuMgr;
    private BulletChatAdapter bulletChatAdapter;
    private TCInputTextMsgDialog mInputTextMsgDialog;
    /**
     * Bound to the main looper, so that toasts and adapter updates posted from room callbacks run
     * on the UI thread whichever thread the callback comes from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards startPlay against entering twice and stopPlay against exiting twice. It is set to
     * true before enterRoom, so it stays true even when entering fails.
     */
    private boolean isPlay = false;
    /**
     * Used as the room id. It stays "" when there is no bean or when the author id is not all
     * digits.
     */
    private String mGroupId = "";
    private String mUserName = "";
    private String mUserHeadUrl = "";
    private String mPlayUrl;

    /**
     * True while the landscape full-screen layout is shown. It decides whether messages also go to
     * the danmaku view, and whether own messages are sent as custom command 5 or as plain room
     * text.
     */
    private boolean isFull = false;

    @OnClick({R.id.iv_live_back, R.id.tv_live_send_bullet,R.id.iv_look_send_bullet_chat,R.id.iv_look_live_full_screen})
    public void onClick(View v) {
        // Each tap is gated per view id by DuplicateActionFilter.allowAction, on top of the
        // debouncing listener the binding attaches.
        if(!DuplicateActionFilter.allowAction(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_live_back:
                finishCurrentActivity();
                break;
            case R.id.iv_look_send_bullet_chat:
                showInputMsgDialog();
                break;
            case R.id.tv_live_send_bullet:
                // Whitespace-only input is ignored, but the untrimmed text is what gets sent. The
                // field is cleared and the keyboard hidden after any send attempt, including one
                // that onTextSend rejects as too long.
                if(CheckUtils.isNotEmpty(etInputMsg.getText().toString().trim())){
                    onTextSend(etInputMsg.getText().toString());
                    KeyboardUtils.hideKeyboard(LookLiveActivity.this);
                    etInputMsg.setText("");
                }
                break;
            case R.id.iv_look_live_full_screen:    //横屏
                // Leaving full screen restores the 240dp video height, shows the marquee, chat
                // list and input bar, forces portrait, and hides the danmaku view and its send
                // icon.
                if(isFull){
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DisplayUtil.dpToPx(this,240f));
                    flVideo.setLayoutParams(layoutParams);
                    tvMarquee.setVisibility(View.VISIBLE);
                    recyclerChat.setVisibility(View.VISIBLE);
                    llInputMsg.setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    viewBulletChat.setVisibility(View.GONE);
                    ivSendBullet.setVisibility(View.GONE);
                    isFull = false;
                }else {
                    // Entering full screen makes the video fill its parent, hides the portrait
                    // controls and forces landscape. The icon that opens TCInputTextMsgDialog
                    // becomes the only way to type, because llInputMsg is gone.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    flVideo.setLayoutParams(layoutParams);
                    tvMarquee.setVisibility(View.GONE);
                    recyclerChat.setVisibility(View.GONE);
                    llInputMsg.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    viewBulletChat.setVisibility(View.VISIBLE);
                    ivSendBullet.setVisibility(View.VISIBLE);
                    isFull = true;
                }
                // Runs after isFull has flipped, so the icon shows the control for the opposite
                // switch.
                com.britevio.eccalc.ichat.util.ImageLoader.getInstance().loadResource(this, ivFullScreen,
                        isFull ? R.drawable.live_half_full_screen:
                                R.drawable.live_full_screen);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishCurrentActivity();
    }

    private void finishCurrentActivity() {
        // From full screen, the first back press only returns to portrait; a second press stops
        // playback and finishes.
        if (isFull) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtil.dpToPx(this,240f));
            flVideo.setLayoutParams(layoutParams);
            tvMarquee.setVisibility(View.VISIBLE);
            recyclerChat.setVisibility(View.VISIBLE);
            llInputMsg.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            viewBulletChat.setVisibility(View.GONE);
            ivSendBullet.setVisibility(View.GONE);
            isFull = false;
        }  else {
            // Stopping before finish sends the command 3 message and detaches the listener. The
            // later stopPlay in onDestroy then returns early because isPlay is false.
            stopPlay();
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_look_live;
    }


    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        mLiveRoom = MLVBLiveRoom.sharedInstance(this);
        mTXCloudVideoView.setLogMargin(10, 10, 45, 55);
        //设置RecyclerView布局
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerChat.setLayoutManager(linearLayoutManager);
        //绑定适配器
        bulletChatAdapter = new BulletChatAdapter(this);
        recyclerChat.setAdapter(bulletChatAdapter);
        //弹幕输入
        mInputTextMsgDialog = new TCInputTextMsgDialog(this, R.style.InputDialog);
        mInputTextMsgDialog.setmOnTextSendListener(this);
        mDanmuMgr = new TCDanmuMgr(this);
        mDanmuMgr.setDanmakuView(viewBulletChat);

        // Runs on every global layout pass, so the input bar follows the soft keyboard as it opens
        // and closes.
        etInputMsg.getViewTreeObserver().addOnGlobalLayoutListener(() -> isShowKeyboard(llInputMsg));
    }

    @Override
    public void initData() {
        // Without the "data" extra, every field keeps its default and startPlay still runs, with
        // an empty group id and a null play URL.
        MyLiveBean myLiveBean = (MyLiveBean) getIntent().getSerializableExtra("data");
        if (CheckUtils.isNotNull(myLiveBean)) {
            mGroupId = String.valueOf(myLiveBean.getAuthorid());
            mGroupId=NumberUtils.isDigits(mGroupId) ? mGroupId : "";
            mUserName = MyApplication.getApp().getLoginUser().getNickName();
            // The logged-in user's avatar, used for the self profile and for own chat rows and
            // danmaku.
            mUserHeadUrl = AvatarHelper.buildAvatarUrl(MyApplication.getApp().getUserId(), true);
            mPlayUrl = myLiveBean.getPlayurl();
            String marquee = myLiveBean.getMarquee();
            if(CheckUtils.isNotEmpty(marquee)){
                tvMarquee.setText(marquee);
                tvMarquee.init(this);
                tvMarquee.startScroll();
            }else {
                tvMarquee.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().loadImage(this, ivCover, ImageUtils.buildUrl(myLiveBean.getCoverurl()),
                    new RequestOptions().placeholder(R.drawable.bg));
            // diff is the start time minus now, in milliseconds. For a start 90.9 s ahead, diff is
            // 90900 and the countdown gets "90", because integer division truncates. A zero or
            // negative diff hides the countdown.
            long diff = TimeUtil.toMillis(myLiveBean.getFireDatetime()) - System.currentTimeMillis();
            if(diff>0){
                countDownView.setTimeEndListener(this);
                countDownView.setTimeMiao(NumberUtils.longToString(diff/1000));
                countDownView.startCountDown();
            }else {
                llCountDown.setVisibility(View.GONE);
            }
        }
        // Runs whether or not a bean was found. The 500 ms sleep then blocks the calling thread,
        // and an interruption is only printed.
        startPlay();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves the room before releasing the danmaku manager and the countdown, and before
        // super.onDestroy.
        stopPlay();
        if (mDanmuMgr != null) {
            mDanmuMgr.destroy();
            mDanmuMgr = null;
        }
        if(CheckUtils.isNotNull(countDownView)){
            countDownView.stopCountDown();
        }
        super.onDestroy();
    }

    private void startPlay() {
        if (isPlay) {
            return;
        }
        // The profile and listener are set before enterRoom, so this activity receives room events
        // from the moment it enters.
        mLiveRoom.setSelfProfile(mUserName, mUserHeadUrl);
        mLiveRoom.setListener(this);
        isPlay = true;
        mLiveRoom.enterRoom(mGroupId, mPlayUrl, mTXCloudVideoView, new IMLVBLiveRoomListener.EnterRoomCallback() {
            @Override
            public void onSuccess() {
                // On entering, broadcasts command 2 with an empty body. Receivers route command 2
                // to handleAudienceJoinMsg.
                mLiveRoom.sendRoomCustomMsg(String.valueOf(2), "", null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // isPlay stays true: the player may already be playing (addAudience failed after
                // startPlay), and stopPlay must still exit the room and detach the listener.
                mHandler.post(() -> Toast.makeText(LookLiveActivity.this, "进入直播间失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void stopPlay() {
        // Returns when playback never started, has already stopped, or the room was never
        // obtained.
        if (!isPlay || mLiveRoom == null) {
            return;
        }
        // Command 3 is broadcast before exiting. onRecvRoomCustomMsg here does not handle it.
        mLiveRoom.sendRoomCustomMsg(String.valueOf(3), "", null);
        mLiveRoom.exitRoom(new IMLVBLiveRoomListener.ExitRoomCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {

            }

            @Override
            public void onSuccess() {

            }
        });
        // The flag and listener are cleared right after exit is requested, not in the exitRoom
        // callbacks, which are both empty.
        isPlay = false;
        mLiveRoom.setListener(null);
    }

    @Override
    public void onRecvRoomTextMsg(String roomID, String userID, String userName, String userAvatar, String textMsg) {
        TCSimpleUserInfo userInfo = new TCSimpleUserInfo(userID, userName, userAvatar);
        handleTextMsg(userInfo, textMsg);
    }

    @Override
    public void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message) {
        TCSimpleUserInfo userInfo = new TCSimpleUserInfo(userID, userName, userAvatar);
        // Commands 1 and 5 both reach the chat list, and 5 also becomes danmaku. Command 2 reaches
        // an empty handler. Any other value is dropped.
        int cmdType = NumberUtils.parseIntSafe(cmd);
        switch (cmdType){
            case 2 :
                handleAudienceJoinMsg(userInfo);
                break;
            case 5 :
                handleDanmuMsg(userInfo, message);
                break;
            case 1 :
                handleTextMsg(userInfo, message);
                break;
        }
    }

    @Override
    public void onRoomDestroy(String roomID) {
        // Ends playback through showErrorAndQuit, which only calls stopPlay; the screen stays open
        // until the user leaves.
        showErrorAndQuit("直播已结束");
    }

    @Override
    public void onError(int errorCode, String errorMessage, Bundle extraInfo) {
        LogUtils.log("abc-----------------errorCode="+errorCode);
        // On code 2004 the countdown and cover are hidden and the full-screen button is shown. On
        // -2301 the cover is shown over the video again. All other codes are only logged.
        if (errorCode == 2004){
            llCountDown.setVisibility(View.GONE);
            ivCover.setVisibility(View.GONE);
            ivFullScreen.setVisibility(View.VISIBLE);
        }
        if(errorCode == -2301){
            ivCover.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWarning(int errorCode, String errorMessage, Bundle extraInfo) {

    }

    @Override
    public void onDebugLog(String log) {

    }

    @Override
    public void onQuitRoomPK(AnchorInfo anchorInfo) {

    }

    @Override
    public void onRequestRoomPK(AnchorInfo anchorInfo) {

    }

    @Override
    public void onAnchorEnter(AnchorInfo anchorInfo) {

    }

    @Override
    public void onAnchorExit(AnchorInfo anchorInfo) {

    }

    @Override
    public void onKickoutJoinAnchor() {

    }

    /**
     * Adds exactly one danmaku in either mode: handleTextMsg adds it when isFull is true, and this
     * method adds it when isFull is false.
     */
    public void handleDanmuMsg(TCSimpleUserInfo userInfo, String text) {
        handleTextMsg(userInfo, text);
        if (!isFull && mDanmuMgr != null) {
            mDanmuMgr.addDanmu(userInfo.avatar, userInfo.nickname, text);
        }
    }

    /**
     * Every chat message becomes a type 0 row in the list; it becomes danmaku only in full screen.
     */
    public void handleTextMsg(TCSimpleUserInfo userInfo, String text) {
        TCChatEntity entity = new TCChatEntity();
        entity.setSenderName(userInfo.nickname);
        entity.setAvatar(userInfo.avatar);
        entity.setContent(text);
        entity.setType(0);
        notifyMsg(entity);
        if(isFull){
            if (mDanmuMgr != null) {
                mDanmuMgr.addDanmu(userInfo.avatar, userInfo.nickname, text);
            }
        }

    }

    public void handleAudienceJoinMsg(TCSimpleUserInfo userInfo) {

    }

    @Override
    public void onTimeEnd() {
        llCountDown.setVisibility(View.GONE);
    }

    private void notifyMsg(final TCChatEntity entity) {
        // Posted to the main thread. The list scrolls to the last index after the row is added.
        mHandler.post(() -> {
            bulletChatAdapter.addData(entity);
            recyclerChat.smoothScrollToPosition(bulletChatAdapter.getItemCount() - 1);
        });
    }


    private void showErrorAndQuit(String errorMsg) {
        stopPlay();
    }

    @Override
    public void onTextSend(String msg) {
        // Messages are limited to 160 UTF-8 bytes, not characters. For example, 53 three-byte
        // characters (159 bytes) pass and 54 (162 bytes) are rejected with a toast.
        if (msg.length() == 0) {
            return;
        }

        if (msg.getBytes(StandardCharsets.UTF_8).length > 160) {
            Toast.makeText(this, "消息内容过长", Toast.LENGTH_SHORT).show();
            return;
        }
        //更新列表
        TCChatEntity entity = new TCChatEntity();
        // The own row is added locally before sending, so it shows whatever the send result is.
        entity.setSenderName("我:");
        entity.setAvatar(mUserHeadUrl);
        entity.setContent(msg);
        entity.setType(0);
        notifyMsg(entity);
        // In full screen the message goes out as custom command 5, which receivers route to
        // handleDanmuMsg. Otherwise it goes as plain room text, received through
        // onRecvRoomTextMsg. Own danmaku is added locally only in full screen.
        if(isFull){
            if (mDanmuMgr != null) {
                mDanmuMgr.addDanmu(mUserHeadUrl, mUserName, msg);
            }
            mLiveRoom.sendRoomCustomMsg(String.valueOf(5), msg, new IMLVBLiveRoomListener.SendRoomCustomMsgCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "sendRoomDanmuMsg error: " + errorMsg);
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "sendRoomDanmuMsg success");
                }
            });
        }else {
            mLiveRoom.sendRoomTextMsg(msg, new IMLVBLiveRoomListener.SendRoomTextMsgCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    LogUtils.log("abc----------发送弹幕失败="+msg);
                }

                @Override
                public void onSuccess() {
                    LogUtils.log("abc----------发送弹幕成功="+msg);
                }
            });
        }

    }

    private void isShowKeyboard(LinearLayout llInputMsg) {
        // Keyboard height is the decor height minus the visible frame's bottom, minus the
        // navigation bar height when one exists. For example, decor 2000, visible bottom 1100 and
        // bar 100 give 800.
        int screenHeight = getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int keyBoardHeight = 0;
        if (DisplayUtil.hasNavigationBar(getWindowManager())) {
            keyBoardHeight = screenHeight - rect.bottom - DisplayUtil.getNavigationBarHeight(this);
        }else {
            keyBoardHeight = screenHeight - rect.bottom;
        }
        // With the numbers above, 800 exceeds 2000/3 = 666, so the bar is lifted by 800. Anything
        // at or below a third counts as a closed keyboard, which resets the bar and clears focus.
        if (keyBoardHeight > screenHeight / 3) {
            // A duration of 0 makes the move an immediate jump, not an animation.
            llInputMsg.animate().translationY(-keyBoardHeight).setDuration(0).start();
            etInputMsg.requestFocus();
        } else {
            llInputMsg.animate().translationY(0).setDuration(0).start();
            etInputMsg.clearFocus();
        }
    }
    //显示弹幕输入条
    private void showInputMsgDialog() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        WindowManager.LayoutParams lp;
        // If the dialog has no window yet, nothing is shown. Otherwise it is stretched to the
        // display width and opened with the soft keyboard visible.
        if(CheckUtils.isNotNull(mInputTextMsgDialog.getWindow())){
            lp = mInputTextMsgDialog.getWindow().getAttributes();
            lp.width = display.getWidth(); //设置宽度
            mInputTextMsgDialog.getWindow().setAttributes(lp);
            mInputTextMsgDialog.setCancelable(true);
            mInputTextMsgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mInputTextMsgDialog.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The danmaku manager is paused and resumed with the activity, and only while it exists;
        // onDestroy sets it to null.
        if (mDanmuMgr != null) {
            mDanmuMgr.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDanmuMgr != null) {
            mDanmuMgr.pause();
        }
    }
}
