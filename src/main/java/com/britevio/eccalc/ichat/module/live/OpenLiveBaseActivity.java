/*
 * Runs the broadcaster side of a scheduled live stream. initData reads the passed live record,
 * then sets up the countdown, chat list, danmaku overlay and input dialog, and joins the chat
 * group. Tapping the open button calls startPublish, which starts the camera preview and creates
 * the room; on success onCreateRoomSuccess starts the per-second timer and blinking indicator and
 * swaps the pre-live views for the live controls. Room callbacks feed handler methods that append
 * to the chat list and, in full screen, to the overlay. The isFull flag is shared state that
 * decides the layout, whether received text also becomes danmaku, and whether sent text goes out
 * as a plain or a custom room message.
 */
package com.britevio.eccalc.ichat.module.live;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.LiveLoginBean;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.bean.live.AnchorInfo;
import com.britevio.eccalc.ichat.bean.live.TCChatEntity;
import com.britevio.eccalc.ichat.bean.live.TCSimpleUserInfo;
import com.britevio.eccalc.ichat.helper.AvatarHelper;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.fragment.ErrorDialogFragment;
import com.britevio.eccalc.ichat.module.live.fragment.FinishDetailDialogFragment;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.ImageUtils;
import com.britevio.eccalc.ichat.util.KeyboardUtils;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.CountDownView;
import com.britevio.eccalc.ichat.view.MarqueeTextView;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * The activity is its own click listener, live-room listener, text-send listener for the input
 * dialog and countdown-end listener, so all of these callbacks land in this class.
 */
public class OpenLiveBaseActivity extends BaseActivity implements View.OnClickListener, IMLVBLiveRoomListener, TCInputTextMsgDialog.OnTextSendListener, CountDownView.OnTimeEndListener {
    private static final String TAG = OpenLiveBaseActivity.class.getSimpleName();

    @BindView(R.id.pusher_tx_cloud_view)
    TXCloudVideoView mTXCloudVideoView;
    @BindView(R.id.cover_image)
    ImageView ivCover;
    @BindView(R.id.progressbar)
    ProgressBar progressBarOpen;
    @BindView(R.id.recycler_message)
    RecyclerView recyclerMessage;
    @BindView(R.id.ll_open_count)
    LinearLayout llOpenCount;
    @BindView(R.id.ll_open_live)
    LinearLayout llOpenLive;
    @BindView(R.id.ll_live_countdown)
    LinearLayout llLiveCountDown;
    @BindView(R.id.countdown)
    CountDownView countDownView;
    @BindView(R.id.tv_marquee)
    MarqueeTextView tvMarquee;
    @BindView(R.id.tv_enter_info)
    TextView tvEnterInfo;
    @BindView(R.id.ll_input_message)
    LinearLayout llInputMessage;
    @BindView(R.id.et_message)
    EditText etMessage;
    @BindView(R.id.fl_live_video)
    FrameLayout flVideo;
    @BindView(R.id.iv_head_icon)
    ImageView mHeadIcon;
    @BindView(R.id.video_view_record_ball)
    ImageView mRecordBall;
    @BindView(R.id.time)
    TextView mBroadcastTime;
    @BindView(R.id.member_count)
    TextView mMemberCount;
    @BindView(R.id.video_view_rl_pusher_info)
    RelativeLayout rlPusherInfo;
    @BindView(R.id.iv_live_full_screen)
    ImageView ivFullScreen;
    @BindView(R.id.iv_live_switch)
    ImageView ivSwitch;
    @BindView(R.id.iv_send_bullet_chat)
    ImageView ivSendBullet;
    @BindView(R.id.view_bullet_chat)
    DanmakuView viewBulletChat;

