/*
 * Runs a one-to-one chat screen. It resolves the peer from saved state or the launching intent,
 * loads pages of stored messages into one list that it shares with the content view, and sends
 * text, media, location, card, red-packet and call-invite messages through ChatPresenter and the
 * bound CoreService. Incoming changes arrive through XMPP listener callbacks, a broadcast
 * receiver, EventBus subscribers and ProcessorService results, and each of these edits that same
 * list before refreshing the view. Messages that cannot go out while offline wait in a queue that
 * is retried when the connection state becomes 2. Translation results find their message again
 * through a packet-id cache.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.briribex.common.util.UuidHelper;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.MessageIdsHolder;
import com.britevio.eccalc.ichat.adapter.MessageWithIndex;
import com.britevio.eccalc.ichat.adapter.NameHolder;
import com.britevio.eccalc.ichat.adapter.TextHolder;
import com.britevio.eccalc.ichat.audio.AudioPlayerManager;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.ChatRecord;
import com.britevio.eccalc.ichat.bean.redpacket.RedPacket;
import com.britevio.eccalc.ichat.bluetooth.vise.baseble.utils.DataDecoder;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.CallManager;
import com.britevio.eccalc.ichat.call.ChatMessageEvent;
import com.britevio.eccalc.ichat.call.FriendCallEvent;
import com.britevio.eccalc.ichat.call.Main;
import com.britevio.eccalc.ichat.call.VoicemeetingActivity;
import com.britevio.eccalc.ichat.callback.MessageAlert;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.imageloader.ImageLoader;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.contract.ChatContract;
import com.britevio.eccalc.ichat.presenter.ChatPresenter;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.speech.AudioTranslator;
import com.britevio.eccalc.ichat.speech.BaiduTtsEngine;
import com.britevio.eccalc.ichat.speech.RecognizerConfig;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.audiocall.BaseWebRtcActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.circle.view.GoogleMapPickerActivity;
import com.britevio.eccalc.ichat.ui.circle.view.MapPickerActivity;
import com.britevio.eccalc.ichat.ui.collection.MyCollection;
import com.britevio.eccalc.ichat.ui.dialog.CourseNameDialog;
import com.britevio.eccalc.ichat.ui.blacklist.SelectContactsActivity;
import com.britevio.eccalc.ichat.ui.lang.LangSelectListActivity;
import com.britevio.eccalc.ichat.ui.translate.AudioTranslateActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.util.MessageForwarder;
import com.britevio.eccalc.ichat.util.ScreenUtils;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.TextFormatUtil;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.video.ImagePathEvent;
import com.britevio.eccalc.ichat.view.ChatBottomView;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.ChatMorePopupWindow;
import com.britevio.eccalc.ichat.view.FileSelectDialog;
import com.britevio.eccalc.ichat.view.MenuPopupWindow;
import com.britevio.eccalc.ichat.view.MessageDialog;
import com.britevio.eccalc.ichat.view.PullDownListView;
import com.britevio.eccalc.ichat.view.ShareDeletePopupWindow;
import com.britevio.eccalc.ichat.view.SharePopupWindow;
import com.britevio.eccalc.ichat.view.ConfirmTipDialog;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.ProcessorService;
import com.britevio.eccalc.ichat.xmpp.XmppConnectionManager;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.listener.AuthStateListener;
import com.britevio.eccalc.ichat.xmpp.listener.ChatMessageListener;
import com.britevio.eccalc.im.audio.AudioFileNamer;
import com.britevio.eccalc.selectphoto.CameraCaptureHelper;
import com.britevio.eccalc.selectphoto.PhotoSelectMode;
import com.britevio.eccalc.selectphoto.intent.PhotoPickerIntent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vn.soltarix.mediapicker.MediaItem;
import vn.soltarix.mediapicker.MediaOptions;
import vn.soltarix.mediapicker.activities.MediaPickerActivity;

/**
 * Implements many callback contracts so that the presenter, bottom input bar, content view,
 * popups, ProcessorService and the XMPP manager all report back to this one activity. It registers
 * itself with the XMPP manager and the CoreService binding in configView and removes both in
 * onDestroy. It is registered with EventBus only between onStart and onStop, so the subscriber
 * methods below receive nothing while the screen is stopped.
 */
