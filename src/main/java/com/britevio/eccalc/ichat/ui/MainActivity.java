package com.britevio.eccalc.ichat.ui;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import runtime.permissions.PermissionCallback;
import runtime.permissions.PermissionRequest;
import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.Glide;
import com.briribex.common.net.JsonUtil;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.ChatEntry;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.FlagHolder;
import com.britevio.eccalc.ichat.adapter.GroupSyncEvent;
import com.britevio.eccalc.ichat.adapter.IndexHolder;
import com.britevio.eccalc.ichat.adapter.KeyValuePair;
import com.britevio.eccalc.ichat.adapter.MessageSendEvent;
import com.britevio.eccalc.ichat.adapter.RoomListChangedEvent;
import com.britevio.eccalc.ichat.adapter.TabPagerAdapter;
import com.britevio.eccalc.ichat.adapter.UserProfile;
import com.britevio.eccalc.ichat.bean.DistBean;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.UserUpdateData;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.broadcast.CardUpdateBroadcasts;
import com.britevio.eccalc.ichat.broadcast.UpdateUnReadReceiver;
import com.britevio.eccalc.ichat.broadcast.UserLogInOutReceiver;
import com.britevio.eccalc.ichat.call.AudioMeetingEvent;
import com.britevio.eccalc.ichat.call.CallManager;
import com.britevio.eccalc.ichat.call.CallTypeEvent;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.call.Main;
import com.britevio.eccalc.ichat.call.MeetingInviteEvent;
import com.britevio.eccalc.ichat.call.ObjectValueHolder;
import com.britevio.eccalc.ichat.call.VideoMeetingEvent;
import com.britevio.eccalc.ichat.call.VoicemeetingActivity;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.db.dao.UserDao;
import com.britevio.eccalc.ichat.events.StringHolder;
import com.britevio.eccalc.ichat.fragment.FragmentFactory;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.module.download.FileDownloader;
import com.britevio.eccalc.ichat.module.download.ZipExtractor;
import com.britevio.eccalc.ichat.module.download.callback.DownloadListener;
import com.britevio.eccalc.ichat.module.download.callback.ExtractListener;
import com.britevio.eccalc.ichat.module.live.CloudLiveManage;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.britevio.eccalc.ichat.service.BackgroundService;
import com.britevio.eccalc.ichat.service.DownloadService;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.account.LoginHistoryActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.dail.DialActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.ui.shake.ShakeActivity;
import com.britevio.eccalc.ichat.ui.tool.TranslatorActivity;
import com.britevio.eccalc.ichat.ui.translate.AudioTranslateReceiveActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.AppInfo;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.util.KeyboardUtils;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.UrlUtil;
import com.britevio.eccalc.ichat.view.dialog.UpdateDialog;
import com.britevio.eccalc.ichat.view.sectormenu.SectorMenuButton;
import com.britevio.eccalc.ichat.view.sectormenu.SectorMenuItem;
import com.britevio.eccalc.ichat.view.sectormenu.SectorMenuListener;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.MyIntentService;
import com.britevio.eccalc.ichat.xmpp.ProcessorService;
import com.britevio.eccalc.ichat.xmpp.UnreadCountEvent;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.listener.UnreadCountListener;
import com.tencent.bugly.crashreport.CrashReport;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements UnreadCountListener so that, after initUserSession registers it with XmppManager,
 * unread-count changes reach postUnreadEvent.
 */
public class MainActivity extends BaseActivity implements UnreadCountListener {

    /**
     * ButterKnife binds these four bottom-bar entries; setTabSelected keeps exactly one of them in
     * the selected state per call from selectMenu.
     */
    @BindView(R.id.ll_menu_home)
    LinearLayout llHome;
    @BindView(R.id.ll_menu_knowledge)
    LinearLayout llKnowledge;
    @BindView(R.id.ll_menu_iot)
    LinearLayout llIot;
    @BindView(R.id.ll_menu_me)
    LinearLayout llMe;