    /**
     * Taken from the shared instance in configView; initData already calls setSelfProfile and
     * joinGroup on it, so configView has to run before initData.
     */
    protected MLVBLiveRoom mLiveRoom;
    /**
     * Incremented once per member-join message, shown in mMemberCount and passed to the
     * finish-details dialog.
     */
    protected long mCurrentMemberCount = 0;
    /**
     * Only used here to clear its pending callbacks and messages in onDestroy.
     */
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String pushUrl;
    /**
     * Seconds on air. The timer thread increments it and the UI thread reads it for the clock and
     * the finish dialog.
     */
    protected long mSecond = 0;
    /**
     * Timer and task are both null while stopped; startTimer only creates them when the timer is
     * null, so repeated starts do not stack.
     */
    private Timer mBroadcastTimer;
    private BroadcastTimerTask mBroadcastTimerTask;
    /**
     * True while the video fills the screen in landscape; toggled only by the full-screen button,
     * the back path in finishCurrentActivity, and nothing else.
     */
    private boolean isFull = false;
    /**
     * Null until the room has been created, which is why stopRecordAnimation checks it first.
     */
    private ObjectAnimator mObjAnim;
    private TCDanmuMgr mDanmuMgr;
    private BulletChatAdapter bulletChatAdapter;
    private ErrorDialogFragment mErrDlgFragment;
    /**
     * True while the join banner is showing. It decides whether a new join only restarts the hide
     * delay or also plays the show animation.
     */
    private boolean isShowEnterInfo = false;
    private TranslateAnimation mShowAction;
    private TranslateAnimation mHiddenAction;
    private TCInputTextMsgDialog mInputTextMsgDialog;
    private String mTitle, mCoverPicUrl, mUserHeadUrl, mUserName;
    /**
     * Scheduled start time string from the live record, forwarded to createRoom.
     */
    private String mOpenTime;