public class ChatActivity extends BaseActivity implements TextToSpeech.OnInitListener, LoginSession.LoginStateListener
        , ChatContract.View
        , ChatBottomView.AtListener
        , ChatContentView.MessageEventListener
        , ShareDeletePopupWindow.OnActionListener
        , MenuPopupWindow.OnItemClickListener, SharePopupWindow.OnShareListener, ProcessorService.MessageListener, AuthStateListener, ChatMessageListener
{
    private final static String LOG_TAG = ChatActivity.class.getSimpleName()+"++++++";
    /**
     * The download and upload tags also serve as requestType values. They are put into the
     * loadUrlData parameters and compared again in showUrlData, which uses them to decide whether
     * a finished transfer starts a voice translation or stores an uploaded audio URL on the
     * message.
     */
    private final static String DOWNLOAD_TAG = ChatActivity.class.getSimpleName()+"download";
    private final static String UPLOAD_TAG = ChatActivity.class.getSimpleName()+"upload";

    private ChatContentView chatContentView; // 消息列表
    private PopupWindow voicePopup; // 语音识别弹窗
    /**
     * This exact list instance is passed to chatContentView.setData, so every add, remove or
     * in-place change made here needs a refresh or an updateMessage call before the screen shows
     * it. Older pages are inserted at index 0 and live messages are appended at the end, so index
     * 0 holds the oldest loaded message.
     */
    private List<ChatMessage> messageList;
    private CameraCaptureHelper photoPicker;
    private CoreService coreService;
    // 顶部
    private TextView titleLeftText, titleCenterText;
    private ImageView titleLeftIcon;
    private ImageView translateButton; //翻译
    private ImageView moreButton;
    private MenuPopupWindow moreMenuPopup;
    private ChatPresenter chatPresenter;
    private ChatBottomView chatBottomView;
    /**
     * Holds messages that are waiting for a usable connection. onMessageResend adds to it, while
     * resendMessage and a successful onMessageStateChanged remove from it. onAuthStateChanged
     * retries everything still queued.
     */
    private List<ChatMessage> unsentMessages;
    private ShareDeletePopupWindow chatBottomPopup;
    private TextView speechContentText;
    protected AudioTranslator speechRecognizer;
    /**
     * Both speech fields are rebuilt by initTranslateConfig before each recognition run. The
     * callback is assigned only when useBaiduMap() is true; otherwise it keeps its earlier value,
     * which is null at first.
     */
    private Map<String, Object> extraParams;
    private RecognizerConfig speechCallback;
    private String languageType;
    private ConfirmTipDialog readDeleteDialog;//阅后即焚 Tag
    private long historyRecordId=0;
    private ChatMorePopupWindow moreWindow;
    /**
     * translateMode is changed only by the translate branch of the broadcast receiver. While it is
     * 1, onNewMessage broadcasts a translation request for each incoming message from this peer.
     */
    private int translateMode=0;//0:关闭自动翻译 1:开启自动翻译
    /**
     * Toggled from the more-menu window. The value is copied into voice, image-URL, video and
     * picked-image messages, and into pending messages of types 2, 3 and 6.
     */
    private int readDeleteMode=0;//0:关闭阅后即焚 1:开启阅后即焚
    private AudioManager audioManager;
    /**
     * Ensures that only one footer load runs at a time. onLoadMore clears it before starting
     * ProcessorService, and onMessagesLoaded or onHint set it again, so a failed load does not
     * block later ones.
     */
    private boolean canLoadMore = true;
    //是否为电脑聊天
    private boolean isComputerChat = false;
    /**
     * One size for three purposes: it is the row limit of each local page query, the pageSize
     * parameter of the remote history request, and the count that showHistoryRecords compares
     * against to decide whether more history exists.
     */
    private int pageSize = 20;
    /**
     * Once this becomes false, showHistoryMessages and showChatRecords turn off pull-down refresh,
     * so no further history is requested on this screen.
     */
    private boolean hasMoreHistory = true;
    /**
     * Maps a packet id to its message so that translation results, which carry only a messageId,
     * can be applied to the right object. translateTextAt and translateDownloadedVoice fill it;
     * nothing in this class removes entries.
     */
    private Map<String, ChatMessage> messageCache =new HashMap<String, ChatMessage>();

    /**
     * 搜索后跳转。
     */
    private boolean isSearchJump;
    /**
     * Overwritten by every translate broadcast, including an empty value. sendVoice reads it: when
     * it is empty, the voice language comes from the stored area code instead.
     */
    private String translateFromLang ="";
    /**
     * Keeps the last non-empty language chosen through a translate broadcast and is "en" until one
     * arrives. It is used as the destination language for text, voice and incoming-message
     * translation.
     */
    String targetLanguage = "en";

    private Friend friend;
    /**
     * Identifies the peer for every query, table name, send and broadcast filter on this screen.
     * onSaveInstanceState stores it so that a recreated activity reopens the same chat.
     */
    private String friendUserId;

    /**
     * coreService stays null until binding finishes. Paths such as resendMessage, startCall,
     * startAudioTranslate and sendInputState test it for null or for authentication and fall back
     * to initService or the offline dialog.
     */
    private ServiceConnection coreServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the null checks above treat the chat as offline until
            // the service binds again.
            coreService = null;
            Log.e("*********", "服务中断了");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The same service is shared with the presenter and CallManager, and the service is
            // told which peer's chat is open.
            coreService = ((CoreService.LocalBinder) service).getService();
            chatPresenter.setCoreService(coreService);
            CallManager.getInstance().setCoreService(coreService);
            Log.e("CoreService+++", "Coreservie在ChatActivity中绑定成功");
            coreService.setChatUserId(friendUserId);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is stored with putSerializable but read back with getString in configView; this
        // works because the value stored is a String.
        outState.putSerializable("friend_user_id", friendUserId);
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition.explode);
        getWindow().setEnterTransition(transition);
        // Saved state takes priority over the intent, so a recreated activity keeps its peer. The
        // search-jump extras are read only from a fresh intent.
        if (savedInstanceState != null) {
            friendUserId = savedInstanceState.getString("friend_user_id");
        } else if ((getIntent()) != null) {
            friendUserId = (String) getIntent().getSerializableExtra("friend_user_id");
            isSearchJump = getIntent().getBooleanExtra("isSearch", false);//是否是搜索后跳入
            if (isSearchJump) {
                // historyRecordId is read only when the screen was opened from a search result.
                historyRecordId = getIntent().getLongExtra("jilu_id", 0);
            }
        }
        // Returning here leaves chatPresenter null. onDestroy tests for that and skips unbinding
        // and unregistering things that were never set up.
        if (TextUtils.isEmpty(friendUserId)) {
            return;
        }
        // A peer not found in the friend table ends setup, unless the id equals the user's own id;
        // in that case the chat becomes a chat with one's own computer, using a Friend built in
        // memory.
        friend = FriendDao.getInstance().getFriend(getCurrentUserId(), friendUserId);
        if (friend == null) {
            if (!friendUserId.equals(getCurrentUserId())) {
                return;
            } else {
                isComputerChat = true;
                initMyComputerFriend();
            }
        }
        setTargetFriend(friend);
        MyApplication.getApp().putActivity(this, this.getClass().getSimpleName());
        //设置声音管理
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        // Image and audio cache files go to rootDir/<current user id>/ followed by the platform
        // Music directory name.
        ImageLoader.getInstance().setCacheDir(MyApplication.getApp().rootDir
                +File.separator+getCurrentUserId()+File.separator+ Environment.DIRECTORY_MUSIC);
        // The presenter must exist before initChatContentView, which hands it to the content view,
        // calls its init and then loads the first page.
        chatPresenter = new ChatPresenter(this);
        this.initChatContentView();
        this.unsentMessages = new ArrayList<>();
        Intent intent = CoreService.getComponentIntent();
        // BIND_AUTO_CREATE starts CoreService if it is not running. The matching unbindService
        // call is made in onDestroy.
        this.bindService(intent, this.coreServiceConnection, BIND_AUTO_CREATE);
        XmppManager.getInstance().addChatMessageListener((ChatMessageListener) this);
        XmppManager.getInstance().addAuthStateListener((AuthStateListener) this);
        this.registerChatReceiver();
        // Peer id "10000" is routed to initSystemChat and every other id to initFriendChat.
        if (friendUserId.equals("10000")) {
            initSystemChat();
        } else {
            initFriendChat();
        }
        //设置语音弹出框
        this.initVoicePopup();

        // The popup for deleting and forwarding in multi-select mode. The content view keeps a
        // reference to show it, and this activity receives its action callbacks.
        chatBottomPopup = new ShareDeletePopupWindow(this);
        chatContentView.setBottomMultiWindow(chatBottomPopup);
        chatBottomPopup.setActionListener(this);
        if (friend != null) {
            // Marks the peer's messages read again and posts a CountHolder event on EventBus.
            // friend is non-null at this point, because configView either returned early or built
            // one.
            FriendDao.getInstance().markUserMessageRead(getCurrentUserId(), friendUserId);
            EventBus.getDefault().post(new CountHolder(123));
        }
    }

    private void initMyComputerFriend() {
        // Both the nickname and the remark name are set to the same localized label, so
        // initTitleBar shows that label whichever name it picks.
        friend = new Friend();
        friend.setUserId(getCurrentUserId());
        friend.setNickName(InternationalizationHelper.getString("My_Computer"));
        friend.setRemarkName(InternationalizationHelper.getString("My_Computer"));

    }

    @Override
    public int getLayoutId() {
        return R.layout.chat;
    }

    @Override
    public void clickMore() {

    }

    @Override
    public void initData() {

    }

    /**
     * 加载单人聊天数据
     */
    private void loadSingleChatFilter(boolean isFooterLoad) {
        // The listener is a static setting on ProcessorService and is assigned before the start
        // request, so loaded pages and errors come back to this instance's onMessagesLoaded or
        // onHint.
        ProcessorService.setListener(this);
        Intent intent = new Intent(this, ProcessorService.class);
        // The action string and extra keys must match what ProcessorService reads; ISFOOTERLOAD is
        // returned unchanged as the first argument of onMessagesLoaded.
        intent.setAction("SINGLE_CHAT_FILTER");
        intent.putExtra("USERID", this.friendUserId);
        intent.putExtra("ISFOOTERLOAD", isFooterLoad);
        this.startService(intent);
    }


    @Override
    public void onMessagesLoaded(boolean isFooterLoad, List<ChatMessage> dataList) {
        // The gate is reopened and the footer spinner is stopped before the result is examined, so
        // a later pull-up can start a new load whatever this result was.
        this.canLoadMore = true;
        // The flag is ProcessorService's allCached: true means every message is already shown.
        chatContentView.finishLoadMore();
        // Only a non-footer result changes the list, and it replaces the contents completely; a
        // footer result only ends the loading state.
        if (!isFooterLoad) {
            List<ChatMessage> reversedDataList = new ArrayList();
            // 从新到旧逆序
            for (ChatMessage message : dataList) {
                // Inserting each item at index 0 reverses the order: a result of [a, b, c] becomes
                // [c, b, a].
                reversedDataList.add(0, message);
            }
            // clear followed by addAll keeps the same list object that chatContentView holds,
            // instead of replacing it.
            messageList.clear();
            messageList.addAll(reversedDataList);
            chatContentView.setChatMessageList(reversedDataList);
            chatContentView.refresh(true);
        }


    }

    @Override
    public void onHint(String exceptionDesc) {
        // A failure reopens the load-more gate and stops the spinner; otherwise pulling up would
        // never start another load.
        this.canLoadMore = true;
        this.chatContentView.finishLoadMore();
        ToastUtils.showToast(this, exceptionDesc);
    }

    @Override
    public void onDelete() {
        List<ChatMessage> chatMessageList = this.chatContentView.getSelectedPositionList();
        // More than 20 selected or none selected shows a toast and deletes nothing.
        if (chatMessageList.size() > 20) {
            ToastUtils.showToast(this.mContext, InternationalizationHelper.getString("Select_up_to_20_messages"));
            return;
        }
        if (chatMessageList.size() == 0) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("No_selected_message"));
            return;
        }
        List<String> selectedPacketIdList = new ArrayList<>();
        for (ChatMessage chatMessage : chatMessageList) {
            selectedPacketIdList.add(chatMessage.getPacketId());
        }
        // Deletion happens in memory first (removeAll relies on ChatMessage equality), then in the
        // table "msg_" + user id + peer id by packetId, then in ProcessorService. For user "u1"
        // and peer "p2" the table is "msg_u1p2".
        this.messageList.removeAll(chatMessageList);
        String tableName = "msg_" + this.getCurrentUserId() + this.friendUserId;
        ChatMessageDao.getInstance().deleteRecordsByColumnName(tableName, "packetId", selectedPacketIdList);
        this.deleteMessagesInService(selectedPacketIdList);
        // These steps leave multi-select mode in the same way as the Cancel title text and
        // exitChat: selection cleared, popup closed, back icon shown again.
        this.chatContentView.setMultiSelectMode(false);
        this.chatContentView.clearSelection();
        this.chatContentView.refresh(false);
        this.chatBottomPopup.dismiss();
        this.titleLeftText.setVisibility(View.GONE);
        this.titleLeftIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSendToFriend() {
        List<ChatMessage> chatMessageList = this.chatContentView.getSelectedPositionList();
        // The limits are the same as in onDelete, and here the toast also reports how many
        // messages are selected.
        if (chatMessageList.size() > 20) {
            ToastUtils.showToast(this.mContext, InternationalizationHelper.getString("Select_up_to_20_messages") + " , " + InternationalizationHelper.getString("selected") + chatMessageList.size());
            return;
        }
        if (chatMessageList.size() == 0) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("No_selected_message"));
            return;
        }
        ArrayList<String> jsonMessageList = new ArrayList<>();
        for (ChatMessage chatMessage : chatMessageList) {
            // Each message is serialized to JSON without its extra fields and passed as a string
            // list. The chat then finishes, so the forwarding screen replaces it.
            String jsonString = chatMessage.toJsonString(false);
            jsonMessageList.add(jsonString);
        }
        Intent intent = new Intent(this, InstantMessageActivity.class);
        intent.putStringArrayListExtra("chatMessageStr", jsonMessageList);
        intent.putExtra("chat_type", "reply_chat");
        this.startActivity(intent);
        this.chatContentView.clearSelection();
        this.chatBottomPopup.dismiss();
        this.finish();
    }

    @Override
    public void onShareToCircle() {
        // The popup is closed before the selection is checked. Only the first selected message is
        // saved; notifyMessageSaved later clears the selection.
        this.chatBottomPopup.dismiss();
        List<ChatMessage> selectedList = chatContentView.getSelectedPositionList();
        if (selectedList.size() == 0) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("No_selected_message"));
            return;
        }
        ChatMessage chatMessage = selectedList.get(0);
        this.chatPresenter.saveMessage(chatMessage);
    }

    private void deleteMessagesInService(List<String> deleteMessageIDList) {
        Intent intent = new Intent(this, ProcessorService.class);
        intent.setAction("SINGLE_CHAT_DELETE");
        // The ids are sent as one JSON array string, for example ["a1","b2"], under
        // MESSAGE_ID_LIST.
        intent.putExtra("MESSAGE_ID_LIST", JSON.toJSONString(deleteMessageIDList));
        this.startService(intent);
    }

    @Override
    public void onMenuItemClick(int position) {
        this.moreMenuPopup.dismiss();

        // Positions match the ids given to addPlainTextItem in onAvatarClick: 1 voice call, 2
        // video call, 3 audio translation, 4 the peer's profile.
        switch (position) {
            case 1:
                startCall(true);
                break;
            case 2:
                startCall(false);
                break;
            case 3:
                startAudioTranslate();
                break;
            case 4:
                Intent intent = new Intent(mContext, BasicInfoActivity.class);
                intent.putExtra("userId", friendUserId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAuthStateChanged(int connectState) {
        // The decision uses the shared static XmppConnectionManager.connectionState rather than
        // the argument; only state 2 starts the resend.
        if (XmppConnectionManager.connectionState == 2) {
            // 发送时会从未发送列表中移除，遍历副本
            for (ChatMessage chatMessage : new ArrayList<>(this.unsentMessages)) {
                this.resendMessage(chatMessage);
            }
        }
    }

    @Override
    public void showChatRecords(Object result) {
        ListResponse response_list = (ListResponse) result;
        // Code 1 is success. A non-empty record list goes to the presenter to be saved; an empty
        // one ends history loading and turns off pull-down refresh.
        if (response_list.getCode() == 1) {
            List chat_record_list = response_list.getInstance();
            if (chat_record_list != null && chat_record_list.size() > 0) {
                this.chatPresenter.saveChatRecords(chat_record_list);
            } else {
                this.hasMoreHistory = false;
                ToastUtils.showToast(this, InternationalizationHelper.getString("No_more_history_news"));
                chatContentView.finishRefresh();
                chatContentView.setNeedRefresh(false);
            }
        } else {
            // Any other code shows the server message. The refresh indicator is left as it is on
            // this path.
            ToastUtils.showToast(this, response_list.getMsg());
        }
    }

    @Override
    public void showError(Object result) {
        // Stopping the indicator lets the user pull down again after a failed request.
        this.chatContentView.finishRefresh();
    }

    /**
     * One listener serves both popup buttons. Send passes the trimmed recognized text to sendText,
     * which ignores empty text, and then closes the popup, whose dismiss listener clears the text.
     */
    OnClickListener cancelSubmitListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    voicePopup.dismiss();
                    break;
                case R.id.submit:
                    String content = ChatActivity.this.speechContentText.getText().toString().trim();
                    ChatActivity.this.sendText(content);
                    ChatActivity.this.voicePopup.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    // 语音识别弹窗
    private void initVoicePopup() {
        // 使用xml 加载布局
        View contentView = getLayoutInflater().inflate(R.layout.popup_showaudiodialog, null);
        // The popup ignores outside touches, so only Cancel, Send or a recognition error close it.
        voicePopup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        voicePopup.setFocusable(false);
        voicePopup.setBackgroundDrawable(new BitmapDrawable());
        voicePopup.setOutsideTouchable(false);
        // PopupWindow可以触摸
        voicePopup.setTouchable(true);
        // Every dismissal resets the text and hint, so the next recognition starts from a blank
        // view.
        voicePopup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                ChatActivity.this.speechContentText.setText("");
                ChatActivity.this.speechContentText.setHint(InternationalizationHelper.getString("JX_is_distinguishing") + "...");
            }
        });
        // PopupWindow的相关事件
        this.speechContentText = (TextView) contentView.findViewById(R.id.speekcontent);
        TextView cancel = (TextView) contentView.findViewById(R.id.cancel);
        TextView submit = (TextView) contentView.findViewById(R.id.submit);
        cancel.setText(InternationalizationHelper.getString("JX_Cancel"));
        submit.setText(InternationalizationHelper.getString("JX_Send"));
        this.speechContentText.setHint(InternationalizationHelper.getString("JX_is_distinguishing") + "...");
        // 取消
        cancel.setOnClickListener(this.cancelSubmitListener);
        // 发送
        submit.setOnClickListener(this.cancelSubmitListener);
    }

    @SuppressLint("HandlerLeak")
    private Handler speechHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatActivity.this.handleSpeechMessage(msg);

        }
    };

    /**
     * 语音识别回调
     *
     */
    private void initTranslateConfig() {
        // A new parameter map is made on every start. With useBaiduMap() false, nothing is added
        // and no callback is created.
        this.extraParams = new LinkedHashMap<>();
        if (MyApplication.getApp().getLocationHelper().useBaiduMap()) {
            extraParams.put("accept-audio-volume", false);
            this.speechCallback = new BaiduTtsEngine(speechHandler);
        }
    }

    protected void handleSpeechMessage(Message msg) {
        // Messages without obj are dropped. Any other obj must be a String, because it is cast
        // without a check.
        if (msg.obj == null) {
            return;
        }
        String msgStr = (String) msg.obj;
        System.out.println("当前内容： " + msgStr);
        switch (msg.what) {
            case RecognizerConfig.MSG_FINAL_RESULT: // 语音内容识别
                // The final result only fills the popup; the user still has to tap Send for it to
                // go out as text.
                this.speechContentText.setText(msgStr);
                break;
            case RecognizerConfig.MSG_FINISHED:
                break;
            // A recognition error shows a toast and closes the popup if it is open, which also
            // resets its text.
            case RecognizerConfig.MSG_ERROR: // 识别失败
                ToastUtils.showToast(this, InternationalizationHelper.getString("JX_failed_recognize"));
                Log.e("recognize", msgStr);
                if (this.voicePopup.isShowing()) {
                    this.voicePopup.dismiss();
                }
                break;
            case RecognizerConfig.MSG_EXIT:
                break;

            default:
                // Codes not handled above show their raw text as a toast.
                ToastUtils.showToast(this, msgStr);
                break;
        }
    }

    /**
     * 开始语音识别
     */
    private void startSpeechRecognition() {

        // The configuration is rebuilt before the recognizer, and any earlier recognizer is
        // released first, so two recognizers never run at once.
        this.initTranslateConfig();
        if (MyApplication.getApp().getLocationHelper().useBaiduMap()) {
            if (speechRecognizer != null) {
                speechRecognizer.release();
                speechRecognizer = null;
            }
            this.speechRecognizer = new AudioTranslator(this, this.speechCallback);
            this.speechRecognizer.start(this.extraParams);
        }
    }

    @Override
    public void onInit(int status) {
        System.out.print("tts 回调");
        // The TextToSpeech init callback only logs the result.
        if (status == TextToSpeech.SUCCESS) {
            System.out.println("成功");
        }
    }

    private void initChatContentView() {
        // The list is created before setData so that the activity and the content view share one
        // instance.
        this.messageList = new ArrayList();
        ((ViewStub) this.findViewById(R.id.viewstub_content)).inflate();
        this.initTitleBar();
        this.chatContentView = (ChatContentView) this.findViewById(R.id.chat_content_view);
        this.chatContentView.setToUserId(this.friendUserId);
        this.chatContentView.setData(this.messageList);
        this.chatContentView.setMessageEventListener(this);
        this.chatContentView.setChatPresenter(this.chatPresenter);
        this.chatContentView.setRefreshListener(new PullDownListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-down reads the next older local page and keeps the scroll position (type
                // 1). Pull-up goes through ProcessorService and only while the canLoadMore gate is
                // open.
                ChatActivity.this.loadLocalMessages(false, 1);
            }

            @Override//加载更多
            public void onLoadMore() {
                if (ChatActivity.this.canLoadMore) {
                    ChatActivity.this.canLoadMore = false;
                    ChatActivity.this.loadSingleChatFilter(true);
                }
            }
        });
        this.chatContentView.set_is_group(false);
        // The presenter is initialized before the first page is loaded below.
        this.chatPresenter.init();
        this.chatBottomView = (ChatBottomView) this.findViewById(R.id.chat_bottom_view);
        this.chatBottomView.setChatBottomListener(this);
        chatBottomView.setIsComputer(isComputerChat);
        FriendDao.getInstance().markUserMessageRead(getCurrentUserId(), this.friendUserId);
        // The first load passes isFirst as true, so an empty local table does not start a remote
        // fetch here; type 2 makes a full refresh.
        loadLocalMessages(true, 2);

    }

    /**
     * 加载本地消息，本地没有时从服务器加载
     *
     * @param isFirst
     * @param type
     */
    private void loadLocalMessages(boolean isFirst, int type) {
        // 查询本地表中的消息列表，每次查询 pageSize 条。
        List<ChatMessage> list = this.queryHistoryMessages();

        // A search jump replaces the normal page with the search query once and then clears the
        // flag, so later pull-downs page normally.
        if (isSearchJump) {
            list = ChatMessageDao.getInstance().searchChatMessage(getCurrentUserId(), friendUserId, 0);
            isSearchJump = false;
        }

        // Local rows are shown when present. When none are found, only a later pull-down (isFirst
        // false) falls back to the server.
        if (list != null && list.size() > 0) {
            this.showHistoryMessages(list, type);
        } else {
            if (!isFirst) {
                this.loadRemoteHistory();
            }
        }
    }

    private List<ChatMessage> queryHistoryMessages() {
        long markTime;
        // The page bound is the send time of the oldest message on screen. With an empty screen it
        // is the last stored message's time plus 2 (5000 becomes 5002), or the current time in
        // seconds when nothing is stored or that time is 0.
        if (messageList.size() > 0) {
            markTime = messageList.get(0).getTimeSend();
        } else {

            ChatMessage lastMessage = ChatMessageDao.getInstance().getLastChatMessage(this.getCurrentUserId(), this.friendUserId);
            if (lastMessage != null && lastMessage.getTimeSend() != 0) {
                markTime = lastMessage.getTimeSend() + 2;
            } else {
                markTime = TimeUtil.currentTimeSeconds();
            }
        }
        return ChatMessageDao.getInstance().getSingleChatMessages(this.getCurrentUserId(), this.friendUserId, markTime, pageSize);
    }

    private void exitChat() {
        // While the multi-select popup is open, back only leaves selection mode and keeps the chat
        // open.
        if (chatBottomPopup != null && chatBottomPopup.isShowing()) {
            chatContentView.setMultiSelectMode(false);
            chatContentView.clearSelection();
            chatContentView.refresh(false);
            chatBottomPopup.dismiss();
            titleLeftText.setVisibility(View.GONE);
            titleLeftIcon.setVisibility(View.VISIBLE);
            return;
        }
        if (CheckUtils.isNotNull(chatBottomView)) {
            // The trimmed input text and the message list go to the presenter on every real exit,
            // including when the text is empty.
            String wordContent = chatBottomView.getmChatEdit().getText().toString().trim();
            this.chatPresenter.sendMessages(wordContent, messageList);
        }
        // The broadcast telling other screens to update is sent only if messages were loaded.
        if (messageList.size() != 0) {
            MessageBroadcasts.sendMessageUiUpdate(mContext);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The base class's isCanBack decides whether back is handled at all.
        if (isCanBack()) {
            exitChat();
        }
    }

    //点击返回按钮
    @Override
    protected boolean onReturnBack() {
        // The title-bar return always goes through exitChat and reports the event as handled.
        exitChat();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 音量调整
        switch (keyCode) {
            // The volume keys adjust the music stream, which is the stream voice playback uses
            // here, and return true so the default key handling does not also run.
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean canSend() {
        // Always returns true, so each send guard that calls it lets the message through.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart can run many times during the activity's life, so the registration check
        // prevents a second registration; onStop undoes it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);


        processPendingMessages();  //处理本页面可能需要处理的未处理完的消息
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processPendingMessages();  //处理本页面可能需要处理的未处理完的消息

    }

    private void processPendingMessages() {
        // The work is delayed by 1000 ms on a main-thread Handler. The application-wide pending
        // list is cleared afterwards, whether or not each item could be sent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messageList = MyApplication.getApp().getChatMessages();
                if (messageList == null || messageList.size() == 0) {
                    return;
                }
                for (ChatMessage message : messageList) {
                    // Only image, voice and video messages (types 2, 3, 6) take the current
                    // read-delete mode.
                    if (message.getType() == 2 || message.getType() == 3 || message.getType() == 6) {
                        message.setIsReadDel(readDeleteMode);
                    }
                    // Messages already uploaded are resent as they are. sendMessage gives them
                    // this peer as recipient and a new packet id.
                    if (message.isUpload()) {
                        sendMessage(message);
                    } else {
                        // Other messages are rebuilt from their content or file path by type.
                        // Types not listed, including 3, are not sent and are lost when the list
                        // is cleared.
                        switch (message.getType()) {
                            case 1:
                                sendText(message.getContent());
                                break;
                            case 2:
                                sendImage(message.getFilePath(), false);
                                break;
                            case 5:
                                sendImage(message.getFilePath(), true);
                                break;
                            case 6:
                                sendVideo(new File(message.getFilePath()));
                                break;
                            case 9:
                                sendFile(new File(message.getFilePath()));
                                break;
                            case 50:
                                sendXmlMessage(message.getContent());
                                break;
                        }
                    }
                }
                MyApplication.getApp().clearChatMessages();
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A draft stored under "WAIT_SEND" + peer id + user id is unescaped, has "\n" turned into
        // "\r\n", and is formatted before it is put back into the input box.
        String s = SharedPrefsUtils.getString(mContext, "WAIT_SEND" + friendUserId + getCurrentUserId(), "");
        if (!TextUtils.isEmpty(s)) {
            EditText mChatEdit = chatBottomView.getmChatEdit();
            s = CheckUtils.unescapeText(s);
            s = s.replaceAll("\n", "\r\n");
            CharSequence charSequence = TextFormatUtil.formatText(s, true);
            mChatEdit.setText(charSequence);
        }
        // The audio mode is set back to normal each time the screen resumes.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(LOG_TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(LOG_TAG, "onStop");
        // Pairs with the registration in onStart.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(LOG_TAG, "onDestroy");
        // The recognizer is released before the presenter check, because that check ends the
        // method for screens whose setup stopped early.
        if (speechRecognizer != null) {
            speechRecognizer.release();
            speechRecognizer = null;
        }
        // A null presenter means configView returned early, so none of the bindings, listeners or
        // receivers below were ever registered.
        if (this.chatPresenter == null) {
            return;
        }
        // Teardown mirrors setup: presenter detached, input bar released, service unbound, XMPP
        // listeners removed, receiver unregistered, then video and audio playback stopped.
        this.chatPresenter.detachView();
        chatBottomView.release();
        MyApplication.getApp().finishActivity(ChatActivity.class.getSimpleName());
        this.unbindService(this.coreServiceConnection);
        XmppManager.getInstance().removeChatMessageListener((ChatMessageListener) this);
        XmppManager.getInstance().removeAuthStateListener((AuthStateListener) this);
        this.unregisterReceiver(this.refreshReceiver);
        fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().releaseMediaPlayer();
        AudioPlayerManager.getInstance().stop();
    }

    // 对方正在输入的提示 10 秒后恢复为名称
    CountDownTimer offlineCountDownTimer = new CountDownTimer(10 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Puts the remark name back in the title, or the nickname when the remark name is
            // null, after the typing indicator. The Refresh branch restarts the timer on every
            // typing event, so the indicator stays until 10 seconds after the latest one.
            String remarkName = friend.getRemarkName();
            if (remarkName == null) {
                titleCenterText.setText(friend.getNickName());
            } else {
                titleCenterText.setText(remarkName);
            }
        }
    };

    @Override
    public void onMyAvatarClick(View view) {
        // Opens the logged-in user's own profile.
        String userId = MyApplication.getApp().getUserId();
        Intent intent = new Intent(mContext, BasicInfoActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    @Override
    public void onAvatarClick(View view, String userId) {
        // A new menu is built on each click. Its item ids 1 to 4 are the positions that
        // onMenuItemClick acts on.
        moreMenuPopup = new MenuPopupWindow(this);
        moreMenuPopup.addPlainTextItem(InternationalizationHelper.getString("JX_VoiceChat"), 1);
        moreMenuPopup.addPlainTextItem(InternationalizationHelper.getString("JX_VideoChat"), 2);
        moreMenuPopup.addPlainTextItem(InternationalizationHelper.getString("JX_translateaudio"), 3);
        moreMenuPopup.addPlainTextItem(InternationalizationHelper.getString("PSUpdateUserVC"), 4);
        moreMenuPopup.setOnItemClickListener(this);
        moreMenuPopup.showDropDownRight(view);
    }

    @Override
    public void onMessageDelete(ChatMessage chatMessage) {
        System.out.println("onMessageClick ===========");
        ToastUtils.showToast(this, "onMessageClick ===========");
    }

    @Override
    public void onTouched() {
        // Touching the message list resets the bottom input view.
        this.chatBottomView.reset();
    }

    @Override
    public void onMessageResend(ChatMessage message) {
        // The message is queued before the attempt, so if it cannot be sent now it stays queued
        // for onAuthStateChanged.
        this.addUnsentMessage(message);
        this.resendMessage(message);
    }

    private void resendMessage(ChatMessage message) {
        // When the presenter's canSendMessage returns true, the message is taken off the queue and
        // this method does not send it.
        boolean removeMessage = this.chatPresenter.canSendMessage(message);
        if (removeMessage) {
            this.removeUnsentMessage(message);
        } else {
            // Without an authenticated service, the presenter is asked to start the connection and
            // the message stays queued.
            if (this.coreService == null || !this.coreService.isAuthenticated()) {
                this.chatPresenter.initService(this.coreService);
            } else {
                // A missing recipient is filled in with this peer before the presenter resends the
                // message.
                if (TextUtils.isEmpty(message.getToUserId())) {
                    message.setToUserId(this.friendUserId);
                }
                this.chatPresenter.resendMessage(this.coreService, message);
                this.removeUnsentMessage(message);
            }
        }
    }

    @Override
    public void onMenuAction(ChatMessage chatMessage, int menu) {
        // Every menu value leads to a recall request with messageId set to the packet id and fixed
        // delete and type values. The progress dialog stays up until showRecalledMessage closes
        // it.
        String message = InternationalizationHelper.getString("MESSAGE_REVOCATION");
        DialogUtils.showProgress(this, message);
        Map<String, String> params = new HashMap<>();
        params.put("messageId", chatMessage.getPacketId());
        params.put("delete", "2");
        params.put("type", "1");
        chatPresenter.recallMessage(params, chatMessage);
    }

    @Override
    public void onMessageOpened(int action, ChatMessage chatMessage) {

        // 103 and 104 start a voice call, 113 and 114 a video call, 133 and 134 open the audio
        // translation screen.
        switch (action) {
            case 103:
                startCall(true);
                break;
            case 113:
                startCall(false);
                break;
            case 133:
                Intent intent = new Intent(this, AudioTranslateActivity.class);
                intent.putExtra("touserid", friendUserId);
                intent.putExtra("isvoice", true);
                intent.putExtra("username", friend.getNickName());
                // Languages swap by sender. For my message with clang "zh" and textlang "en",
                // local is "zh" and remote is "en"; for the peer's message the two are reversed.
                if (chatMessage.isMySend()) {
                    intent.putExtra("locallanguage", chatMessage.getClang());
                    intent.putExtra("remotelanguage", chatMessage.getTextlang());
                } else {
                    intent.putExtra("locallanguage", chatMessage.getTextlang());
                    intent.putExtra("remotelanguage", chatMessage.getClang());

                }

                Bundle bundle = new Bundle();
                bundle.putSerializable("dial_friend", friend);  //需要序列化


                intent.putExtras(bundle);

                startActivity(intent);
                break;
            case 104:
                startCall(true);
                break;
            case 114:
                startCall(false);
                break;
            case 134:
                Intent translateIntent = new Intent(this, AudioTranslateActivity.class);
                translateIntent.putExtra("touserid", friendUserId);
                translateIntent.putExtra("isvoice", true);
                translateIntent.putExtra("username", friend.getNickName());
                if (chatMessage.isMySend()) {
                    translateIntent.putExtra("locallanguage", chatMessage.getClang());
                    translateIntent.putExtra("remotelanguage", chatMessage.getTextlang());
                } else {
                    translateIntent.putExtra("locallanguage", chatMessage.getTextlang());
                    translateIntent.putExtra("remotelanguage", chatMessage.getClang());

                }
                Bundle translateBundle = new Bundle();
                translateBundle.putSerializable("dial_friend", friend);  //需要序列化
                translateIntent.putExtras(translateBundle);

                startActivity(translateIntent);
                break;

        }
    }

    @Override
    public void onMultiSelectStart() {
        // Multi-select shows the Cancel text in place of the back icon and opens the bottom popup
        // in delete mode.
        this.titleLeftIcon.setVisibility(View.GONE);
        this.titleLeftText.setVisibility(View.VISIBLE);
        this.chatBottomPopup.showForDelete(this.findviewById(R.id.root_view));
    }

    @Override
    public void onRelay() {
        // Opens the same bottom popup in share mode.
        chatBottomPopup.showForShare(findviewById(R.id.root_view));
    }

    @Override
    public void onShare(ChatMessage chatMessage) {
        // Forwarding is passed on to MessageForwarder together with this peer's id.
        MessageForwarder.getInstance().forwardMessage(this, chatMessage, this.friendUserId);
    }

    @Override
    public void onLongPress(ChatMessage chatMessage) {

    }

    private void sendMessage(ChatMessage fileMessage) {
        // Every call sets this peer as recipient and replaces the packet id with a new random hex
        // id. coreService is passed on even if the binding has not finished.
        fileMessage.setToUserId(this.friendUserId);
        fileMessage.setPacketId(UuidHelper.randomHexId());
        this.chatPresenter.resendMessage(this.coreService, fileMessage);
    }

    @Override
    public void onStatusChanged(int statue) {

    }

    @Override
    public void stopVoicePlay() {
        AudioPlayerManager.getInstance().stop();

    }

    @Override
    public void sendAtText(String content) {
        sendText(content);
    }

    @Override
    public void sendText(String content) {
        // Empty text is ignored.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (!this.canSend()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        // The language tag comes from the default locale, for example "en" and "US" give "en-US",
        // and is also kept in the field.
        languageType = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        chatMessage.setLanguageType(languageType);
        chatMessage.setType(1);
        // Text needs no upload, so the message is marked as uploaded at once.
        chatMessage.setHasUploaded(true);
        chatMessage.setContent(content);
        this.sendMessage(chatMessage);

        // Opens matching red packets: type 28, filePath "3" (showRedPacket stores the packet type
        // there), content equal to this text ignoring case (the greetings, which onActivityResult
        // fills from the password extra unless resultCode is 10), fileSize 1 (the status), and
        // sent by the peer.
        for (ChatMessage chat : messageList) {
            if (chat.getType() == 28 && CheckUtils.isEqual(chat.getFilePath(), "3") &&
                    content.equalsIgnoreCase(chat.getContent()) && chat.getFileSize() == 1 && !chat.isMySend()) {
                chatContentView.openRedPacket(chat);
                // The status is cleared in memory and in the database, so the same text sent again
                // does not open the packet a second time.
                chat.setFileSize(0);
                ChatMessageDao.getInstance().updateMessageFilesize(this.getCurrentUserId(), this.friendUserId, chat.getPacketId(), 0);
            }
        }
    }

    @Override
    public void sendGif(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (!this.canSend()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        // GIFs chosen from the input bar are type 5 and carry their content unuploaded.
        chatMessage.setType(5);
        chatMessage.setHasUploaded(false);
        chatMessage.setContent(content);
        this.sendMessage(chatMessage);
    }

    @Override
    public void sendImageUrl(String content) {
        if (!this.canSend()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        // The content is already a URL, so the message is marked as uploaded. There is no empty
        // check on this path.
        chatMessage.setType(2);
        chatMessage.setContent(content);
        chatMessage.setIsReadDel(readDeleteMode);
        chatMessage.setHasUploaded(true);
        this.sendMessage(chatMessage);
    }

    @Override
    public void sendVoice(String voice, int second) {
        if (TextUtils.isEmpty(voice)) {
            return;
        }
        if (!this.canSend()) {
            return;
        }
        File file = new File(voice);
        // The recorded file's size is read from disk and narrowed to int; voice files are far
        // smaller than the int range.
        long fileSize = file.length();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(3);
        chatMessage.setHasUploaded(false);
        chatMessage.setContent("");
        chatMessage.setFilePath(voice);
        chatMessage.setFileSize((int) fileSize);
        chatMessage.setTimeLen(second);
        chatMessage.setIsReadDel(readDeleteMode);
        // The voice language is taken from the stored area code (default "86") when no translation
        // source language is set, otherwise from translateFromLang.
        chatMessage.setClang(TextUtils.isEmpty(translateFromLang) ?
                InternationalizationHelper.quHaoZhuan(
                        LoginPrefs.getInstance(MyApplication.getAppContext()).getAreacode("86"))
                : InternationalizationHelper.yuZhong(translateFromLang));


        this.sendMessage(chatMessage);
    }

    private void sendImage(String path, boolean isGif) {
        ChatMessage chatMessage = new ChatMessage();
        // This path sets the recipient and packet id itself and calls presenter.sendMessage rather
        // than resendMessage. It skips canSend; isGif picks type 5, otherwise type 2.
        chatMessage.setToUserId(this.friendUserId);
        chatMessage.setIsReadDel(readDeleteMode);
        chatMessage.setFilePath(path);
        chatMessage.setPacketId(UuidHelper.randomHexId());
        if (isGif) {
            chatMessage.setType(5);
        } else {
            chatMessage.setType(2);
        }

        this.chatPresenter.sendMessage(this.coreService, chatMessage);
    }

    public void sendVideo(File file) {
        if (!file.exists()) {
            return;
        }
        // The limit is 1024 * 1024 * 25 = 26,214,400 bytes. A 30,000,000-byte file is refused with
        // a toast, while a file of exactly the limit is accepted.
        if (file.length() > 1024 * 1024 * 25) {
            //25MB
            ToastUtils.showToast(this, InternationalizationHelper.getString("File_too_large"));
            return;
        }
        if (!this.canSend()) {
            return;
        }
        long fileSize = file.length();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(6);
        chatMessage.setHasUploaded(false);
        chatMessage.setContent("");
        chatMessage.setFilePath(file.getAbsolutePath());
        // Sizes that pass the 25 MB check fit easily in an int.
        chatMessage.setFileSize((int) fileSize);
        chatMessage.setIsReadDel(readDeleteMode);

        this.sendMessage(chatMessage);
    }

    public void sendFile(File file) {
        if (!file.exists()) {
            return;
        }
        if (!this.canSend()) {
            return;
        }
        // Files have no size limit here. The cast to int wraps for sizes above 2,147,483,647
        // bytes.
        long fileSize = file.length();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(9);
        chatMessage.setContent("");
        chatMessage.setHasUploaded(false);
        chatMessage.setFilePath(file.getAbsolutePath());
        chatMessage.setFileSize((int) fileSize);

        this.sendMessage(chatMessage);
    }


    public void sendLocation(double latitude, double longitude, String address) {
        if (!this.canSend()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(4);
        chatMessage.setHasUploaded(true);
        // location_x holds latitude and location_y holds longitude.
        chatMessage.setLocation_x("" + latitude);
        chatMessage.setLocation_y("" + longitude);

        if (MyApplication.getApp().getLocationHelper().useBaiduMap()) {
            // The two static-map URLs order the center differently: with useBaiduMap() true,
            // latitude 10.0 and longitude 20.0 give "20.0,10.0"; the other URL gives "10.0,20.0".
            // Both ask for a 640x480 image at zoom 15.
            chatMessage.setContent("http://api.map.baidu.com/staticimage?width=640&height=480&center=" + longitude + "," + latitude + "&zoom=15");

        } else {

            chatMessage.setContent("http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=15&size=640x480&sensor=false");
        }
        // The human-readable address travels in objectId.
        chatMessage.setObjectId(address);
        this.sendMessage(chatMessage);

    }

    @Override
    public void clickPhotoAlbum() {

        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            // Request code 8192 returns through onTakePhotosPermissionSuccess, which opens the
            // photo picker; clickCamera's 4096 comes back to the same callback and opens the
            // camera instead.
            getPermissionManagerUtil().requestTakePhotosPermission(8192);
        } else {
            this.selectPhotos();
        }

    }

    @Override
    public void clickCamera() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestTakePhotosPermission(4096);
        } else {
            this.takePhoto();
        }
    }

    @Override
    public void clickVideo() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            // When granted, onRecordVideoPermissionSuccess opens the video picker.
            getPermissionManagerUtil().requestRecordVideoPermission(0);
        } else {
            recordVideo();
        }
    }

    @Override
    public void clickAudioCall() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            // Code 0 tells onAudioChatPermissionSuccess to start a voice call; clickAudioTranslate
            // uses 1 for translation.
            getPermissionManagerUtil().requestAudioChatPermission(0);
        } else {
            startCall(true);
        }

    }

    @Override
    public void clickAudioTranslate() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestAudioChatPermission(1);
        } else {
            startAudioTranslate();
        }
    }

    @Override
    public void clickVideoCall() {

        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestVideoChatPermission(0);
        } else {
            startCall(false);
        }
    }

    @Override
    public void clickFile() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestStoragePermission(512);
        } else {
            selectFile();
        }
    }

    @Override
    public void clickLocation() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestLocationPermission(0);
        } else {
            selectLocation();
        }
    }

    @Override
    public void clickCard() {
        // The friends picked in the share popup arrive in onShareToFriends.
        SharePopupWindow sharePopupWindow = new SharePopupWindow(this, this);
        sharePopupWindow.showAtLocation(findViewById(R.id.root_view), Gravity.CENTER, 0, 0);
    }

    @Override
    public void clickCollection() {
        //单发
        Intent intent = new Intent(this, MyCollection.class);
        // Request code 12288 is matched in onActivityResult, where the chosen favourite is sent.
        intent.putExtra("Friend_Name", friend.getNickName());
        intent.putExtra("Send_Collection", "Send_Collection");
        intent.putExtra("isGroup", false);
        startActivityForResult(intent, 12288);
    }

    /**
     * 转发给单个或者多个好友
     */
    @Override
    public void onShareToFriends(List<Friend> selectedIDList) {
        // One card message is sent per selected friend, in list order.
        for (int i = 0; i < selectedIDList.size(); i++) {
            sendCard(selectedIDList.get(i));
        }
    }

    //分享出去
    public void sendCard(Friend tofriend) {
        if (!this.canSend()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        // A card is type 8 with the shared friend's user id in objectId and that friend's nickname
        // as content.
        chatMessage.setType(8);
        chatMessage.setHasUploaded(true);
        chatMessage.setObjectId(tofriend.getUserId());
        chatMessage.setContent(tofriend.getNickName());
        this.sendMessage(chatMessage);
    }

    public void sendXmlMessage(String xmlString) {
        // Empty XML is ignored. This path does not check canSend.
        if (!TextUtils.isEmpty(xmlString)) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(50);
            chatMessage.setHasUploaded(true);
            chatMessage.setContent(xmlString);
            this.sendMessage(chatMessage);
        }
    }

    public void sendRedPacket(String type, String money, String count, String greetings) {
        if (!this.canSend()) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("money", money);
        params.put("count", count);
        params.put("greetings", greetings);
        // The extra array carries the greetings and type back to showRedPacket as extraInfo[0] and
        // extraInfo[1].
        this.chatPresenter.loadRedPacket(params, new String[]{greetings, type});
    }

    @Override
    public void showRedPacket(Object result, String[] extraInfo) {
        DataResponse response = (DataResponse) result;
        RedPacket redPacket = (RedPacket) response.getInstance();
        // A missing red packet in the response is reported with the JX_NotEnough toast and nothing
        // is sent.
        if (redPacket == null) {
            ToastUtils.showToast(mContext, InternationalizationHelper.getString("JX_NotEnough"));
        } else {
            String id = redPacket.getId();

            ChatMessage chatMessage = new ChatMessage();
            // A red-packet message is type 28 with greetings as content, the packet id in
            // objectId, the type in filePath and the status in fileSize; sendText matches on these
            // fields.
            chatMessage.setType(28);
            chatMessage.setContent(extraInfo[0]);
            chatMessage.setObjectId(id);
            chatMessage.setFilePath(extraInfo[1]);
            chatMessage.setFileSize(redPacket.getStatus());
            this.sendMessage(chatMessage);
            // The presenter is initialized again after the red-packet message is sent.
            this.chatPresenter.init();
        }
    }

    @Override
    public void onUserNameClick(String username) {

    }


    @Override
    public void showRecalledMessage(ChatMessage chatMessage) {
        // A type 202 receipt with the recalled packet id as its content goes to the peer through
        // coreService, which must be bound at this point.
        ChatMessage receiptMessage = new ChatMessage();
        receiptMessage.setType(202);
        receiptMessage.setContent(chatMessage.getPacketId());
        receiptMessage.setFromUserId(this.getCurrentUserId());
        receiptMessage.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
        receiptMessage.setTimeSend(TimeUtil.currentTimeSeconds());
        coreService.sendChatMessage(this.friendUserId, receiptMessage);
        // Closes the progress dialog that onMenuAction opened.
        DialogUtils.dismissProgress();
        ChatMessageDao.getInstance().updateMessageBack(this.getCurrentUserId(), this.friendUserId, chatMessage.getPacketId(), "你");
        // The in-memory message becomes type 10 with the localized "withdrawn" text. Playback is
        // stopped in case the recalled item was playing.
        chatMessage.setContent(InternationalizationHelper.getString("JX_AlreadyWithdraw"));
        chatMessage.setType(10);
        fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().releaseMediaPlayer();
        AudioPlayerManager.getInstance().stop();
        chatContentView.refresh(true);
    }

    @Override
    public void showFetchedText(Object result) {
        DataResponse response = (DataResponse) result;
        // The success code is read by parsing response.toString() as JSON. The data is a separate
        // JSON string with messageId, audioData, destText and dest.
        JSONObject json = JSON.parseObject(response.toString());
        if ("1".equals(json.getString("code"))) {
            String data = (String) response.getInstance();
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = JSON.parseObject(data);
                String messId = jsonObject.getString("messageId");
                String audioUrl = AudioFileNamer.createFilePath();
                // audioData is decoded and written to a new audio file path from AudioFileNamer.
                FileUtil.writeBytesToFile(DataDecoder.decode("" + jsonObject.getString("audioData")), audioUrl);
                messId = messId + "";
                if (!TextUtils.isEmpty(messId)) {
                    // The message cached by translateTextAt gets the audio file path, the
                    // translated text and dest as clang; the database row is updated before the
                    // refresh.
                    ChatMessage message = messageCache.get(messId);
                    message.setFilePath(audioUrl);
                    message.setTargetText(jsonObject.getString("destText"));
                    message.setClang(jsonObject.getString("dest"));
                    ChatMessageDao.getInstance().updateMessageTextLang(this.getCurrentUserId(), this.friendUserId, message);
                    chatContentView.refresh(true);
                }
            }
        }

    }

    @Override
    public void notifyMessageSaved() {
        this.chatContentView.clearSelection();
    }

    @Override
    public void showHistoryRecords(List<ChatRecord> chatList) {
        // More history is assumed only when a full page arrived: 20 records give true, 12 give
        // false.
        this.hasMoreHistory = chatList.size() == this.pageSize ? true : false;
        // After the records are saved, the page is read again from the local table and shown with
        // position kept.
        List<ChatMessage> tempMessageList = this.queryHistoryMessages();
        this.showHistoryMessages(tempMessageList, 1);
    }

    @Override
    public void showText(String message) {
        // The result and the target language code are joined with the separator that
        // handleVoiceTranslateResult splits on.
        handleVoiceTranslateResult(message + "!#$@!" + InternationalizationHelper.yuZhong(targetLanguage));
    }

    @Override
    public void showUrlData(Map<String, Object> params) {
        String requestType = (String) params.get("requestType");
        String state = (String) params.get("resultState");
        String tag = (String) params.get("tag");
        ChatMessage chatMessage = (ChatMessage) params.get("chatMessage");
        // Only download_complete is handled; any other state is just logged.
        if (state.equals("download_complete")) {
            if (requestType.equals(DOWNLOAD_TAG)) {
                //txt file have download  completed

                String path = (String) params.get("filePath");
                // The tag must equal the message's packet id, so a finished download starts
                // translation only for the message it was requested for.
                if (chatMessage.getPacketId().equals(tag)) {
                    translateDownloadedVoice(path, chatMessage);
                }
            } else if (requestType.equals(UPLOAD_TAG)) {
                //audio file have upload completed
                String urlString = (String) params.get("filePath");
                // An empty upload URL leaves the message unchanged.
                if (!TextUtils.isEmpty(urlString)) {
                    chatMessage.setFilePath(urlString);
                    ChatMessageDao.getInstance().updateMessageVoiceLang(getCurrentUserId(), friendUserId, chatMessage);
                    chatContentView.refresh(true);
                }
            }
        } else {
            Log.e(LOG_TAG, "下载失败");
        }
    }

    @Override
    public void updateMessageStatus(String message, ChatMessage chatMessage) {
        // "sending" appends the new outgoing message to the shared list; other states only
        // refresh.
        if ("sending".equals(message)) {
            messageList.add(chatMessage);
        }
        chatContentView.refresh(true);
    }

    // 发送正在输入的状态
    @Override
    public void sendInputState() {
        // The typing notice is sent only when the per-user INPUT_STATE preference is on and the
        // service is bound. It is type 201, the type the Refresh receiver branch turns into the
        // "entering" title.
        if (SharedPrefsUtils.getBoolean(getApplicationContext(), "INPUT_STATE" + this.getCurrentUserId(), false)) {
            if (this.coreService != null) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(201);
                chatMessage.setFromUserName(this.getCurrentLoginNickName());
                chatMessage.setFromUserId(this.getCurrentUserId());
                chatMessage.setTimeSend(TimeUtil.currentTimeSeconds());
                this.coreService.sendChatMessage(this.friendUserId, chatMessage);
            }
        }

    }

    @Override
    public boolean onNewMessage(String sendFriendUserId, ChatMessage chatMessage, boolean needRead) {
        if (this.friendUserId.equals(sendFriendUserId)) {
            // The current-chat alert runs for every message from this peer, whether or not it is
            // later added.
            MessageAlert.getInstance().handleCurrentChatMessage();
        }
        // Messages flagged needRead and type 30 messages are not added, and the method returns
        // false.
        if (!needRead) {
            if (this.friendUserId.equals(sendFriendUserId)) {
                if (chatMessage.getType() == 30) {
                    return false;
                }
                if (this.translateMode == 1) {
                    Intent intent = new Intent("chat_message_lang_translate");
                    if (messageList.size() > 0) {
                        // The position is messageList.size() taken before the add below, which is
                        // the index the new message will have. The request is sent only when the
                        // list already has messages.
                        intent.putExtra(IntentKeys.removeMessagePositionKey, messageList.size());
                        intent.putExtra("translatetype", chatMessage.getType());
                        intent.putExtra("value", targetLanguage);
                        sendBroadcast(intent);
                    }
                }


                // Own messages relayed from "computer" are shown on the peer side when sent to
                // oneself and on one's own side otherwise.
                if (chatMessage.getFromUserId().equals(getCurrentUserId()) && "computer".equals(chatMessage.getFrom())) {
                    if (chatMessage.getFromUserId().equals(chatMessage.getToUserId())) {
                        chatMessage.setMySend(false);
                    } else {
                        chatMessage.setMySend(true);

                    }


                }
                // The message is appended at the newest end, and true reports that this screen
                // took it.
                this.messageList.add(chatMessage);
                this.chatContentView.refresh(true);
                return true;
            }
        }
        return false;
    }

    /**
     * 消息状态改变
     * @param messageState            state
     * @param chatMessage
     */
    @Override
    public void onMessageStateChanged(int messageState, ChatMessage chatMessage) {
        // A successful state removes the message from the resend queue; the state is then set and
        // only that row is redrawn.
        if (messageState == ChatMessage.STATE_SUCCESS){
            removeUnsentMessage(chatMessage);
        }
        chatMessage.setMessageState(messageState);
        chatContentView.getChatContentAdapter().updateMessage(chatMessage, chatContentView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(NameHolder message) {
        // The holder's name field is used as a URL for a GET request. The response is only logged,
        // and an error is shown as a toast.
        String url = message.name;
        requestUrl(url);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(VisibilityEvent message) {
        // Only the "visible" state causes a refresh.
        if ("visible".equals(message.state)) {
            chatContentView.refresh(true);
        }
    }

    private void requestUrl(String url) {
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                ToastUtils.showToast(mContext, error.getMessage());
            }
        });
        // The Volley request is handed to the base class's default request queue.
        addDefaultRequest(request);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ImagePathEvent message) {
        String path = message.imagePath;
        // Image paths posted on EventBus are sent as still images to this peer.
        sendImage(path, false);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ChatMessageEvent message) {
        // Needs a message with a sender id. Type 101 becomes a FriendCallEvent with code 200 and
        // audio true, type 111 one with code 201 and audio false; the friend may be null when the
        // sender is not in the table.
        if (message != null && message.message != null && !TextUtils.isEmpty(message.message.getFromUserId())) {
            Friend friend = FriendDao.getInstance().getFriend(getCurrentUserId(), message.message.getFromUserId());
            if (message.type == 101) {
                EventBus.getDefault().post(new FriendCallEvent(200, message.message.getFromUserId(), true, friend));
            } else if (message.type == 111) {
                EventBus.getDefault().post(new FriendCallEvent(201, message.message.getFromUserId(), false, friend));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(MessageWithIndex message) {
        int index = message.index;
        // Index 0 opens the audio conference screen and index 1 the video one, with filePath as
        // the number and a room id found through objectId. Both need an authenticated service;
        // otherwise nothing happens.
        if (index == 0) {
            //接收方 语音
            if (message.message.getFilePath() != null) {
                if (coreService != null && coreService.isAuthenticated()) {
                    Intent intent = new Intent(mContext, VoicemeetingActivity.class);
                    intent.putExtra("is_audio_conference", true);
                    intent.putExtra(IntentKeys.audioPhoneNumberKey, message.message.getFilePath());
                    intent.putExtra("voicejid", message.message.getObjectId());
                    intent.putExtra("roomid", FriendDao.getInstance().getMucFriendByUserId(message.message.getObjectId(), getCurrentUserId()).getRoomId());
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this, InternationalizationHelper.getString("JX_get_chat_no_failed"), Toast.LENGTH_SHORT).show();
            }
        } else if (index == 1) {
            //视频
            if (message.message.getFilePath() != null) {
                if (coreService != null && coreService.isAuthenticated()) {
                    Intent intent = new Intent(mContext, Main.class);
                    intent.putExtra("is_audio_conference", false);
                    intent.putExtra(IntentKeys.audioPhoneNumberKey, message.message.getFilePath());
                    intent.putExtra("sivideomeet", true);
                    intent.putExtra("Roomid", FriendDao.getInstance().getMucFriendByUserId(message.message.getObjectId(), getCurrentUserId()).getRoomId());
                    Log.e("objid11", message.message.getObjectId());
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this, "获取视频会议号码失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(MessageIdsHolder message) {
        // Asks for a course name and then passes the holder's messageIds string and that name to
        // addCourse.
        CourseNameDialog bottomSheetDialog = new CourseNameDialog(this, new CourseNameDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String courseName) {
                addCourse(message.messageIds, courseName);
            }
        });
        bottomSheetDialog.showDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(TextHolder message) {
        ToastUtils.showToast(this, message.getText());
    }

    private void addCourse(String messageIds, String courseName) {

        Map<String, String> params = new HashMap<>();
        params.put("messageIds", messageIds);
        params.put("userId", getCurrentUserId());
        params.put("courseName", courseName);
        // The creation time is sent in seconds as text.
        params.put("createTime", "" + TimeUtil.currentTimeSeconds());
        this.chatPresenter.createCourse(params);
    }

    /*************************************权限申请******************************************/

    /**
     * 获取到所需要的权限。
     *
     * @param requestCode
     */
    @Override
    public void onAudioPermissionSuccess(int requestCode) {
        if (this.voicePopup != null && !this.voicePopup.isShowing()) {
            int[] location = new int[2];
            chatBottomView.getLocationOnScreen(location);
            // The popup's bottom offset is screen height minus the bar's top plus status-bar
            // height plus bar height. For 1920, 1700, 60 and 120 this gives 1920 - 1700 + 60 + 120
            // = 400 pixels.
            int height = ScreenUtils.getScreenHeight(this) - location[1] + ScreenUtils.getStatusBarHeight(this) + chatBottomView.getHeight();

            voicePopup.showAtLocation(chatBottomView, Gravity.BOTTOM, 0, height);
        }
        // Recognition starts only when useBaiduMap() is true; otherwise the popup shows but is
        // never filled.
        if (MyApplication.getApp().getLocationHelper().useBaiduMap()) {
            startSpeechRecognition();
        }
    }

    @Override
    public void onLocationPermissionSuccess(int requestCode) {
        selectLocation();
    }

    @Override
    public void onTakePhotosPermissionSuccess(int requestCode) {
        // Chooses camera or album from the request code given by clickCamera (4096) or
        // clickPhotoAlbum (8192).
        if (requestCode == 4096) {
            takePhoto();
        } else if (requestCode == 8192) {
            selectPhotos();
        }
    }

    @Override
    public void onRecordVideoPermissionSuccess(int requestCode) {
        recordVideo();
    }

    @Override
    public void onWriteExternalPermissionSuccess(int requestCode) {
        selectFile();
    }

    @Override      //0:语音聊天  1：翻译语音
    public void onAudioChatPermissionSuccess(int requestCode) {
        // Code 0 comes from clickAudioCall; any other code, as sent by clickAudioTranslate, starts
        // translation.
        if (requestCode == 0) {
            startCall(true);
        } else {
            startAudioTranslate();
        }
    }

    @Override
    public void onVideoChatPermissionSuccess(int requestCode) {
        startCall(false);
    }


    private void selectPhotos() {
        ArrayList<String> selectPaths = new ArrayList<>();
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setSelectMode(PhotoSelectMode.MULTI); // 设置选图片数量多还是单张 ，MULTI表示多张图片
        intent.setShowCamera(true); // 是否需要拍照功能
        // Up to 9 photos with a camera entry and no preselection; request code 2 is read in
        // onActivityResult.
        intent.setMaxTotal(9); // 最大选取图片数量
        intent.setSelectedPaths(selectPaths); // 已选中的照片地址
        startActivityForResult(intent, 2);
        this.chatBottomView.reset();
    }

    /**
     * 调用系统相机拍照
     */
    private void takePhoto() {
        try {
            // The helper is kept in a field because onActivityResult (request 256) reads the photo
            // path from it. A failure to create the capture intent shows a toast, and the input
            // bar is reset in either case.
            photoPicker = new CameraCaptureHelper(this);
            startActivityForResult(photoPicker.createCaptureIntent(), 256);
        } catch (IOException e) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("Unable_to_enable_system_camera"));
            e.printStackTrace();
        }
        this.chatBottomView.reset();
    }

    private void recordVideo() {
        // A single-video picker; its result returns with request code 3.
        MediaOptions options = new MediaOptions.Builder()
                .selectVideo()
                .setMultipleSelect(false)
                .build();

        if (options != null) {
            // 请求码 3，结果在 onActivityResult 中处理
            MediaPickerActivity.open(ChatActivity.this, 3, options);

        }

    }

    private void selectFile() {
        FileSelectDialog dialog = new FileSelectDialog(this, new FileSelectDialog.OnFilesSelectedListener() {
            @Override
            public void onFilesSelected(List<File> fileList) {
                // Only the first selected file is sent; a null list or a null first entry sends
                // nothing.
                if (fileList != null && fileList.get(0) != null) {
                    sendFile(fileList.get(0));
                }
            }
        });
        dialog.selectMode = 1;
        dialog.show();

    }

    private void selectLocation() {
        // Location updates are started before the picker opens. The picker class follows
        // useBaiduMap(), and its result returns with request code 5.
        MyApplication.getApp().getLocationHelper().startLocation();
        Intent intent = new Intent();
        if (MyApplication.getApp().getLocationHelper().useBaiduMap()) {
            intent.setClass(this.mContext, MapPickerActivity.class);
        } else {
            intent.setClass(this.mContext, GoogleMapPickerActivity.class);

        }
        this.startActivityForResult(intent, 5);
    }

    private void startAudioTranslate() {
        // The translation screen opens only with an authenticated service; otherwise the offline
        // dialog lets the user reconnect.
        if (this.coreService != null && this.coreService.isAuthenticated()) {
            Intent intent = new Intent(this, AudioTranslateActivity.class);
            intent.putExtra("touserid", friendUserId);
            intent.putExtra("isvoice", true);
            intent.putExtra("username", friend.getNickName());

            Bundle bundle = new Bundle();
            bundle.putSerializable("dial_friend", friend);  //需要序列化
            intent.putExtras(bundle);

            startActivity(intent);
        } else {
            Log.e("*********", "断网重连了");
            this.showOfflineDialog();
        }

    }


    /**
     * 发起语音或视频通话
     */
    private void startCall(boolean isAudio) {
        // Rapid repeated taps are ignored.
        if (TimeUtil.isFastClick()) {
            return;
        }
        String fromUserId = MyApplication.getApp().getUserId();
        String mLoginNickName = MyApplication.getApp().getLoginUser().getNickName();
        ChatMessage chatMessage = new ChatMessage();
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replaceAll("-", "");
        // A UUID without dashes has 32 hex characters, and the room name is its last 10; for one
        // ending "…a1b2c3d4e5" that is "a1b2c3d4e5". A second UUID gives the 32-character packet
        // id.
        chatMessage.setRoomName(uuid.substring(uuid.length() - 10, uuid.length()));
        uuid = UUID.randomUUID().toString();
        uuid = uuid.replaceAll("-", "");
        chatMessage.setPacketId(uuid);
        Intent intent = new Intent(this, BaseWebRtcActivity.class);
        intent.putExtra("friend_user_id", friendUserId);
        intent.putExtra("is_send", true);
        intent.putExtra("is_only_audio", isAudio);
        intent.putExtra("chat_friend", this.friend);
        intent.putExtra("chat_message", chatMessage.getRoomName());
        // The logout flag is set before the connection check, so it is set even when the call does
        // not start.
        MyApplication.getApp().setLogoutFlag(true);
        if (this.coreService != null && this.coreService.isAuthenticated()) {
            // The call screen starts first, then an invite of type 100 (audio) or 110 (video) with
            // the room name goes to the peer through coreService.
            startActivity(intent);
            if (isAudio) {
                chatMessage.setType(100);
                chatMessage.setContent(InternationalizationHelper.getString("JX_invite_audio_chat"));

            } else {
                chatMessage.setType(110);
                chatMessage.setContent(InternationalizationHelper.getString("JX_invite_video_chat"));
            }
            chatMessage.setReSendCount(1);
            chatMessage.setFromUserName(mLoginNickName);
            chatMessage.setFromUserId(fromUserId);
            chatMessage.setTimeSend(TimeUtil.currentTimeSeconds());
            coreService.sendChatMessage(friendUserId, chatMessage);
        } else {
            Log.e("*********", "断网重连了");
            this.showOfflineDialog();
        }
    }


    // 根据 位置的下标取得 ，转换成文字。
    public void translateVoiceAt(int position) {
        // Positions outside 0 to size - 1 are ignored.
        if (position < 0 || position > this.messageList.size() - 1) {
            return;
        }
        ChatMessage chatMessage = this.messageList.get(position);
        if (chatMessage == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // The voice file at the message's content URL is downloaded with DOWNLOAD_TAG and tagged
        // with the packet id; showUrlData then passes the local path to translateDownloadedVoice.
        params.put("requestType", DOWNLOAD_TAG);
        params.put("tag", chatMessage.getPacketId());
        params.put("url", chatMessage.getContent());
        params.put("chatMessage", chatMessage);
        chatPresenter.loadUrlData(params);

    }

    // 根据 下载的地址转换成文字。
    public void translateDownloadedVoice(String downloadurl, ChatMessage chatMessage) {
        // The message is cached by packet id before the request, so handleVoiceTranslateResult can
        // find it from the returned messageId.
        messageCache.put(chatMessage.getPacketId(), chatMessage);
        Map<String, String> params = new HashMap<String, String>();
        String userId = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
        params.put("access_token", userId);
        params.put("origLanguageCode", chatMessage.getClang());
        params.put("destLanguageCode", InternationalizationHelper.yuZhong(targetLanguage));
        params.put("messageId", chatMessage.getPacketId());
        chatPresenter.fetchData(params, downloadurl);
    }

    // 参数为 返回的 json 与 目标语言，以 !#$@! 分隔
    public void handleVoiceTranslateResult(String s) {
        String qianzhui = "";
        String languages = "";
        if (!TextUtils.isEmpty(s)) {

            try {
                // For "X!#$@!Y" the prefix is "X" and the language is "Y", five characters after
                // the separator starts. Without the separator, the second substring throws and the
                // exception is caught, so the prefix stays empty and nothing is processed.
                languages = s.substring(s.indexOf("!#$@!") + 5, s.length());
                qianzhui = s.substring(0, s.indexOf("!#$@!"));
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
            if (!TextUtils.isEmpty(qianzhui)) {
                JSONObject jsOb = JSON.parseObject(qianzhui);
                // resultCode "1" is success; any other code shows resultMsg as a toast.
                String code = jsOb.get("resultCode") + "";
                if ("1".equals(code)) {
                    String data = jsOb.get("data") + "";
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject dataJ = JSON.parseObject(data);
                        String audioUrl = dataJ.get("audioUrl") + "";
                        String messageId = dataJ.get("messageId") + "";
                        if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(messageId)) {
                            // The cached message receives the translated and original text, and
                            // clang is overwritten with the target language.
                            ChatMessage chatMessage = messageCache.get(messageId);
                            chatMessage.setTargetText(dataJ.getString("destText"));
                            chatMessage.setClang(languages);//用来标记 翻译后的语言
                            chatMessage.setOriginalText(dataJ.getString("origText"));
                            // The translated audio URL is then loaded with UPLOAD_TAG; showUrlData
                            // stores the result as the message's file path and saves it.
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("requestType", UPLOAD_TAG);
                            params.put("tag", messageId);
                            params.put("url", audioUrl);
                            params.put("chatMessage", chatMessage);
                            chatPresenter.loadUrlData(params);

                        }

                    }

                } else {
                    ToastUtils.showToast(this, "" + jsOb.get("resultMsg"));
                }

            }
        }
    }

    public void translateTextAt(int position, String language) {
        // Positions outside the list are ignored. The source language is "auto" and the voice
        // parameter is "female".
        if (position < 0 || position > this.messageList.size() - 1) {
            return;
        }
        ChatMessage chatMessage = this.messageList.get(position);
        if (chatMessage == null) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("origLanguageCode", "auto");
        params.put("destLanguageCode", InternationalizationHelper.yuZhong(language));

        params.put("text", chatMessage.getContent());
        params.put("gender", "female");
        params.put("messageId", chatMessage.getPacketId());
        // Cached before the request, so showFetchedText can find the message by its messageId.
        messageCache.put(chatMessage.getPacketId(), chatMessage);
        chatPresenter.fetchText(params);
    }


    private void registerChatReceiver() {
        // These actions must match the branches in onReceive. The receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("IsRead");
        filter.addAction("Refresh");
        filter.addAction("MSG_BACK");
        filter.addAction(IntentKeys.messageDeleteAction);
        filter.addAction("com.britevio.eccalc.ichat.action.msg_chat_update");
        filter.addAction("chat_message_lang_translate");//message翻译的更改监听
        filter.addAction("TYPE_DELALL");
        filter.addAction("QC_FINISH");
        this.registerReceiver(refreshReceiver, filter);
    }


    RefreshBroadcastReceiver refreshReceiver = new RefreshBroadcastReceiver();


    public class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The login user and nickname are read on every broadcast, so a logged-in user must
            // exist whenever one arrives.
            String loginUserId = MyApplication.getApp().getUserId();
            String mLoginNickName = MyApplication.getApp().getLoginUser().getNickName();
            String action = intent.getAction();

            // Marks the matching message as read. With isReadChange set, its type and content are
            // reloaded from the database, for example after a read-and-delete change, and only
            // that row is redrawn.
            if (action.equals("IsRead")) {
                Bundle value = intent.getExtras();
                String packetId = value.getString("packetId");
                boolean isReadChanged = value.getBoolean("isReadChange");
                for (int i = 0; i < messageList.size(); i++) {
                    ChatMessage chatMessage = messageList.get(i);
                    if (chatMessage.getPacketId().equals(packetId)) {
                        chatMessage.setSendRead(true);
                        if (isReadChanged) {
                            ChatMessage message = ChatMessageDao.getInstance().findMsgById(loginUserId, friendUserId, packetId);
                            if (message != null) {
                                chatMessage.setType(message.getType());
                                chatMessage.setContent(message.getContent());
                            }
                        }
                        chatContentView.getChatContentAdapter().updateMessage(chatMessage, chatContentView);
                        break;
                    }
                }
            } else if (action.equals("Refresh")) {
                Bundle bundle = intent.getExtras();
                String packetId = bundle.getString("packetId");
                String fromId = bundle.getString("fromId");
                int type = bundle.getInt("type");
                // A type 201 event from this peer shows the "entering" title and restarts the
                // 10-second timer that restores the name.
                if (type == 201 && friendUserId.equals(fromId)) {
                    Log.e(LOG_TAG, "onReceive: " + type);
                    titleCenterText.setText(InternationalizationHelper.getString("JX_Entering"));
                    offlineCountDownTimer.cancel();
                    offlineCountDownTimer.start();
                }
                // The first message still without a packet id gets the broadcast id, this peer as
                // sender and sendRead false; only one message is changed.
                for (int i = 0; i < messageList.size(); i++) {
                    ChatMessage chatMessage = messageList.get(i);
                    if (chatMessage.getPacketId() == null) {
                        chatMessage.setSendRead(false);
                        chatMessage.setFromUserId(friendUserId);
                        chatMessage.setPacketId(packetId);
                        break;
                    }
                }
                chatContentView.refresh(false);

            } else if (action.equals("MSG_BACK")) {//聊天消息撤回

                // Recalls reload the message's type and content from the database by packet id and
                // stop any playback before the refresh.
                String packetId = intent.getStringExtra("packetId");
                if (TextUtils.isEmpty(packetId)) return;
                for (ChatMessage message : messageList) {
                    if (packetId.equals(message.getPacketId())) {
                        ChatMessage searchMessage = ChatMessageDao.getInstance().findMsgById(
                                loginUserId, friendUserId, packetId);
                        message.setContent(searchMessage.getContent());
                        message.setType(searchMessage.getType());
                        break;
                    }
                }
                fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().releaseMediaPlayer();
                AudioPlayerManager.getInstance().stop();
                chatContentView.refresh(true);
            } else if (action.equals(IntentKeys.messageDeleteAction)) {
                //阅后销毁
                if (chatContentView != null) {
                    // 10000 is the default for a missing position; that value, or a position
                    // outside the list, changes nothing.
                    int positon = intent.getIntExtra(IntentKeys.removeMessagePositionKey, 10000);
                    if (positon == 10000) return;
                    if (positon < 0 || positon >= messageList.size()) return;
                    ChatMessage message = messageList.get(positon);
                    // Only incoming read-and-delete messages are removed, and from the list only
                    // after the database delete succeeds.
                    if (message.getIsReadDel() == 1 && !message.isMySend()) {
                        if (ChatMessageDao.getInstance().deleteSingleChatMessage(
                                loginUserId, friendUserId, message)) {
                            messageList.remove(positon);
                            chatContentView.refresh(true);
                        } else {
                            Toast.makeText(mContext, InternationalizationHelper.getString("JX_delete_failed"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (action.equals("com.britevio.eccalc.ichat.action.msg_chat_update")) {

                //处理会话的更新显示。
                ChatMessage msg = ChatMessageDao.getInstance().getLastChatMessage(loginUserId, friendUserId);
                // The newest stored message is appended unless its packet id equals that of the
                // last shown message; for example, with last shown "p9" and stored "p10", "p10" is
                // appended.
                if (msg != null && messageList != null) {
                    String packetId = messageList.size() > 0 ? messageList.get(messageList.size() - 1).getPacketId() : null;
                    if (msg.getPacketId().equals(packetId)) {
                        chatContentView.refresh(true);
                    } else {
                        messageList.add(msg);
                        chatContentView.refresh(true);
                    }
                }
            } else if (action.equals("TYPE_DELALL")) {
                // The peer has blocked or removed the user: a toast explains which, the main
                // screen opens and this chat finishes.
                boolean isBlack = intent.getBooleanExtra("BLACK", false);
                if (isBlack) {
                    ToastUtils.showToast(mContext, InternationalizationHelper.getString("JX_is_blacklist"));
                } else {
                    ToastUtils.showToast(mContext, InternationalizationHelper.getString("JXAlert_DeleteFirend"));
                }
                Intent mainIntent = new Intent(mContext, MainActivity.class);
                startActivity(mainIntent);
                finish();
            } else if (action.equals("QC_FINISH")) {
                // QC_FINISH only closes this chat.
                finish();
            } else if (action.equals("chat_message_lang_translate")) {
                if (chatContentView != null) {
                    int positon = intent.getIntExtra(IntentKeys.removeMessagePositionKey, 10000);
                    int type = intent.getIntExtra("translatetype", 1);
                    String value = intent.getStringExtra("value");
                    // The source language takes the value even when it is empty, but the target
                    // language changes only for a non-empty value.
                    translateFromLang = value;
                    if (!TextUtils.isEmpty(value)) {
                        targetLanguage = value;
                    }
                    // Position 10000 means a mode change rather than a request: an empty value
                    // turns auto-translation off and the button unchecked, and a value such as
                    // "ja" turns it on.
                    if (positon == 10000) {
                        translateMode = TextUtils.isEmpty(value) ? 0 : 1;
                        translateButton.setTag(translateMode);
                        translateButton.setBackgroundResource(translateMode == 0 ? R.drawable.bg_chat_translate_uncheck : R.drawable.bg_chat_translate_checked);
                        return;
                    } else {

                        if (TextUtils.isEmpty(value)) {
                            return;
                        }
                        // Type 1 translates text and type 3 translates voice; other types and
                        // empty languages are ignored.
                        if (type == 1) {
                            if(!TextUtils.isEmpty(value))
                            translateTextAt(positon, value);
                        } else if (type == 3) {
                            translateVoiceAt(positon);
                        }
                    }


                }
            }
        }
    }

    public void loadRemoteHistory() {
        Map<String, String> params = new HashMap<>();
        long timeSend = 0;
        if (messageList != null && messageList.size() > 0) {
            // Send times are in seconds and are scaled to milliseconds. A result below 1,000,000,
            // for example 0 for an empty list, is replaced by the current time in milliseconds.
            timeSend = messageList.get(0).getTimeSend() * 1000L;
        }
        if (timeSend < 1000000) {
            timeSend = System.currentTimeMillis();
        }
        params.put("receiver", friendUserId);
        params.put("pageSize", "" + pageSize);
        params.put("pageIndex", "0");//分页第几页
        // The request always asks for page 0 between a fixed start time and the oldest shown
        // message, pageSize rows at most.
        params.put("startTime", 1262275200000l + "");
        params.put("endTime", timeSend + "");
        params.put("maxType", "100");
        chatPresenter.loadChatRecords(params);
    }

    private void showHistoryMessages(List<ChatMessage> dataList, int type) {

        // An empty page ends history loading but leaves the refresh indicator as it is.
        if (dataList == null || dataList.size() == 0) {
            this.hasMoreHistory = false;
            return;
        }
        Set<String> temPackIdSet = new HashSet<>();
        for (int i = 0; i < dataList.size(); i++) {
            ChatMessage chatMessage = dataList.get(i);
            DesCryptoUtils.decryptMessage(chatMessage);
            // Each message is decrypted in place. Deleted ones (deleted == 1) and packet ids
            // repeated within this batch are skipped, and each kept one is inserted at index 0:
            // [m1, m2, m3] puts m3, m2, m1 before the existing messages.
            if (chatMessage.getDeleted() != 1 && temPackIdSet.add(chatMessage.getPacketId())) {
                messageList.add(0, chatMessage);
            }
        }
        // The content view receives the whole unfiltered page, while the shared list holds only
        // the filtered messages.
        chatContentView.setChatMessageList(dataList);
        // Type 1 keeps the scroll position, offset by the page size; type 2 does a full refresh.
        if (type == 1) {
            chatContentView.refreshKeepPosition(dataList.size());
        } else if (type == 2) {
            chatContentView.refresh(true);
        }
        this.chatContentView.finishRefresh();
        if (!this.hasMoreHistory) {
            this.chatContentView.setNeedRefresh(false);
        }
    }

    private void addUnsentMessage(ChatMessage unsentMessage) {
        // contains uses ChatMessage equality, so a message already queued is not added twice.
        if (!this.unsentMessages.contains(unsentMessage)) {
            this.unsentMessages.add(unsentMessage);
        }
    }

    private void removeUnsentMessage(ChatMessage unsentMessage) {
        if (this.unsentMessages != null) {
            this.unsentMessages.remove(unsentMessage);
        }
    }

    /**
     * 弹出 必须输入网络的对话框。
     */
    private void showOfflineDialog() {
        // Confirming closes the dialog, shows a cancelable progress dialog and asks the presenter
        // to start the service connection.
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(InternationalizationHelper.getString("JX_Tip"));
        dialog.setContent(InternationalizationHelper.getString("you_are_offline"));
        dialog.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ChatActivity.this.showProgressDialogWithCancel();
                ChatActivity.this.chatPresenter.initService(coreService);
            }
        });
        dialog.show();
    }

    private void initTitleBar() {
        this.titleLeftIcon = (ImageView) this.findViewById(R.id.iv_title_left);
        // The Cancel text starts hidden and appears only in multi-select mode; tapping it undoes
        // the selection the same way as exitChat.
        this.titleLeftText = (TextView) this.findviewById(R.id.tv_title_left);
        this.titleLeftText.setVisibility(View.GONE);
        this.titleLeftText.setTextColor(this.getResources().getColor(R.color.res_title_text));
        this.titleLeftText.setText(InternationalizationHelper.getString("JX_Cancle"));
        this.titleLeftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.chatContentView.setMultiSelectMode(false);
                ChatActivity.this.chatContentView.clearSelection();
                ChatActivity.this.chatContentView.refresh(false);
                ChatActivity.this.chatBottomPopup.dismiss();
                ChatActivity.this.titleLeftText.setVisibility(View.GONE);
                ChatActivity.this.titleLeftIcon.setVisibility(View.VISIBLE);
            }
        });
        ThemeUtil.tintTitleIcon(this.titleLeftIcon);
        this.titleLeftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.exitChat();
            }
        });
        this.titleCenterText = (TextView) this.findViewById(R.id.tv_title_center);
        this.titleCenterText.setTextColor(ThemeUtil.getTitleTextColor());

        // The remark name is shown, or the nickname when the remark name is null or empty.
        String remarkName = friend.getRemarkName();
        this.titleCenterText.setText(remarkName);
        if (TextUtils.isEmpty(remarkName)) {
            this.titleCenterText.setText(friend.getNickName());
        }
        // Call, translate and more buttons are added only for a friend chat; for a chat with one's
        // own computer, translateButton and moreButton stay null.
        if (!isComputerChat)//电脑时不显示 视频音频按钮
            initTitleRightButtons();
        String loginUserId = MyApplication.getApp().getUserId();
        String loginUserName = MyApplication.getApp().getLoginUser().getNickName();
        // A per-user "ChangeChat" preference names a background image; "reset" or an empty value
        // keeps the default, and a failed load shows the chat_bg color.
        String stringOrNull = SharedPrefsUtils.getStringOrNull(this, loginUserId + "ChangeChat");
        if (!TextUtils.isEmpty(stringOrNull)) {
            if (!stringOrNull.equals("reset")) {
                ImageView imgView = (ImageView) this.findViewById(R.id.chat_bg);
                Glide.with(this)
                        .load(stringOrNull)
                        .apply(new com.bumptech.glide.request.RequestOptions().error(getResources().getDrawable(R.color.chat_bg)))
                        .into(imgView);
            }

        }
    }

    private void showMoreMenu() {
        this.showMoreWindow(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.moreWindow.dismiss();
                // Only btn_send_picture is handled: it closes the window and opens contact
                // selection to quickly create a group with this peer, named by remark name or
                // nickname.
                switch (v.getId()) {
                    case R.id.btn_send_picture:

                        Intent intent = new Intent(getApplicationContext(), SelectContactsActivity.class);
                        intent.putExtra("QuicklyCreateGroup", true);
                        intent.putExtra("ChatObjectId", friendUserId);
                        String remarkName = friend.getRemarkName();
                        intent.putExtra("ChatObjectName", TextUtils.isEmpty(remarkName) ? friend.getNickName() : remarkName);
                        intent.putExtra("chat_type", "reply_chat");//快速创建群
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 更多菜单弹窗
     *
     * @param click 监听器
     */
    private void showMoreWindow(OnClickListener click) {
        moreWindow = new ChatMorePopupWindow(this, click, readDeleteMode);
        moreWindow.getContentView().getMeasuredWidth();
        moreButton.getWidth();
        //得到手机可用的宽度
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int windowW = metrics.widthPixels;
        // The window opens below the more button with a horizontal offset of twice the screen
        // width.
        moreWindow.showAsDropDown(moreButton, windowW * 2, 0);
        moreWindow.getReadDeleteButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning read-and-delete on shows a tip dialog and sets the mode at once, without
                // waiting for confirmation; tapping again turns it off.
                if (readDeleteMode == 0) {
                    readDeleteDialog = new ConfirmTipDialog(ChatActivity.this);
                    readDeleteDialog.setContent(InternationalizationHelper.getString("JX_ReadDeleteTip"), new ConfirmTipDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                        }
                    });
                    readDeleteDialog.show();
                    readDeleteMode = 1;
                } else {
                    readDeleteMode = 0;
                }

                moreWindow.dismiss();
            }
        });
    }

    private void initTitleRightButtons() {
        LinearLayout layout = (LinearLayout) this.findviewById(R.id.layout_title_right);
        // All four buttons share one LayoutParams with a 10-pixel right margin and are added as
        // video, audio, translate, more.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = 10;
        ImageView videoButton = new ImageView(layout.getContext());
        videoButton.setLayoutParams(params);
        videoButton.setBackgroundResource(R.drawable.bg_chat_title_video);
        ImageView audioButton = new ImageView(layout.getContext());
        audioButton.setLayoutParams(params);
        audioButton.setBackgroundResource(R.drawable.bg_chat_title_audio);
        this.translateButton = new ImageView(layout.getContext());
        this.translateButton.setLayoutParams(params);
        this.translateButton.setBackgroundResource(R.drawable.bg_chat_translate_uncheck);
        this.moreButton = new ImageView(layout.getContext());
        this.moreButton.setLayoutParams(params);
        this.moreButton.setBackgroundResource(R.drawable.bg_chat_title_more);
        layout.addView(videoButton);
        layout.addView(audioButton);
        layout.addView(this.translateButton);
        layout.addView(this.moreButton);
        videoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.clickVideoCall();
            }
        });
        audioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.clickAudioCall();
            }
        });
        // Opens the language list. The button's checked state changes only in the translate branch
        // of the broadcast receiver.
        this.translateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this.mContext, LangSelectListActivity.class);
                ChatActivity.this.mContext.startActivity(intent);
            }
        });
        this.moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.showMoreMenu();
            }
        });
    }

    private void initFriendChat() {
    }

    private void initSystemChat() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) { // 返回选中的图片
            if (resultCode == RESULT_OK) {
                if (data != null && data.getStringArrayListExtra("select_result").size() > 0) {
                    for (String path : data.getStringArrayListExtra("select_result")) {
                        // The extension must be exactly "gif" for a file to be sent as type 5;
                        // "GIF" is sent as a still image.
                        if (CheckUtils.getFileExtension(path).equals("gif")) {
                            this.sendImage(path, true);
                        } else {
                            this.sendImage(path, false);
                        }
                    }
                } else {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                }
            }
        } else if (requestCode == 256) { // 拍照返回
            if (resultCode == RESULT_OK && photoPicker.getPhotoPath() != null) {
                photoPicker.notifyCaptured();
                // A media-scanner broadcast for the new photo file lets gallery apps see it before
                // it is sent.
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                File f = new File(photoPicker.getPhotoPath());
                Uri contentUri = Uri.fromFile(f);
                scanIntent.setData(contentUri);
                sendBroadcast(scanIntent);
                this.sendImage(f.getAbsolutePath(), false);
            }
        } else if (requestCode == 3) { // 录音摄像收集
            if (resultCode == RESULT_OK) {
                List<MediaItem> mSelected = MediaPickerActivity.getSelectedMedia(data);

                String path = "";
                if (mSelected != null) {
                    // Only the last selected item's path is kept, which matches the single-select
                    // picker.
                    for (MediaItem media : mSelected) {
                        path = media.getFilePath(this);
                    }
                } else {
                    Log.e("", "Error to get media, NULL");
                }
                if (TextUtils.isEmpty(path)) {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("select_failed"));
                    return;
                }


                File file = new File(path);
                if (!file.exists()) {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("select_failed"));
                    return;
                }
                this.sendVideo(file);
            }

        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                double latitude = data.getDoubleExtra("latitude", 0.0d);
                double longitude = data.getDoubleExtra("longitude", 0.0d);
                String address = data.getStringExtra("address");
                // A latitude or longitude of exactly 0, or an empty address, is treated as a
                // failed pick and shows a toast.
                if (latitude == 0 || longitude == 0 || TextUtils.isEmpty(address)) {
                    ToastUtils.showToast(mContext, InternationalizationHelper.getString("JXLoc_StartLocNotice"));
                } else {
                    // 发送位置
                    this.sendLocation(latitude, longitude, address);
                }

            }
        } else if (requestCode == 13) {
            if (data == null || data.getExtras() == null) {
                return;
            }
            Bundle bundle = data.getExtras();
            String psw = null;
            String count = null;
            String money = bundle.getString("money");
            // Result code 10 uses the greetings extra and any other code the password extra.
            // Either one becomes the red packet's greetings, which sendText matches against typed
            // text.
            if (resultCode == 10) {
                psw = bundle.getString("greetings");
            } else {
                psw = bundle.getString("password");
            }
            count = bundle.getString("count");
            String type = bundle.getString("type");
            this.sendRedPacket(type, money, count, psw);
        } else if (requestCode == 50) {
            if (data != null) {
                data.getStringExtra("value");
            }
        } else if (requestCode == 12288 && resultCode == RESULT_OK) {
            String collectionItemStr = data.getStringExtra("collection_item");
            if (TextUtils.isEmpty(collectionItemStr)) {
                ToastUtils.showToast(this, InternationalizationHelper.getString("Failed_to_get_favorite_content"));
                return;
            }

            // The favourite arrives as a serialized message, is marked as uploaded and is sent to
            // this peer with a new packet id.
            ChatMessage chatMessage = new ChatMessage(collectionItemStr);
            chatMessage.setHasUploaded(true);
            sendMessage(chatMessage);

        }
    }
}