    /**
     * Holds the tab fragments from FragmentFactory; switchFragment moves between them by page
     * index rather than by fragment transactions.
     */
    private ViewPager contentViewPager;
    /**
     * Set by serviceConnection once the bind completes and cleared on disconnect, so it is null
     * until then; the calls on it in this class are guarded by isXmppConnected or
     * hasConnectionManager.
     */
    public CoreService xmppService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After the service process goes away the reference is dropped, so isXmppConnected and
            // hasConnectionManager report false until a reconnect.
            xmppService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.e(logTag, "xmpp service connected!");
            // The cast to LocalBinder only works for an in-process binding; the same service
            // instance is then shared with CallManager so calls use this connection.
            xmppService = ((CoreService.LocalBinder) service).getService();
            CallManager.getInstance().setCoreService(xmppService);
        }
    };
    /**
     * True only when bindService returned true; onDestroy unbinds only in that case, because
     * unbindService on a connection that was never bound throws IllegalArgumentException.
     */
    private boolean isServiceBound;
    /**
     * Raised or lowered by updateUnReadCount, but refreshUnReadCount overwrites it with the
     * database total whenever a current user id exists.
     */
    private int unReadCount = 0;
    private UpdateUnReadReceiver unReadReceiver = null;
    private UserLogInOutReceiver logInOutReceiver = null;
    private SectorMenuButton sectorMenuButton;
    private View moreButton;
    private TextView moreText;

    /**
     * Assigned in bindCoreService on the background init thread and used by onAccountChecked to
     * bring the task to the front; it is null before that bind runs.
     */
    private ActivityManager activityManager;

    private String logTag = "main+++++";
    private MainReceiver mainReceiver;
    /**
     * Set by resetFragments after the fragments are torn down; onLoginSuccess reads it to return
     * to the home tab, and initViewPager clears it.
     */
    private boolean needsHomeReset;

    /**
     * Cancel listener for the progress dialog shown in joinMucRoom; cancelling only dismisses the
     * shared progress dialog, the join request keeps running.
     */
    private static void cancelWaiting(DialogInterface dialogInterface) {
        DialogUtils.dismissProgress();
    }

    /**
     * Kept so the job with id 7 can be cancelled and rescheduled in configView.
     */
    private JobScheduler jobScheduler;

    @Override
    public int getLayoutId() {

        return R.layout.activity_main;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Pages and tab state come first so the bottom bar has a selection, then EventBus and the
        // receivers are registered; onDestroy undoes both.
        initViewPager();
        EventBus.getDefault().register(this);
        registerReceivers();
        // The map SDK is initialised with the application context so it does not hold on to this
        // activity.
        SDKInitializer.initialize(getApplicationContext());

        // Asks ProcessorService to run its "get_ip" action; the result is handled by that service,
        // not here.
        Intent intent = new Intent(this, ProcessorService.class);
        intent.setAction("get_ip");
        startService(intent);
        // 21表示Android 5.O版本，在5.0之前的版本是不需要作处理的
        if (Build.VERSION.SDK_INT >= 21) {
            // Any job already queued under id 7 is cancelled first so the builder below replaces
            // it instead of adding to it.
            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(7);
            // The job runs BackgroundService; the id 7 must match the id cancelled just above.
            JobInfo.Builder builder = new JobInfo.Builder(7,
                    new ComponentName(mContext, BackgroundService.class));

            // From API 24 the platform raises periodic intervals below 15 minutes, so here a
            // one-shot job runs between 90 and 180 seconds after scheduling; on 21 to 23 a
            // periodic job with a 90-second interval is used instead.
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setMinimumLatency(90 * 1000);
                builder.setOverrideDeadline(180 * 1000);// 超过180秒后，会调用服务
                builder.setMinimumLatency(90 * 1000);
                // The backoff policy value 0 is JobInfo.BACKOFF_POLICY_LINEAR, so a retried job
                // waits 90 s, then 180 s, and so on.
                builder.setBackoffCriteria(90 * 1000, 0);
            } else {
                builder.setPeriodic(90 * 1000);
            }
            // A persisted job survives a reboot, and scheduling it needs the
            // RECEIVE_BOOT_COMPLETED permission or schedule throws IllegalArgumentException.
            builder.setPersisted(true);
            // 当前只要连接网络就可以了
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            builder.setRequiresCharging(false); // we don't care if the device
            // is charging or not
            builder.setRequiresDeviceIdle(false);
            JobInfo info = builder.build();
            jobScheduler.schedule(info);
        }
        // Binding and session restore run off the main thread, so the EventBus subscribers may
        // fire while xmppService is still null; their isXmppConnected guards cover that window.
        new Thread(() -> initServices()).start();
        // These three start async work and return at once; their results arrive in callbacks and
        // do not depend on each other.
        checkAppUpdate();
        initLiveService();
        checkDistVersion();
    }

    /**
     * The bind is requested before the session is restored; the service connection itself
     * completes later on the main thread.
     */
    private void initServices() {
        bindCoreService();
        initUserSession();
    }

    private void checkAppUpdate(){
        // A new InstallHandler is created on each check, on the main thread (configView or a
        // MAIN-mode subscriber), so DownloadReceiver later posts the install step back to the main
        // looper.
        installHandler = new InstallHandler();

        HashMap<String, String> map = new HashMap<>();
        // Fixed request parameter sent with every update check.
        map.put("df", "88");

        ApiClient.getMsg()
                .url(mConfig.checkUpdateUrl)
                .params(map)
                .build()
                .execute(new JsonCallback<UserUpdateData>(UserUpdateData.class) {
                    @Override
                    public void onSuccess(DataResponse<UserUpdateData> response) {
                        if (CheckUtils.isResponseValid(response)) {
                            // A valid response with a non-zero code ends the check without any
                            // message to the user.
                            if (response.getCode() != 0) {
                                return;
                            }
                            int num = response.getInstance().getVersionNum();
                            // The local version name loses its dots and is compared as a whole
                            // number, e.g. "1.2.3" becomes 123; a server versionNum of 124 shows
                            // the dialog, 123 or less does not.
                            String distVersion = AppInfo.getAppVersionName();
                            if(distVersion.contains(".")){
                                distVersion = distVersion.replace(".", "");
                            }

                            // A name that is not all digits after dot removal, such as
                            // "1.2.3-beta" giving "123-beta", stops the check rather than risking
                            // a bad parse.
                            if(!NumberUtils.isDigits(distVersion)){
                                return;
                            }
                            if(num > NumberUtils.parseIntSafe(distVersion)){
                                boolean isForceUpdate = response.getInstance().isForceUpdating();
                                showUpdateDialog(response.getInstance().getUrl(), response.getInstance().getRemark(), isForceUpdate);
                            }
                        }
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {

                    }
                });
    }

    /**
     * Another screen can post an IndexHolder to run the update check again; it runs on the main
     * thread so a new InstallHandler binds to the main looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(IndexHolder indexHolder) {
        checkAppUpdate();
    }

    /**
     * Called by XmppManager; re-posting the count as UnreadCountEvent lets any subscriber update
     * its badge without holding a reference to this activity.
     */
    @Override
    public void postUnreadEvent(int count) {
        EventBus.getDefault().post(new UnreadCountEvent(count));
    }

    private void initLiveService() {
        // Logs in to the live-streaming service; both outcomes are only logged and nothing else in
        // this class waits for them.
        CloudLiveManage.getInstance().loginCloudLive(new CloudLiveManage.Callback() {
            @Override
            public void onSuccess() {
                LogUtils.log("hbj-----------------initLiveService------onSuccess");
            }

            @Override
            public void onFailure(int code, String message) {
                LogUtils.log("hbj-----------------initLiveService------failure-code=" + code + "-----msg=" + message);
            }
        });
    }

    /**
     * Opens the system installer for a downloaded APK; a missing file returns silently.
     */
    protected void installApk(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The authority string must equal the FileProvider authority declared in the manifest, or
        // getUriForFile throws IllegalArgumentException.
        Uri data = FileProvider.getUriForFile(mContext, "com.britevio.eccalc.ichat.fileProvider", f);
        i.setDataAndType(data, "application/vnd.android.package-archive");
        // Without the read grant the installer could not open the content URI handed to it.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(i);
    }

    /**
     * Shared between the permission callback that shows it and DownloadReceiver, which updates and
     * dismisses it.
     */
    private ProgressDialog downloadDialog;
    private InstallHandler installHandler;

    /**
     * Max 100 matches the percentage DownloadReceiver passes to setProgress, and the dialog cannot
     * be cancelled so it stays until the download reaches 100.
     */
    public ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(InternationalizationHelper.getString("application_update"));
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Confirm leads to a storage permission request, then DownloadService starts with a
     * DownloadReceiver that drives the progress dialog and, at 100 %, hands the file path to
     * installHandler for installApk.
     */
    public void showUpdateDialog(String url, String newfeature, boolean isForceUpdate) {
        UpdateDialog dialog = new UpdateDialog(this, newfeature, isForceUpdate) {
            @Override
            public void onConfirm() {
                PermissionRequest.with(MainActivity.this)
                        .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                        .request(new PermissionCallback() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // Closes the update prompt before the progress dialog replaces it.
                                dismiss();
                                downloadDialog = createProgressDialog();
                                downloadDialog.show();
                                Intent downIntent = new Intent(MainActivity.this, DownloadService.class);
                                // The Handler is created on the thread running this callback, and
                                // onReceiveResult runs on it, so the dialog updates happen there.
                                DownloadReceiver receiver = new DownloadReceiver(new Handler());
                                downIntent.putExtra("url", url);
                                // ResultReceiver is Parcelable, so the receiver itself travels in
                                // the intent and the service can report progress back through it.
                                downIntent.putExtra("receiver", receiver);
                                MainActivity.this.startService(downIntent);
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                // A denied storage permission only shows a toast; the dialog stays
                                // open so the user can confirm again.
                                ToastUtils.showToast(MainActivity.this, "下载安装新版APK需要读取权限");
                            }
                        });
            }
        };
        dialog.show();

    }

    /**
     * Receives download progress from DownloadService through the Intent extra set in
     * showUpdateDialog.
     */
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Only result code 812340 is handled; any other code is ignored.
            if (resultCode == 812340) {
                int progress = resultData.getInt("progress");
                String path = resultData.getString("filepath");
                downloadDialog.setProgress(progress);
                // Progress of exactly 100 closes the dialog and posts the file path with what
                // 3000, the value InstallHandler checks; values below 100 only move the bar.
                if (progress == 100) {
                    downloadDialog.dismiss();
                    Message msg = new Message();
                    msg.what = 3000;
                    msg.obj = path;
                    installHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that built it
     * in checkAppUpdate.
     */
    private class InstallHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3000) {
                // Concatenating with "" turns a null path into the string "null", which then fails
                // the exists check in installApk and does nothing.
                installApk("" + msg.obj);
            }
        }
    }

    /**
     * Runs on the background thread started in configView, after bindService has been requested.
     */
    private void initUserSession() {
        SharedPrefsUtils.putBoolean(this, IntentKeys.isNotificationKey, true);
        User loginUser = MyApplication.getApp().getLoginUser();
        // If the in-memory user is incomplete, the login state is restored from storage and the
        // user is read again so the later checks see the restored value.
        if(!LoginSession.isUserComplete(loginUser)) {
            LoginSession.restoreLoginState(this);
            loginUser = MyApplication.getApp().getLoginUser();
        }

        // Normally the status check is queued with checkDelay (0 on first run, so immediately).
        // After a crash restart, stored value 6 sends a login broadcast instead; any other value
        // clears the restart flag and queues the check as usual.
        if(!MyApplication.getApp().crashRestartFlag) {
            // Sending to a Handler is allowed from any thread; the message itself is handled on
            // the main looper.
            userCheckHandler.sendEmptyMessageDelayed(1, checkDelay);
        } else {
            if(MyApplication.getApp().getStoredInt() == 6) {
                LoginSession.sendLoginBroadcast(this);
            } else {
                MyApplication.getApp().crashRestartFlag = false;
                userCheckHandler.sendEmptyMessageDelayed(1, checkDelay);
            }
        }

        // Makes sure the system-friend entry exists for this owner before any unread totals are
        // read.
        if (loginUser != null) {
            String ownerId = loginUser.getUserId();
            FriendDao.getInstance().checkSystemFriend(ownerId);
        }
        Intent intent = new Intent(this, ProcessorService.class);
        intent.setAction("server_update_notice");
        startService(intent);
        // From here XmppManager calls postUnreadEvent on this activity.
        XmppManager.getInstance().addListener(this);
        refreshUnReadCount();
        // Every run of this setup with GPS off sends the user straight to the location settings
        // screen.
        checkGpsEnabled();
    }

    /**
     * Only the GPS provider is checked; network location being on does not prevent the settings
     * screen.
     */
    private void checkGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Replaces unReadCount with the database total of unread messages for the current user; with
     * no user id the old value is kept.
     */
    public void refreshUnReadCount() {
        if (getCurrentUserId() != null) {
            unReadCount = FriendDao.getInstance().getMsgUnReadNumTotal(getCurrentUserId());
        }
    }

    public MainActivity() {
    }

    /**
     * BIND_AUTO_CREATE creates CoreService if it is not running; the boolean result decides
     * whether onDestroy unbinds.
     */
    private void bindCoreService() {
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        isServiceBound = bindService(CoreService.getComponentIntent(), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Four receivers are registered here, each unregistered in onDestroy; registering any of them
     * twice would need a matching second unregister.
     */
    private void registerReceivers() {

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("com.britevio.eccalc.ichat.intent.action.msg_num_update");
        updateFilter.addAction("com.britevio.eccalc.ichat.action.msg_num_reset");
        unReadReceiver = new UpdateUnReadReceiver(this);
        this.registerReceiver(unReadReceiver, updateFilter);

        logInOutReceiver = new UserLogInOutReceiver(this);
        this.registerReceiver(logInOutReceiver, LoginSession.getActionFilter());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PingLun_Refresh");
        intentFilter.addAction("FINISH_MAIN");
        mainReceiver = new MainReceiver();
        this.registerReceiver(mainReceiver, intentFilter);
        // updateUiReceiver gets the card-update filter and reacts only to its update_ui action,
        // which openMucChat broadcasts.
        registerReceiver(updateUiReceiver, CardUpdateBroadcasts.createCardUpdateFilter());
    }

    /**
     * Removes any queued what=1 status check and cancels in-flight requests tagged "checkStatus",
     * so no further check is scheduled from this activity.
     */
    public void stopStatusCheck() {
        userCheckHandler.removeMessages(1);
        cancelAll("checkStatus");
    }

    /**
     * When offline or during a crash restart the check returns without rescheduling, so checks
     * stop until something calls scheduleUserCheck or initUserSession again.
     */
    private void checkUserStatus() {
        if(!MyApplication.getApp().isNetworkActive()) {
            return;
        }
        if(MyApplication.getApp().crashRestartFlag) {
            return;
        }
        // The next check is queued only when LoginSession invokes this callback.
        LoginSession.checkUserStatus(this, () -> scheduleUserCheck());
    }

    /**
     * checkDelay grows inside UserCheckHandler before each check: the first message runs after 0
     * ms, the next after 5000 ms, then 10000 ms and so on up to a steady 30000 ms.
     */
    private void scheduleUserCheck() {
        userCheckHandler.sendEmptyMessageDelayed(1, checkDelay);
    }

    /**
     * Undoes configView in reverse: service binding, receivers and EventBus, then call resources
     * and Glide caches, before the superclass teardown.
     */
    @Override
    protected void onDestroy() {

        if (isServiceBound) {
            unbindService(serviceConnection);
        }

        unregisterReceiver(unReadReceiver);
        unregisterReceiver(mainReceiver);
        unregisterReceiver(updateUiReceiver);
        unregisterReceiver(logInOutReceiver);
        EventBus.getDefault().unregister(this);
        CallManager.getInstance().release();
        // Glide requires clearMemory on the main thread and clearDiskCache off it, hence the split
        // between this line and the thread below.
        Glide.get((Context) this).clearMemory();
        new Thread(() -> clearGlideMemory()).start();

        super.onDestroy();
    }

    private void clearGlideMemory() {
        Glide.get(getApplicationContext()).clearDiskCache();
    }

    /**
     * Builds the pages and the bottom bar; called once from configView.
     */
    private void initViewPager() {
        MyApplication.getApp().setLogoutFlag(false);
        contentViewPager = (ViewPager) findviewById(R.id.main_content_viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(this, getSupportFragmentManager(), FragmentFactory.initFragments());
        // Keeps up to four pages on each side of the current one alive, so tabs switched through
        // the bottom bar are not recreated.
        contentViewPager.setOffscreenPageLimit(4);
        contentViewPager.setAdapter(adapter);
        contentViewPager.setCurrentItem(0);
        // A swipe maps the page position back to its menu id; selectMenu then calls
        // switchFragment, whose setCurrentItem targets the page already shown, and the
        // currentMenuId check stops a second round.
        contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int pos) {
                int resId = FragmentFactory.getMenuIdAt(pos);
                selectMenu(resId);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // currentMenuId is set to home before selectMenu, so the call only highlights the home tab
        // and skips switchFragment, leaving currentFragment null and the status bar untouched.
        needsHomeReset = false;
        currentMenuId = R.id.ll_menu_home;

        selectMenu(currentMenuId);

        initMoreMenu();
    }

    /**
     * Resource id of the selected bottom entry; saved in onSaveInstanceState and compared in
     * selectMenu to skip redundant switches.
     */
    private int currentMenuId;

    /**
     * Bound by ButterKnife to the four bottom entries; DuplicateActionFilter gates repeated taps
     * on the same view id before the tab changes.
     */
    @OnClick({R.id.ll_menu_home, R.id.ll_menu_knowledge, R.id.ll_menu_iot, R.id.ll_menu_me})
    public void onClick(View view) {
        KeyboardUtils.hideKeyboard(this);
        if (DuplicateActionFilter.allowAction(view.getId())) {
            selectMenu(view.getId());
        }
    }


    /**
     * Highlights the tab for menuId and switches pages only when it differs from currentMenuId; an
     * unknown id changes no highlight but is still stored and switched to.
     */
    private void selectMenu(int menuId) {
        switch (menuId){
            case R.id.ll_menu_home:
                setTabSelected(true, false, false, false);
                break;
            case R.id.ll_menu_iot:
                setTabSelected(false, false, true, false);
                break;
            case R.id.ll_menu_knowledge:
                setTabSelected(false, true, false, false);
                break;
            case R.id.ll_menu_me:
                setTabSelected(false, false, false, true);
                break;
        }
        if(currentMenuId != menuId){
            currentMenuId = menuId;
            switchFragment(currentMenuId);
        }
    }

    /**
     * 改变底部4个按钮的状态
     */
    private void setTabSelected(boolean homeSelected, boolean knowledgeSelected, boolean iotSelected, boolean meSelected){
        llHome.setSelected(homeSelected);
        llKnowledge.setSelected(knowledgeSelected);
        llIot.setSelected(iotSelected);
        llMe.setSelected(meSelected);

    }

    /**
     * The centre button opens the local web page, while the sector menu gets five items whose
     * indexes 1 to 4 open tools; index 0 has no case in onItemSelected and does nothing.
     */
    private void initMoreMenu() {
        moreButton = findviewById(R.id.tab_more_btn);
        moreButton.setOnClickListener(view -> openNuantongPage(view));
        moreText = (TextView) findviewById(R.id.tab_more_txt);
        moreText.setText("选型");
        sectorMenuButton = (SectorMenuButton) findviewById(R.id.sm_btn_3);
        List<SectorMenuItem> buttonItems = new ArrayList<SectorMenuItem>();
        int[] imagesResourceArray = new int[]{R.drawable.tab_more_press_bg, R.drawable.icon_tab_more_translator, R.drawable.icon_tab_more_scan, R.drawable.icon_tab_more_tel, R.drawable.icon_tab_more_shake};
        for (int i = 0; i < imagesResourceArray.length; i++) {
            // Each item is built from one drawable in array order, which is what ties the indexes
            // in onItemSelected to these icons.
            buttonItems.add(SectorMenuItem.create(this, imagesResourceArray[i], 0));
        }
        sectorMenuButton.setItems(buttonItems);
        sectorMenuButton.setButtonEventListener(new SectorMenuListener() {
            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 1:
                        Intent transpondIntent = new Intent(MainActivity.this, TranslatorActivity.class);
                        startActivity(transpondIntent);
                        break;

                    case 2://扫一扫
                        // When a runtime permission is needed, the scanner is opened later from
                        // onCameraPermissionSuccess; otherwise it opens at once with the same
                        // extras.
                        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                            getPermissionManagerUtil().requestCameraPermission(0);
                        } else {
                            Intent camear = new Intent(MainActivity.this, CaptureActivity.class);
                            String languageStr = LocaleHelper.getSavedLanguage(MainActivity.this);
                            Log.e("kpl","当前语言:" + languageStr);
                            camear.putExtra("language",languageStr);
                            // Request code 888 is the one onActivityResult checks for a scan
                            // result.
                            startActivityForResult(camear, 888);
                        }
                        break;

                    case 3://拨号
                        Intent intent_dail = new Intent(MainActivity.this, DialActivity.class);
                        startActivity(intent_dail);
                        break;

                    case 4://摇一摇
                        Intent intent = new Intent(MainActivity.this, ShakeActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

    }

    /**
     * Opens OpenWebActivity on a local index.html under the user storage directory; if that file
     * is missing a toast is shown and nothing opens.
     */
    private void openNuantongPage(View view) {
        String ntdsIndex = FileUtil.getUserStorageDir(mContext, "index.html");
        File pageDir = new File(ntdsIndex);
        if (!FileUtil.fileExists(pageDir)) {
            ToastUtils.showToastResId(mContext, R.string.ntds_error);
            return;
        }
        Intent intent = new Intent(this, OpenWebActivity.class);
        intent.putExtra("openType", "my_nuantong");
        intent.putExtra("ec_url", "file://" + ntdsIndex);
        startActivity(intent);
    }

    /**
     * Fragment last chosen by switchFragment; resetFragments clears it.
     */
    private Fragment currentFragment;

    /**
     * The "me" tab gets a transparent status bar with light icons and every other tab a white bar
     * with dark icons; the page itself changes by moving the ViewPager to the index
     * FragmentFactory gives for the menu id.
     */
    private void switchFragment(int itemId) {
        if(currentMenuId == R.id.ll_menu_me){
            mImmersionBar.statusBarColor(R.color.transparent).statusBarDarkFont(false).init();
        }else
            mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // 判断是否为空, 如果不为空, 就先隐藏
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        Fragment fragment = FragmentFactory.getFragment(itemId);
        int index = FragmentFactory.getPosition(itemId);
        contentViewPager.setCurrentItem(index);
        currentFragment = fragment;
    }

    /**
     * The framework only calls this with a non-null bundle; the saved tab is restored before the
     * superclass restores view state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        int resId = savedInstanceState.getInt("resId");
        currentMenuId = resId;
        switchFragment(currentMenuId);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A zero id is not written; getInt then returns 0 on restore because the key is missing.
        if (currentMenuId != 0) {
            outState.putInt("resId", currentMenuId);
        }
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);

    }

    /**
     * Back does not finish this activity: it sends the user to the home screen, so the service
     * binding, receivers and status checks stay alive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs after the camera request from the sector menu is granted and opens the same scanner,
     * request code 888, as the direct path.
     */
    @Override
    public void onCameraPermissionSuccess(int requestCode) {
        Intent camear = new Intent(MainActivity.this, CaptureActivity.class);
        String languageStr = LocaleHelper.getSavedLanguage(MainActivity.this);
        Log.e("kpl","当前语言:" + languageStr);
        camear.putExtra("language",languageStr);
        startActivityForResult(camear, 888);
    }

    /**
     * Removes every cached fragment, marks that the home tab must be reselected on next login, and
     * optionally relaunches this activity. commitAllowingStateLoss lets it run after
     * onSaveInstanceState without IllegalStateException, at the cost of that transaction not being
     * saved.
     */
    public void resetFragments(boolean relaunch){
        currentFragment = null;
        needsHomeReset = true;
        List<Fragment> fragments = FragmentFactory.getExistingFragments();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            transaction.remove(fragments.get(i));
        }
        transaction.commitAllowingStateLoss();
        FragmentFactory.clearCache();
        if(relaunch){
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Handles only a successful scan with request code 888; other results go to the superclass
     * alone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 888 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            Log.e("wt", "二维码扫描结果：" + result);
            // Expects a link with action before the last "&" and shikuId at the end, e.g.
            // "…?action=user&shikuId=42" gives action "user" and target "42".
            if ((result.contains("shikuId")) && (UrlUtil.isAppQrCode(result))) {
                String action = result.substring(result.indexOf("action=") + 7, result.lastIndexOf("&"));
                String targetId = result.substring(result.indexOf("shikuId=") + 8);
                Log.e("wt", action + " , " + targetId);
                // "group" joins or opens the group, "user" opens that user's profile, and any
                // other action is ignored.
                if (action.equals("group"))
                    joinMucByScan(targetId);
                else if (action.equals("user")) {
                    Intent intent = new Intent(MainActivity.this, BasicInfoActivity.class);
                    intent.putExtra("userId", targetId);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 扫码进群
     */
    private void joinMucByScan(final String roomId) {
        // If the group is already in the local database for this user, its chat opens directly and
        // no network call is made.
        Friend friend = FriendDao.getInstance().getMucFriendByRoomId(roomId, getCurrentUserId());
        if (friend != null) {
            openMucChat(friend.getUserId(), friend.getNickName());
            return;
        }

        Map<String, String> mBaseParams = new HashMap<>();
        // The token is read with the application's cacheKey from LoginPrefs.
        mBaseParams.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        mBaseParams.put("roomId", roomId);
        // Fetches the room so joinMucRoom has its id, owner, jid and settings; a missing body or a
        // network error shows the same data-error toast.
        ApiClient.newShopApi()
                .url(mConfig.roomGetUrl)
                .params(mBaseParams)
                .build()
                .execute(new JsonCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onSuccess(DataResponse<MucRoom> response) {
                        MucRoom entity = response.getInstance();
                        if (entity == null) {
                            ToastUtils.showDataError(MainActivity.this);
                            return;
                        }
                        joinMucRoom(entity, getCurrentUserId());
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        ToastUtils.showDataError(MainActivity.this);
                    }
                });
    }

    /**
     * Opens the group chat using the room jid as the friend id, then broadcasts update_ui, which
     * updateUiReceiver turns into an unread refresh.
     */
    private void openMucChat(String roomJid, String roomName) {
        Intent intent = new Intent(MainActivity.this, MucChatActivity.class);
        intent.putExtra("friend_user_id", roomJid);
        startActivity(intent);
        Intent updateUiIntent = new Intent();
        updateUiIntent.setAction("com.britevio.eccalc.ichat.action.cardcast.update_ui");
        sendBroadcast(updateUiIntent);
    }

    /**
     * Sends the join request, then stores the room locally as a friend and opens its chat; the
     * progress dialog is closed on success and on error.
     */
    private void joinMucRoom(MucRoom entity, final String mLoginUserId) {
        DialogUtils.showProgressDefaultCancelable(this, MainActivity::cancelWaiting);
        Map<String, String> mBaseParams = new HashMap<>();
        mBaseParams.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        mBaseParams.put("roomId", entity.getId());
        // Type "1" is sent when the room's creator is the current user, "2" otherwise.
        if (entity.getUserId().equals(mLoginUserId)) {
            mBaseParams.put("type", "1");
        } else {
            mBaseParams.put("type", "2");
        }
        ApiClient.newShopApi()
                .url(mConfig.roomJoinUrl)
                .params(mBaseParams)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        // The dialog is dismissed first so it is gone before the chat screen
                        // opens.
                        DialogUtils.dismissProgress();
                        // 记住房主设定的消息展示方式
                        if (entity.getShowRead() == 1)
                            SharedPrefsUtils.putBoolean(MainActivity.this, "SHOW_READ" + entity.getJid(), true);
                        // 在本地数据库存起来
                        Friend friend = new Friend();
                        friend.setOwnerId(mLoginUserId);// 本人的Id
                        friend.setUserId(entity.getJid());// 群的Jid当UserId
                        friend.setNickName(entity.getName());// RoomName
                        friend.setDescription(entity.getDesc());// RoomDesc
                        // Room flag 1 and the room id mark this friend row as a group rather than
                        // a person.
                        friend.setRoomFlag(1);
                        friend.setRoomId(entity.getId());
                        friend.setRoomCreateUserId(entity.getUserId());

                        friend.setTimeSend(TimeUtil.nowSeconds());
                        friend.setStatus(2);
                        // The row is written before the chat opens so MucChatActivity can find the
                        // group by its jid.
                        FriendDao.getInstance().createOrUpdateFriend(friend);
                        openMucChat(entity.getJid(), entity.getName());
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(MainActivity.this);
                    }
                });
    }

    /**
     * Starts CoreService with the current credentials, recomputes the unread total, and returns to
     * the home tab if resetFragments ran earlier.
     */
    public void onLoginSuccess() {
        startService(CoreService.getIntent(this, getCurrentUserId(), getCurrentLoginPassword(),
                getCurrentLoginNickName()));
        unReadCount = FriendDao.getInstance().getMsgUnReadNumTotal(getCurrentUserId());
        refreshUnReadCount();
        if(needsHomeReset){
            // selectMenu only switches pages if the stored tab is not already home.
            selectMenu(R.id.ll_menu_home);
        }
    }

    /**
     * Stored value 1 is set before anything else; then the XMPP session is closed if
     * authenticated, the chat screen and status checks stop, the login history screen opens and
     * this activity finishes.
     */
    public void logout() {
        Log.e("momo", "loginout: ");

        MyApplication.getApp().setStoredInt(1);

        if (isXmppConnected())
            xmppService.logout();

        MyApplication.getApp().finishActivity("ChatActivity");
        stopStatusCheck();
        startActivity(new Intent(this, LoginHistoryActivity.class));
        FragmentFactory.clearCache();
        CallManager.getInstance().release();
        finish();
    }


    /**
     * Stored value 4 is recorded, the session and fragments are torn down, UserCheckedActivity
     * opens and the task is moved to the front; activityManager must already be set by
     * bindCoreService.
     */
    public void onAccountChecked() {
        MyApplication.getApp().setStoredInt(4);

        if (isXmppConnected())
            xmppService.logout();

        MyApplication.getApp().finishActivity("ChatActivity");
        resetFragments(false);
        stopStatusCheck();
        startActivity(new Intent(this, UserCheckedActivity.class));

        // API 11 uses MOVE_TASK_WITH_HOME and later levels MOVE_TASK_NO_USER_ACTION; below 11 the
        // task is not moved. moveTaskToFront needs the REORDER_TASKS permission.
        if (Build.VERSION.SDK_INT == 11) {
            activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);

        } else if (Build.VERSION.SDK_INT > 11) {
            activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);

        }
    }

    /**
     * Tears down fragments and status checks like onAccountChecked but keeps the XMPP session and
     * does not change the stored value.
     */
    public void onNeedUpdate() {
        Log.e("momo", "need_update: ");
        resetFragments(false);

        stopStatusCheck();
        startActivity(new Intent(this, UserCheckedActivity.class));
    }

    /**
     * Only stops the status checks and records stored value 3; the current screen stays.
     */
    public void onLoginGiveUp() {
        Log.e("momo", "login_give_up: ");
        stopStatusCheck();
        MyApplication.getApp().setStoredInt(3);
    }

    /**
     * unReadId 0 adds and any other value subtracts, e.g. 5 with (0, 3) gives 8, but
     * refreshUnReadCount then replaces the result with the database total whenever a user id
     * exists.
     */
    public void updateUnReadCount(int unReadId, int unReadNum) {
        if (unReadId == 0) {
            unReadCount += unReadNum;
        } else {
            unReadCount -= unReadNum;
        }
        refreshUnReadCount();
    }


    /**
     * The offline time is in seconds since the epoch and is written in three places: preferences,
     * the in-memory user and the user table.
     */
    private void saveOfflineTime() {
        long offlineTime = System.currentTimeMillis() / 1000;
        SharedPrefsUtils.putLong(this, IntentKeys.offlineTimeKey, offlineTime);
        MyApplication.getApp().getLoginUser().setOfflineTime(offlineTime);
        UserDao.getInstance().updateUnLineTime(getCurrentUserId(), offlineTime);
    }

    /**
     * Authenticated, not just connected, is required before any message is sent.
     */
    private boolean isXmppConnected() {
        return xmppService != null && xmppService.isAuthenticated();
    }

    /**
     * Used where the connection manager is needed even though the session is not authenticated, as
     * when logging in again on returning to the foreground.
     */
    private boolean hasConnectionManager() {
        return xmppService != null && xmppService.getConnectionManager() != null;
    }

    /**
     * Does nothing unless authenticated. Stores and sends a type-500 friend message with the
     * greeting, then saves the same text as a type-1 sent chat message between that message's
     * owner and user, so it also appears in the conversation.
     */
    private void sendHelloMessage(User friendUser) {
        if (!isXmppConnected()) {
            return;
        }
        User loginUser = MyApplication.getApp().getLoginUser();
        String content = InternationalizationHelper.getString("HEY-HELLO");
        NewFriendMessage newFriendMessage = NewFriendMessage.createWillSendMessage(loginUser, 500, content, friendUser);
        NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMessage);
        xmppService.sendNewFriendMessage(friendUser.getUserId(), newFriendMessage);
        refreshUnReadCount();

        ChatMessage message = new ChatMessage();
        message.setType(1);
        message.setMySend(true);
        message.setFromUserName(getCurrentLoginNickName());
        message.setFromUserId(getCurrentUserId());
        message.setContent(content);
        message.setTimeSend(TimeUtil.nowSeconds());// 消息的发送时间
        // A random UUID without hyphens gives a 32-character packet id.
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        message.setMessageState(ChatMessage.STATE_SUCCESS);
        ChatMessageDao.getInstance().saveNewSingleChatMessage(newFriendMessage.getOwnerId(),
                newFriendMessage.getUserId(), message);
    }

    /**
     * Only the "refreshFriends" key is handled; its value must be a map with a JSON "user" and a
     * numeric "type", and a missing or non-numeric type makes parseInt throw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(KeyValuePair entity) {
        if (TextUtils.isEmpty(entity.getKey())) {
            return;
        }
        if (entity.getKey().equals("refreshFriends")) {
            Map<String, String> map = (Map<String, String>) entity.getValue();
            String jsonStr = map.get("user");
            int type = Integer.parseInt(map.get("type"));
            User friendUser = JsonUtil.fromJson(jsonStr, User.class);
            User loginUser = MyApplication.getApp().getLoginUser();
            NewFriendMessage message;
            // Types 1 and 3 send the greeting; 2 and 4 send a type-508 friend message when
            // authenticated and post "change" either way; 5 shows a failure toast; other types are
            // ignored.
            switch (type) {
                case 1:
                case 3:
                    sendHelloMessage(friendUser);
                    break;
                case 2:
                case 4:
                    message = NewFriendMessage.createWillSendMessage(loginUser, 508, null, friendUser);
                    if (isXmppConnected())
                        xmppService.sendNewFriendMessage(friendUser.getUserId(), message);
                    EventBus.getDefault().post(new StringHolder("change"));
                    break;
                case 5:
                    ToastUtils.showToast(mContext, InternationalizationHelper.getString("JX_focus_failed_and_black"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When a group sync is needed, MyIntentService is started to perform it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(GroupSyncEvent unReadEvent) {
        if (unReadEvent.needSync) {
            startService(new Intent(this, MyIntentService.class));
        }
    }

    /**
     * enabled true means the app went to the background. Nothing happens while authenticated; on
     * returning to the foreground without a session, the connection manager logs in again with the
     * stored credentials, or only a log line is written if it is missing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(FlagHolder flagHolder) {
        Log.e("Background+++", "程序切换到： " + (flagHolder.enabled ? "background" : "foreground"));
        if (isXmppConnected()) {
            Log.e("Background+++", "前后台切换时，xmpp已经登录");
            return;
        }

        if (flagHolder.enabled) {
            Log.e("Background+++", "此时切换到后台");
        } else {
            Log.e("Background+++", "此时切换到前台");
            Log.e("Background+++", "XMPP is not authenticated，就开始执行登录");
            if (hasConnectionManager()) {
                Log.e("Background+++", "MainActivity中调用XmppConnectionManager的login方法");
                xmppService.getConnectionManager().login(getCurrentUserId(),
                        getCurrentLoginPassword(), true);// 登录
            } else {
                Log.e("Background+++", "mConnectionManager is null!");
            }
        }
    }

    /**
     * Only counts 123 and 9999 trigger a refresh; other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(CountHolder countHolder) {
        if (countHolder.count == 123 || countHolder.count == 9999) {
            refreshUnReadCount();
        }
    }

    /**
     * BACKGROUND mode runs this on EventBus's background thread when posted from the main thread,
     * so the send does not block the UI. outgoing selects a group message, otherwise a one-to-one
     * message.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void helloEventBus(MessageSendEvent messageSendEvent) {
        if (!isXmppConnected()) {
            return;
        }

        if (messageSendEvent.outgoing) {
            xmppService.sendMucMessage(messageSendEvent.userId, messageSendEvent.message);
        } else {
            xmppService.sendChatMessage(messageSendEvent.userId, messageSendEvent.message);
        }
    }

    /** A meeting's invitation goes to each invitee as a type-120 chat message: its number in roomName (as a call's room), the group's jid in objectId. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void helloEventBus(MeetingInviteEvent event) {
        // With no authenticated session the invitations are dropped, not queued.
        if (!isXmppConnected()) {
            return;
        }
        for (String userId : event.userIds) {
            ChatMessage message = new ChatMessage();
            message.setType(120);
            message.setRoomName(event.number);
            message.setObjectId(event.voiceJid);
            message.setFromUserId(event.fromUserId);
            message.setFromUserName(event.fromUserName);
            message.setTimeSend(TimeUtil.nowSeconds());
            xmppService.sendChatMessage(userId, message);
        }
    }

    /**
     * Records the offline time, ends the XMPP login while keeping the service running, and closes
     * this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(CallTypeEvent callEvent) {
        Log.e("mipush", "tuichuchengxu");
        saveOfflineTime();
        if(isXmppConnected()){
            xmppService.logoutKeepService();
        }
        finish();
    }

    /**
     * Only position 130 is handled. A type-131 invitation is sent to the user id in
     * chatEntry.text, then the translation screen opens for the sender of the original message
     * with its two language fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ChatEntry chatEntry) {
        User loginUser_me = MyApplication.getApp().getLoginUser();
        if (chatEntry.position == 130) {
            ChatMessage message = new ChatMessage();
            message.setType(131);
            message.setContent(InternationalizationHelper.getString("JXSip_invite") + " " + InternationalizationHelper.getString("JX_translateaudio"));
            message.setFromUserName(loginUser_me.getNickName());
            message.setFromUserId(loginUser_me.getUserId());
            message.setTimeSend(TimeUtil.nowSeconds());
            // The check comes after the message is built, so without a session neither the message
            // is sent nor the screen opened.
            if (!isXmppConnected()) {
                return;
            }
            //发起翻译请求
            xmppService.sendChatMessage(chatEntry.text, message);
            String loginUserId = loginUser_me.getUserId();
            Friend friend = FriendDao.getInstance().getFriend(loginUserId, chatEntry.message.getFromUserId());
            ChatMessage revmsg = chatEntry.message;
            Intent intent = new Intent(MyApplication.getAppContext(), AudioTranslateReceiveActivity.class);
            intent.putExtra("friend", friend);
            intent.putExtra("remotelanguage", revmsg.getClang());
            intent.putExtra("locallanguage", revmsg.getTextlang());
            // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK; the screen is
            // also kept out of the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            MyApplication.getAppContext().startActivity(intent);
        }
    }

    /** A voice or video meeting the user agreed to join (SipcheckeddActivity*): its number is called; a voice meeting's room is the group whose jid the event carries. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(AudioMeetingEvent event) {
        // The room id comes from the local group record for that jid and the current user.
        startActivity(new Intent(this, VoicemeetingActivity.class).putExtra(IntentKeys.audioPhoneNumberKey, event.number).putExtra("voicejid", event.userId)
                .putExtra("roomid", FriendDao.getInstance().getMucFriendByUserId(event.userId, getCurrentUserId()).getRoomId()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(VideoMeetingEvent event) {
        // Opens Main in video-meeting mode with the meeting number.
        startActivity(new Intent(this, Main.class).putExtra("sivideomeet", true).putExtra(IntentKeys.audioPhoneNumberKey, event.number));
    }

    /**
     * holder.value must be a ChatMessage. A call older than 90 s is dropped: sent at 1000, a now
     * of 1089 is still handled, 1090 is not. Type 100 opens the audio-only pre-call screen, 110
     * the video one, 120 the meeting prompt; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ObjectValueHolder holder) {
        ChatMessage msg = (ChatMessage) holder.value;
        if (TimeUtil.nowSeconds() - msg.getTimeSend() >= 90) {//超过90秒就不接了
            Log.e("timehahah", TimeUtil.nowSeconds() + "  " + msg.getTimeSend());
            return;
        } else {
            switch (msg.getType()) {
                case 100:
                    Intent intentVoice = new Intent(MainActivity.this, JitsiPreReceiveActivity.class);
                    intentVoice.putExtra("is_only_audio", true);
                    intentVoice.putExtra("chat_message", msg.toJsonString(true));
                    startActivity(intentVoice);
                    break;
                case 110:
                    Intent intent = new Intent(MainActivity.this, JitsiPreReceiveActivity.class);
                    intent.putExtra("is_only_audio", false);
                    intent.putExtra("chat_message", msg.toJsonString(true));
                    startActivity(intent);
                    break;
                case 120:
                    // Reads the same fields MeetingInviteEvent fills in: roomName carries the
                    // number and objectId the group's jid.
                    startActivity(new Intent(MainActivity.this, SipcheckeddActivity.class).putExtra("fromusrname", msg.getFromUserName())
                            .putExtra("callnumber", msg.getRoomName()).putExtra("muserid", msg.getObjectId()));
                    break;
            }
        }
    }

    /**
     * A UserProfile with a non-empty avatar is turned into a system notice from friend "10000";
     * the name without hyphens is the message id, and a repeat of the last stored id is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(UserProfile objectValueHolder) {
        if (TextUtils.isEmpty(objectValueHolder.getAvatar()))
            return;
        String message_id = objectValueHolder.getName().replace("-", "");
        //通过消息id判断之前是否请求过
        String last_messageid = FriendDao.getInstance().getLastMessageId(getCurrentUserId(), 10000 + "");
        if (message_id.equals(last_messageid)) {
            return;
        }

        try {
            // Creates the system friend on the first notice and updates it on later ones; both
            // branches then save the message, mark it unread and set it as the last message.
            Friend friend = FriendDao.getInstance().getFriend(getCurrentUserId(), 10000 + "");
            if (friend == null) {
                // 系统好友不存在时新建并保存到数据库
                friend = new Friend();
                friend.setOwnerId(getCurrentUserId());// 本人的Id
                friend.setUserId(10000 + "");
                friend.setNickName(InternationalizationHelper.getString("JXUserObject_SysMessage"));
                Log.e("momo", "checkSystemFriend: setRemarkName");
                friend.setRemarkName(InternationalizationHelper.getString("JXUserObject_SysMessage"));
                friend.setStatus(Friend.STATUS_SYSTEM);
                friend.setMessageId(message_id);
                // The saved language picks the field: "zh" uses remark, "en" company, "tw" region,
                // anything else the avatar text.
                if ("zh".equals(LocaleHelper.getSavedLanguage(this))) {
                    friend.setContent(objectValueHolder.getRemark());
                } else if ("en".equals(LocaleHelper.getSavedLanguage(this))) {
                    friend.setContent(objectValueHolder.getCompany());
                } else if ("tw".equals(LocaleHelper.getSavedLanguage(this))) {
                    friend.setContent(objectValueHolder.getRegion());
                } else {
                    friend.setContent(objectValueHolder.getAvatar());
                }
                // The friend row is created through the DAO's underlying friendDao directly, so it
                // has the message id before the message is stored.
                FriendDao.getInstance().friendDao.create(friend);
                //系统消息插入消息表
                ChatMessage systemMessage = new ChatMessage();
                systemMessage.setType(1);
                // Using the message id as packet id ties the stored message to the duplicate check
                // above.
                systemMessage.setPacketId(message_id);// 在这作为消息的唯一标识符
                systemMessage.setFromUserId(10000 + "");
                systemMessage.setMessageState(ChatMessage.STATE_SUCCESS);
                systemMessage.setTimeSend(TimeUtil.nowSeconds() + 1);
                if ("zh".equals(LocaleHelper.getSavedLanguage(this))) {
                    systemMessage.setContent(objectValueHolder.getRemark());
                } else if ("en".equals(LocaleHelper.getSavedLanguage(this))) {
                    systemMessage.setContent(objectValueHolder.getCompany());
                } else if ("tw".equals(LocaleHelper.getSavedLanguage(this))) {
                    systemMessage.setContent(objectValueHolder.getRegion());
                } else {
                    systemMessage.setContent(objectValueHolder.getAvatar());
                }
                systemMessage.setMySend(false);
                ChatMessageDao.getInstance().saveNewSingleChatMessage(getCurrentUserId(), 10000 + "", systemMessage);
                // Marking unread and updating the last message make the notice appear with a badge
                // in the conversation list refreshed by RoomListChangedEvent.
                FriendDao.getInstance().markUserMessageUnRead(getCurrentUserId(), 10000 + "");
                FriendDao.getInstance().updateLastChatMessage(getCurrentUserId(), 10000 + "", systemMessage);
            } else {
                // 不是第一次收到信息更新数据表 SysMessage
                friend.setNickName(InternationalizationHelper.getString("JXUserObject_SysMessage"));
                friend.setRemarkName(InternationalizationHelper.getString("JXUserObject_SysMessage"));
                friend.setMessageId(message_id);
                if ("zh".equals(LocaleHelper.getSavedLanguage(this))) {
                    friend.setContent(objectValueHolder.getRemark());
                } else if ("en".equals(LocaleHelper.getSavedLanguage(this))) {
                    friend.setContent(objectValueHolder.getCompany());
                } else if ("tw".equals(LocaleHelper.getSavedLanguage(this))) {
                    friend.setContent(objectValueHolder.getRegion());
                } else {
                    friend.setContent(objectValueHolder.getAvatar());
                }
                FriendDao.getInstance().friendDao.update(friend);

                //系统消息插入消息表
                ChatMessage systemMessage = new ChatMessage();
                systemMessage.setType(1);
                systemMessage.setPacketId(message_id);// 在这作为消息的唯一标识符
                systemMessage.setFromUserId(10000 + "");
                systemMessage.setMessageState(ChatMessage.STATE_SUCCESS);
                systemMessage.setTimeSend(TimeUtil.nowSeconds() + 1);
                if ("zh".equals(LocaleHelper.getSavedLanguage(this))) {
                    systemMessage.setContent(objectValueHolder.getRemark());
                } else if ("en".equals(LocaleHelper.getSavedLanguage(this))) {
                    systemMessage.setContent(objectValueHolder.getCompany());
                } else if ("tw".equals(LocaleHelper.getSavedLanguage(this))) {
                    systemMessage.setContent(objectValueHolder.getRegion());
                } else {
                    systemMessage.setContent(objectValueHolder.getAvatar());
                }
                systemMessage.setMySend(false);
                ChatMessageDao.getInstance().saveNewSingleChatMessage(getCurrentUserId(), 10000 + "", systemMessage);

                FriendDao.getInstance().markUserMessageUnRead(getCurrentUserId(), 10000 + "");
                FriendDao.getInstance().updateLastChatMessage(getCurrentUserId(), 10000 + "", systemMessage);
            }
            //通知界面刷新
            EventBus.getDefault().post(new RoomListChangedEvent(true));
        } catch (Exception e) {
            // Any database failure only prints the stack trace; later steps, including the list
            // refresh, are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Uses the decor view's window token; before the window is attached the token is null and
     * nothing happens.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();
        IBinder token = view.getWindowToken();
        if (imm.isActive() && token != null) {
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean isVisible = false;
    public static boolean isForeground = false;
    /**
     * Starts at 0 so the first status check runs at once, and grows by 5000 ms per check up to
     * 30000 ms.
     */
    private int checkDelay = 0;
    private final int retryDelay = 3000;

    /**
     * Clears the crash-restart flag, restarts the app flow from WelcomeActivity and closes this
     * activity.
     */
    @Override
    protected void protectApp() {
        Log.e(logTag, "应用被回收重启走流程....");
        MyApplication.getApp().crashRestartFlag = false;
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Created with the activity on the main thread, so status checks run on the main looper even
     * when queued from the background init thread.
     */
    private Handler userCheckHandler = new UserCheckHandler();

    /**
     * The default 6 takes no action; only 9 restarts the app flow through protectApp.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int resetFlag = intent.getIntExtra("key_home_action", 6);
        switch (resetFlag) {
            case 9:
                protectApp();
                break;
        }
    }

    /**
     * Handles what=1 only. The delay is increased before each check, so the sequence of waits is
     * 0, 5000, 10000 … 30000 ms, and it stays at 30000 after that.
     */
    private class UserCheckHandler extends Handler {
        @Override
        public void handleMessage (Message msg){
            if (msg.what == 1) {
                Log.e(TAG, "handleMessage: 开始进行用户检测");
                // 每次检测后延长下一次检测的间隔，最多到30秒
                if(checkDelay < 30000) {
                    checkDelay += 5000;
                }
                userCheckHandler.removeMessages(30000);
                checkUserStatus();
            }
        }
    }

    /**
     * "PingLun_Refresh" refreshes the unread total and "FINISH_MAIN" closes this activity; both
     * actions are registered in registerReceivers.
     */
    private class MainReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if (broadcast.equals("PingLun_Refresh")) {
                refreshUnReadCount();
            } else if (broadcast.equals("FINISH_MAIN")) {
                finish();
            }
        }
    }

    /**
     * Registered with the card-update filter but acts only on the update_ui action that
     * openMucChat sends.
     */
    private BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.britevio.eccalc.ichat.action.cardcast.update_ui")) {
                refreshUnReadCount();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Version of the web package being downloaded; written to preferences only after extraction
     * finishes, so a failed download or extraction leaves the old number and the check repeats on
     * the next launch.
     */
    private int lastVersion;
    /**
     * The config request runs on the io scheduler and its result is handled on the main thread;
     * errors are reported to the crash reporter and nothing else happens.
     */
    private void checkDistVersion(){
        ApiRepository.getInstance(mContext).getDistConfig()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<DistBean>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(DistBean distBean) {
                        handleDistBean(distBean);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashReport.postCatchedException(e);
                    }

                    public void handleDistBean(DistBean distBean){
                        if(CheckUtils.isResponseValid(distBean)){
                            if(CheckUtils.isEqual(distBean.getReturncode(), "0")){
                                // Stored version defaults to 0. If the server's version is higher,
                                // e.g. stored 3 and server 4, the old folder is deleted, storage
                                // permission is requested and the new package downloaded and
                                // extracted.
                                int currentVersion = LoginPrefs.getInstance(MyApplication.getAppContext()).getNtdsVersion(0);
                                lastVersion = distBean.getLastversion();
                                LogUtils.log("hbj--------------------currentVersion=" + currentVersion);
                                LogUtils.log("hbj--------------------mLastVersion=" + lastVersion);
                                if(lastVersion > currentVersion){
                                    //执行删除原来的文件夹
                                    String oldFolder = LoginPrefs.getInstance(MyApplication.getAppContext()).getNtdsPath("");
                                    LogUtils.log("hbj---------------------folderName=" + oldFolder);
                                    // The old folder is deleted before the download starts, so
                                    // until a new package is extracted there is none on disk.
                                    if(CheckUtils.isNotBlank(oldFolder)){
                                        String folderPath = FileUtil.getStorageRoot(mContext) + File.separator + oldFolder + File.separator;
                                        LogUtils.log("hbj---------------------deletePath=" + folderPath);
                                        FileUtil.deleteDir(folderPath);
                                        LogUtils.log("hbj---------------------删除老版本文件夹成功");
                                    }

                                    PermissionRequest.with(MainActivity.this)
                                            .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                                            .request(new PermissionCallback() {
                                                @Override
                                                public void hasPermission(List<String> granted, boolean isAll) {
                                                    // The download starts only if every requested
                                                    // permission was granted.
                                                    if(isAll){
                                                        FileDownloader downloader = new FileDownloader(mContext);
                                                        downloader.download(distBean.getLasturl(), new DownloadListener() {
                                                            @Override
                                                            public void onStart() {

                                                            }

                                                            @Override
                                                            public void onSuccess(String path) {
                                                                LogUtils.log("hbj--------------localPath=" + path);
                                                                // The downloaded zip path goes to unzipAppPackage,
                                                                // which extracts it next to itself.
                                                                MainActivity.this.unzipAppPackage(path);

                                                            }

                                                            @Override
                                                            public void onProgress(int progress) {

                                                            }

                                                            @Override
                                                            public void onFail(String errMsg) {
                                                                LogUtils.log("hbj--------------errInfo=" + errMsg);
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void noPermission(List<String> denied, boolean quick) {

                                                }
                                            });
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Extracts the zip into its own directory; a path without "/" is not extracted. For
     * "/x/pkg_v4.zip" the target is "/x", and after success the version is saved, the zip deleted
     * and "pkg_v4" stored as the package path for the next update to delete.
     */
    private void unzipAppPackage(String decompressFilePath){
        int index = decompressFilePath.lastIndexOf('/');
        if(index != -1){
            String unzipDir = decompressFilePath.substring(0, index);
            LogUtils.log("hbj------------------destPath=" + unzipDir);
            ZipExtractor.getInstance().extract(decompressFilePath, unzipDir, "", new ExtractListener() {
                @Override
                public void onStart() {
                    LogUtils.log("hbj---------------------开始解压");
                }

                @Override
                public void onFinish() {
                    LogUtils.log("hbj---------------------解压成功");
                    // The version is saved only once extraction has finished, so an interrupted
                    // extraction is retried on the next launch.
                    LoginPrefs.getInstance(MyApplication.getAppContext()).setNtdsVersion(lastVersion);
                    //删除压缩包
                    FileUtil.deleteFile(decompressFilePath);

                    String folderName = "";
                    String fullName = decompressFilePath;
                    int fullNameIndex = fullName.lastIndexOf('/');

                    if(fullNameIndex != -1){
                        folderName = fullName.substring(index + 1);
                    }
                    // Removes the extension from the file name; a name without a dot is stored as
                    // it is.
                    int lastDotIndex = folderName.lastIndexOf('.');
                    if(lastDotIndex != -1){
                        folderName = folderName.substring(0, lastDotIndex);
                    }
                    LogUtils.log("hbj-------------------folderName=" + folderName);
                    LoginPrefs.getInstance(MyApplication.getAppContext()).setNtdsPath(folderName);
                }

                @Override
                public void onProgress(int percent, int total) {

                }
            });
        }
    }
}