    @Override
    public int getLayoutId() {
        return R.layout.activity_open_live;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        mLiveRoom = MLVBLiveRoom.sharedInstance(this);
        mTXCloudVideoView.setLogMargin(10, 10, 45, 55);
        mBroadcastTime.setText(String.format(Locale.US, "%s", "00:00:00"));
        mMemberCount.setText("0");
        // A global layout pass also happens when the soft keyboard opens or closes, so
        // isShowKeyboard re-checks the keyboard height on each pass and moves the input bar.
        etMessage.getViewTreeObserver().addOnGlobalLayoutListener(() -> isShowKeyboard(llInputMessage));
        // The cover stays visible over the preview until onCreateRoomSuccess hides it.
        ivCover.setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        // Without a record, every field derived from it stays null and the countdown and marquee
        // keep their layout defaults.
        MyLiveBean bean = (MyLiveBean) getIntent().getSerializableExtra("data");
        if (CheckUtils.isNotNull(bean)) {
            pushUrl = bean.getPushurl() + "/" + bean.getPushstream();
            String marquee = bean.getMarquee();
            if (CheckUtils.isNotEmpty(marquee)) {
                tvMarquee.setText(marquee);
                tvMarquee.setMarqueeListener(this);
                tvMarquee.startScroll();
            } else {
                tvMarquee.setVisibility(View.GONE);
            }
            mTitle = bean.getTitle();
            // The built cover URL is used both for display here and for the createLive request
            // after the room exists.
            mCoverPicUrl = ImageUtils.buildUrl(bean.getCoverurl());
            mUserHeadUrl = ImageUtils.buildUrl(bean.getAuthorhead());
            mUserName = bean.getAuthorname();
            //封面图片
            ImageLoader.getInstance().display(this, ivCover, mCoverPicUrl);
            //头像
            ImageLoader.getInstance().display(this, mHeadIcon, mUserHeadUrl, new RequestOptions().placeholder(R.drawable.default_head).circleCrop());
            mOpenTime = bean.getFireDatetime();
            // Milliseconds until the scheduled start. For example, a start 90 500 ms ahead gives
            // 90 after the integer division, so the countdown receives "90". A start time now or
            // in the past hides the countdown row at once.
            long milliSeconds = TimeUtil.parseToMillis(bean.getFireDatetime()) - System.currentTimeMillis();
            if (milliSeconds > 0) {
                countDownView.setTimeEndListener(this);
                countDownView.setTimeMiao(NumberUtils.longToString(milliSeconds / 1000));
                countDownView.start();
            } else {
                llOpenCount.setVisibility(View.GONE);
            }

            // Registers the broadcaster's name and avatar with the live room.
            mLiveRoom.setSelfProfile(mUserName, mUserHeadUrl);
        }

        // Created once and reused; showErrorAndQuit checks isAdded so the same fragment is never
        // added twice.
        mErrDlgFragment = new ErrorDialogFragment();
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerMessage.setLayoutManager(manager);
        bulletChatAdapter = new BulletChatAdapter(this);
        recyclerMessage.setAdapter(bulletChatAdapter);
        // Danmaku manager drawing onto viewBulletChat. It is paused and resumed with the activity
        // and destroyed in onDestroy.
        mDanmuMgr = new TCDanmuMgr(this);
        mDanmuMgr.setDanmakuView(viewBulletChat);
        // Input dialog used in full screen, where the inline input bar is hidden; its send action
        // arrives in onTextSend.
        mInputTextMsgDialog = new TCInputTextMsgDialog(this, R.style.InputDialog);
        mInputTextMsgDialog.setmOnTextSendListener(this);

        // Joins the chat group under the current user id. The result is only logged, so a failure
        // here does not stop publishing.
        mLiveRoom.joinGroup(MyApplication.getInstance().getUserId(), new CreateRoomCallback() {
            @Override
            public void onSuccess(String RoomID) {
                LogUtils.log("fxf----------------加入群聊成功:RoomID=" + RoomID);
            }

            @Override
            public void onError(int errCode, String errInfo) {
                LogUtils.log("fxf----------------加入群聊失败:errorCode=" + errCode + "-errInfo=" + errInfo);
            }
        });

        // Slides the view from one own height above (-1.0) down to its place over 500 ms;
        // mHiddenAction below does the reverse.
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);

        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(500);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @OnClick({R.id.iv_live_switch, R.id.ll_open_live, R.id.iv_live_full_screen, R.id.iv_send_bullet_chat, R.id.tv_live_send_bullet, R.id.iv_open_live_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_live_switch:
                if (mLiveRoom != null) {
                    mLiveRoom.switchCamera();
                }
                break;
            case R.id.ll_open_live:
                // The open button gives way to the progress bar, which stays until
                // onCreateRoomSuccess hides it.
                llOpenLive.setVisibility(View.GONE);
                progressBarOpen.setVisibility(View.VISIBLE);
                startPublish();
                break;
            case R.id.iv_live_full_screen:
                // Leaving full screen restores the 240 dp video height, the marquee, the chat list
                // and the input bar, then returns to portrait. finishCurrentActivity repeats the
                // same steps, so both blocks must change together.
                if (isFull) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 240));
                    flVideo.setLayoutParams(params);
                    tvMarquee.setVisibility(View.VISIBLE);
                    recyclerMessage.setVisibility(View.VISIBLE);
                    llInputMessage.setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mLiveRoom.setHalfSizeScreen();
                    ivSendBullet.setVisibility(View.GONE);
                    viewBulletChat.setVisibility(View.GONE);
                    isFull = false;
                } else {
                    // Entering full screen fills the screen with the video and switches to
                    // landscape. The chat list and input bar are hidden, and the danmaku button
                    // and overlay take their place.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    flVideo.setLayoutParams(params);
                    tvMarquee.setVisibility(View.GONE);
                    recyclerMessage.setVisibility(View.GONE);
                    llInputMessage.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mLiveRoom.setFullScreen();
                    ivSendBullet.setVisibility(View.VISIBLE);
                    viewBulletChat.setVisibility(View.VISIBLE);
                    isFull = true;
                }
                // Runs after isFull is flipped, so the icon shows the half-screen image while in
                // full screen.
                ImageLoader.getInstance().display(this, ivFullScreen, isFull ? R.drawable.live_half_full_screen : R.drawable.live_full_screen);
                break;
            case R.id.iv_send_bullet_chat://点击弹出键盘
                showInputMsgDialog();
                break;
            case R.id.tv_live_send_bullet:
                // Blank or whitespace-only input is ignored, but the untrimmed text is what gets
                // sent.
                if (CheckUtils.isNotEmpty(etMessage.getText().toString().trim())) {
                    onTextSend(etMessage.getText().toString());
                    KeyboardUtils.hideKeyboard(this);
                    etMessage.setText("");
                }
                break;
            case R.id.iv_open_live_back:
                finishCurrentActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back press takes the same path as the on-screen back button, so it leaves full screen
        // first instead of closing the activity.
        finishCurrentActivity();
    }

    /**
     * 为了返回键和左上角返回键退出，判断是否为全屏
     */
    private void finishCurrentActivity() {
        // In full screen, back only returns to portrait; a second back is needed to reach the exit
        // logic.
        if (isFull) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 240));
            flVideo.setLayoutParams(params);
            tvMarquee.setVisibility(View.VISIBLE);
            recyclerMessage.setVisibility(View.VISIBLE);
            llInputMessage.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mLiveRoom.setHalfSizeScreen();
            ivSendBullet.setVisibility(View.GONE);
            viewBulletChat.setVisibility(View.GONE);
            isFull = false;
        } else {
            // While the room reports playing, exit goes through a confirmation dialog that stops
            // publishing first; otherwise the activity simply finishes.
            if (mLiveRoom.isPlay()) {//正在播放弹框提示退出
                showExitInfoDialog("当前正在直播，是否退出直播？", false);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /*关闭计时器*/
        stopTimer();
        if (mDanmuMgr != null) {
            mDanmuMgr.destroy();
            mDanmuMgr = null;
        }
        // Removes any pending banner-hide callback so it cannot touch views after destroy.
        if (CheckUtils.isNotNull(handlerEnterInfo)) {
            handlerEnterInfo.removeCallbacks(runnableEnterInfo);
            handlerEnterInfo = null;
            runnableEnterInfo = null;
        }
        //退出组播
        stopPublish();
        //关闭闪烁动画
        stopRecordAnimation();
        if (mMainHandler != null) {
            // A null token removes every pending callback and message on the main handler.
            mMainHandler.removeCallbacksAndMessages(null);
        }
    }

    protected void startPublish() {
        // The preview starts before the permission check. createRoom only runs when
        // TCUtils.checkRecordPermission returns true; otherwise onRequestPermissionsResult calls
        // startPublish again for request code 100 once every permission is granted.
        mTXCloudVideoView.setVisibility(View.VISIBLE);
        mLiveRoom.startLocalPreview(true, mTXCloudVideoView);
        if (TCUtils.checkRecordPermission(this)) {
            // The listener is set before createRoom so that room callbacks, including errors,
            // reach this activity.
            mLiveRoom.setListener(this);
            mLiveRoom.setCameraMuteImage(BitmapFactory.decodeResource(getResources(), R.drawable.pause_publish));
            mLiveRoom.createRoom(MyApplication.getInstance().getUserId(), mOpenTime, pushUrl, new CreateRoomCallback() {
                @Override
                public void onSuccess(String roomId) {
                    onCreateRoomSuccess();
                }

                @Override
                public void onError(int errorCode, String errorInfo) {
                    Log.i("fxf", "fxf-----------------live---" + String.format("创建直播间错误, code=%s,error=%s", errorCode, errorInfo));
                    // A creation failure goes through showErrorAndQuit, which stops the animation,
                    // timer and publishing and shows the error dialog.
                    showErrorAndQuit(errorCode, "创建直播房间失败,Error:" + errorInfo);
                }
            });
        }
    }

    protected void onCreateRoomSuccess() {
        /*启动计时器*/
        startTimer();
        // The live entry is registered with title and cover on an IO thread, and its callbacks are
        // delivered on the main thread.
        ApiRepository.getInstance(this).createLive(mTitle, mCoverPicUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LiveLoginBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(LiveLoginBean liveLoginBean) {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        /*设置闪烁动画*/
        mObjAnim = ObjectAnimator.ofFloat(mRecordBall, "alpha", 1.0f, 0f, 1.0f);
        mObjAnim.setDuration(1000);
        mObjAnim.setRepeatCount(ValueAnimator.INFINITE);
        mObjAnim.start();
        llLiveCountDown.setVisibility(View.GONE);
        progressBarOpen.setVisibility(View.GONE);
        // Stops the countdown in case the broadcast starts before the scheduled time.
        if (CheckUtils.isNotNull(countDownView)) {
            countDownView.stop();
        }
        ivCover.setVisibility(View.GONE);
        rlPusherInfo.setVisibility(View.VISIBLE);
        ivFullScreen.setVisibility(View.VISIBLE);
        ivSwitch.setVisibility(View.VISIBLE);
    }

    protected void stopPublish() {
        // The exit result is only logged.
        mLiveRoom.exitRoom(new ExitRoomCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "exitRoom Success");
            }

            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "exitRoom failed, errorCode = " + errCode + " errMessage = " + errInfo);
            }
        });
        // The listener is cleared right after requesting the exit, without waiting for its
        // callback, so no further room events reach this activity.
        mLiveRoom.setListener(null);
    }

    @Override
    public void onAnchorEnter(AnchorInfo anchorInfo) {
    }

    @Override
    public void onAnchorExit(AnchorInfo anchorInfo) {
        onDoAnchorExit(anchorInfo);
    }

    private void onDoAnchorExit(AnchorInfo anchorInfo) {
        // Stops the remote view of the anchor that left the room.
        mLiveRoom.stopRemoteView(anchorInfo);
    }


    @Override
    public void onRequestRoomPK(final AnchorInfo streamInfo) {

    }

    @Override
    public void onQuitRoomPK(AnchorInfo streamInfo) {
    }

    @Override
    public void onKickoutJoinAnchor() {
    }

    @Override
    public void onRecvRoomTextMsg(String roomId, String userId, String userName, String userAvatar, String message) {
        TCSimpleUserInfo userInfo = new TCSimpleUserInfo(userId, userName, userAvatar);
        handleTextMsg(userInfo, message);
    }

    @Override
    public void onRecvRoomCustomMsg(String roomId, String userId, String userName, String userAvatar, String cmd, String message) {
        TCSimpleUserInfo userInfo = new TCSimpleUserInfo(userId, userName, userAvatar);

        // The cmd is parsed as an integer. Non-numeric values are logged and dropped, and numbers
        // outside 1 to 5 match no case and do nothing. Value 5 is also what onTextSend sends in
        // full screen, so it arrives here as handleDanmuMsg.
        int cmdValue;
        try {
            cmdValue = Integer.parseInt(cmd);
        } catch (NumberFormatException e) {
            Log.w(TAG, "unknown custom msg cmd: " + cmd);
            return;
        }
        switch (cmdValue) {
            case 1:
                handleTextMsg(userInfo, message);
                break;
            case 2:
                handleMemberJoinMsg(userInfo);
                break;
            case 3:
                handleMemberQuitMsg(userInfo);
                break;
            case 4:
                handlePraiseMsg(userInfo);
                break;
            case 5:
                handleDanmuMsg(userInfo, message);
                break;
        }
    }

    @Override
    public void onRoomDestroy(String roomId) {
        // A destroyed room ends the broadcast through showErrorAndQuit with code 0.
        TXLog.w(TAG, "room closed");
        showErrorAndQuit(0, "房间已解散");
    }

    @Override
    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
    }

    @Override
    public void onError(int errCode, String errInfo, Bundle extraInfo) {
        LogUtils.log("fxf--------------------errorCode=" + errCode);
        LogUtils.log("fxf--------------------errorMessage=" + errInfo);
        // Every error code except -7 ends the broadcast.
        switch (errCode) {
            // 错误码 -7 不退出
            case -7: {
                break;
            }
            default:
                showErrorAndQuit(errCode, errInfo);
                break;
        }
    }

    @Override
    public void onDebugLog(String log) {
        Log.d(TAG, log);
    }


    protected void handleTextMsg(TCSimpleUserInfo userInfo, String message) {
        // Every chat entry built in this class uses type 0.
        TCChatEntity entity = new TCChatEntity();
        entity.setSenderName(userInfo.nickname);
        entity.setAvatar(userInfo.avatar);
        entity.setContent(message);
        entity.setType(0);
        notifyMsg(entity);
        // Text always goes to the chat list; it is also drawn as danmaku only while in full
        // screen.
        if (isFull && mDanmuMgr != null) {
            mDanmuMgr.addDanmu(userInfo.avatar, userInfo.nickname, message);
        }
    }


    protected void handlePraiseMsg(TCSimpleUserInfo userInfo) {

    }

    protected void handleMemberJoinMsg(TCSimpleUserInfo userInfo) {
        // Every join message adds one, with no check for repeated users.
        mCurrentMemberCount++;
        String nickMsg;
        // Falls back to the user id when the nickname is empty.
        if (CheckUtils.isEmpty(userInfo.nickname)) {
            nickMsg = "\"" + userInfo.userid + "\"" + "进入直播间";
        } else {
            nickMsg = "\"" + userInfo.nickname + "\"" + "进入直播间";
        }
        // The banner is only shown in half screen; the count is still updated in full screen.
        if(!isFull){
            // When the banner is already up, its text is replaced and the 1.5 s hide is restarted.
            // For example, joins at 0 s and 1.0 s keep it visible until 2.5 s.
            if (isShowEnterInfo) {
                handlerEnterInfo.removeCallbacks(runnableEnterInfo);
                tvEnterInfo.setText(nickMsg);
                handlerEnterInfo.postDelayed(runnableEnterInfo, 1500);
            } else {
                isShowEnterInfo = true;
                tvEnterInfo.setText(nickMsg);
                tvEnterInfo.startAnimation(mShowAction);
                tvEnterInfo.setVisibility(View.VISIBLE);
                handlerEnterInfo.postDelayed(runnableEnterInfo, 1500);
            }
        }
        mMemberCount.setText(String.format(Locale.CHINA,"%d",mCurrentMemberCount));

    }

    /**
     * Created with the looper of the thread that constructs the activity.
     */
    Handler handlerEnterInfo = new Handler();

    /**
     * Plays the hide animation, hides the banner and clears the flag so the next join plays the
     * show animation again.
     */
    Runnable runnableEnterInfo = new Runnable() {
        @Override
        public void run() {
            tvEnterInfo.startAnimation(mHiddenAction);
            tvEnterInfo.setVisibility(View.GONE);
            isShowEnterInfo = false;
        }
    };

    protected void handleMemberQuitMsg(TCSimpleUserInfo userInfo) {
        // Redisplays the current count using the same "%d" format as the join handler.
        mMemberCount.setText(String.format(Locale.CHINA,"%d",mCurrentMemberCount));
    }

    /**
     * Unlike handleTextMsg, danmaku messages go to the overlay whatever the value of isFull.
     */
    protected void handleDanmuMsg(TCSimpleUserInfo userInfo, String message) {
        TCChatEntity entity = new TCChatEntity();
        entity.setSenderName(userInfo.nickname);
        entity.setAvatar(userInfo.avatar);
        entity.setContent(message);
        entity.setType(0);
        notifyMsg(entity);
        if (mDanmuMgr != null) {
            mDanmuMgr.addDanmu(userInfo.avatar, userInfo.nickname, message);
        }
    }

    @Override
    public void onTextSend(String msg) {
        // Empty text is ignored before any encoding work.
        if (msg.length() == 0)
            return;
        try {
            // The limit is 160 UTF-8 bytes, not characters. For example, 160 ASCII letters pass,
            // while 54 CJK characters (3 bytes each, 162 bytes) are rejected with a toast.
            if (msg.getBytes("utf8").length > 160) {
                Toast.makeText(this, "消息内容过长", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset name is not supported, the message is dropped without a toast.
            e.printStackTrace();
            return;
        }

        // The local echo is added to the list before sending and stays there whatever the send
        // result.
        TCChatEntity entity = new TCChatEntity();
        entity.setSenderName("我:");
        entity.setContent(msg);
        entity.setAvatar(AvatarHelper.getAvatarUrl(MyApplication.getInstance().getUserId(), false));
        entity.setType(0);
        notifyMsg(entity);

        // In full screen the message is drawn as the broadcaster's own danmaku and sent as custom
        // command "5", which receivers route to their danmaku handler. In half screen it goes out
        // as a plain room text message.
        if (isFull) {
            if (mDanmuMgr != null) {
                mDanmuMgr.addDanmu(mUserHeadUrl, mUserName, msg);
            }
            mLiveRoom.sendRoomCustomMsg(String.valueOf(5), msg, new SendRoomCustomMsgCallback() {
                @Override
                public void onError(int errCode, String errInfo) {
                    Log.w(TAG, "sendRoomDanmuMsg error: " + errInfo);
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "sendRoomDanmuMsg success");
                }
            });
        } else {
            mLiveRoom.sendRoomTextMsg(msg, new SendRoomTextMsgCallback() {
                @Override
                public void onError(int errCode, String errInfo) {
                    LogUtils.log("fxf----------发送弹幕失败=" + msg);
                }

                @Override
                public void onSuccess() {
                }
            });
        }

    }

    /**
     * Posted to the UI thread so callers on any thread can use it; after adding, the list scrolls
     * to the last item.
     */
    private void notifyMsg(final TCChatEntity entity) {
        runOnUiThread(() -> {
            bulletChatAdapter.addData(entity);
            recyclerMessage.smoothScrollToPosition(bulletChatAdapter.getItemCount() - 1);
        });
    }

    protected void showPublishFinishDetailsDialog() {
        FinishDetailDialogFragment publishFinishDetailsDialogFragment = new FinishDetailDialogFragment();
        Bundle b = new Bundle();
        // Elapsed time comes from mSecond and the member count from mCurrentMemberCount, both
        // captured at the moment the dialog is built.
        b.putString("time", TCUtils.formattedTime(mSecond));
        b.putString("totalMemberCount", String.format(Locale.CHINA, "%d", mCurrentMemberCount));
        publishFinishDetailsDialogFragment.setArguments(b);

        publishFinishDetailsDialogFragment.setCancelable(false);
        if (publishFinishDetailsDialogFragment.isAdded()) {
            publishFinishDetailsDialogFragment.dismiss();
        } else {
            publishFinishDetailsDialogFragment.show(getFragmentManager(), "");
        }

    }

    /**
     * With isQuit false, the dialog offers confirm and cancel, and publishing stops only on
     * confirm. With isQuit true, publishing stops at once and the single button only opens the
     * finish details.
     */
    public void showExitInfoDialog(String title, Boolean isQuit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.commonDialog);
        builder.setCancelable(true);
        builder.setTitle(title);

        if (!isQuit) {
            builder.setPositiveButton("确定", (dialog, which) -> {
                dialog.dismiss();
                stopPublish();
                showPublishFinishDetailsDialog();
            });

            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        } else {
            stopPublish();
            builder.setPositiveButton("确定", (dialog, which) -> {
                dialog.dismiss();
                showPublishFinishDetailsDialog();
            });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Touches outside do not dismiss the dialog, but the builder left it cancelable, so the
        // back key still does.
        alertDialog.setCanceledOnTouchOutside(false);
    }


    protected void showErrorAndQuit(int errorCode, String errorMsg) {
        // Stops the blinking, the clock and publishing before any dialog appears, so the screen
        // freezes at its final state.
        stopRecordAnimation();
        stopTimer();
        stopPublish();
        // The dialog is only added when it is not already attached and the activity is not
        // finishing. commitAllowingStateLoss lets the commit go through even after the state has
        // been saved.
        if (!mErrDlgFragment.isAdded() && !isFinishing()) {
            Bundle args = new Bundle();
            args.putInt("errorCode", errorCode);
            args.putString("errorMsg", errorMsg);
            mErrDlgFragment.setArguments(args);
            mErrDlgFragment.setCancelable(false);
            FragmentTransaction fts = getFragmentManager().beginTransaction();
            fts.add(mErrDlgFragment, "loading");
            fts.commitAllowingStateLoss();
        }
    }

    /**
     * 停止主播图标闪烁效果,当其为null时不报错
     */
    private void stopRecordAnimation() {
        if (CheckUtils.isNotNull(mObjAnim)) {
            mObjAnim.cancel();
        }
    }

    /**
     * 更新直播的累计时间
     */
    protected void onBroadcasterTimeUpdate(long second) {
        // Formats the elapsed seconds for the on-air clock.
        mBroadcastTime.setText(TCUtils.formattedTime(second));
    }

    /**
     * 开启计时器
     */
    private void startTimer() {
        if (mBroadcastTimer == null) {
            // Daemon timer, so its thread does not keep the process alive.
            mBroadcastTimer = new Timer(true);
            mBroadcastTimerTask = new BroadcastTimerTask();
            // First tick after 1 s, then one tick per second.
            mBroadcastTimer.schedule(mBroadcastTimerTask, 1000, 1000);    // 1s后启动任务，每1s执行一次
        }
    }

    /**
     * 停止计时器
     */
    private void stopTimer() {
        if (mBroadcastTimer != null) {
            mBroadcastTimerTask.cancel();
            mBroadcastTimer.cancel();
            mBroadcastTimer = null;
            mBroadcastTimerTask = null;
        }
    }

    private class BroadcastTimerTask extends TimerTask {
        @Override
        public void run() {
            // mSecond is bumped on the timer thread; only the text update is posted to the UI
            // thread.
            mSecond++;
            runOnUiThread(() -> getOuterActivity().onBroadcasterTimeUpdate(mSecond));
        }

        private OpenLiveBaseActivity getOuterActivity() {
            return OpenLiveBaseActivity.this;
        }
    }

    private void isShowKeyboard(LinearLayout linearLayout) {
        // The covered height is the decor height minus the visible frame bottom, less the
        // navigation bar height when one exists. The keyboard counts as shown when this exceeds a
        // third of the height. For example, decor 1920, visible bottom 1100 and navigation bar 120
        // give 700, which is above 640, so the input bar moves up by 700.
        int i = getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int bottom = i - rect.bottom;

        if (DisplayUtil.hasNavigationBar(getWindowManager())) {
            bottom = bottom - DisplayUtil.getNavigationBarHeight(this);
        }
        boolean isKeyboardShow = bottom > i / 3;
        //软件盘弹起后所占高度阀值
        if (isKeyboardShow) {
            // Zero duration makes the bar jump straight above the keyboard.
            linearLayout.animate().translationY(-bottom).setDuration(0).start();
            etMessage.requestFocus();
        } else {
            linearLayout.animate().translationY(0).setDuration(0).start();
            etMessage.clearFocus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission ends with error code -1314 and no retry. If every result is
        // granted, or the array is empty, startPublish runs again.
        if (requestCode == 100) {
            for (int ret : grantResults) {
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    showErrorAndQuit(-1314, "获取权限失败");
                    return;
                }
            }
            startPublish();
        }
    }

    @Override
    public void onTimeEnd() {
        // Only the countdown row is hidden; starting the broadcast still needs the open button.
        llOpenCount.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDanmuMgr != null) {
            // The overlay pauses and resumes with the activity lifecycle.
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

    private void showInputMsgDialog() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = mInputTextMsgDialog.getWindow().getAttributes();
        // Stretches the input dialog to the full display width and opens the keyboard together
        // with it.
        lp.width = display.getWidth(); //设置宽度
        mInputTextMsgDialog.getWindow().setAttributes(lp);
        mInputTextMsgDialog.setCancelable(true);
        mInputTextMsgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mInputTextMsgDialog.show();
    }
}
