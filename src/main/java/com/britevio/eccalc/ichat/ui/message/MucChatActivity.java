/*
 * Runs one room's chat screen. configView resolves the room jid from saved state or the intent and
 * closes if the local Friend table lacks the room. It then wires the views, binds CoreService and
 * registers with XmppManager. Joining the room and the invitation notice wait for the service
 * connection. initData shows the newest stored page and asks the server only when nothing is
 * stored. messageList is handed to the content view and is the list this class searches and edits
 * directly. onDestroy undoes the binding and the listener only when setup got past the room check.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.audio.AudioPlayerManager;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.chat.MessageSender;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.RoomMemberDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.circle.view.GoogleMapPickerActivity;
import com.britevio.eccalc.ichat.ui.circle.view.MapPickerActivity;
import com.britevio.eccalc.ichat.ui.collection.MyCollection;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.util.MessageForwarder;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ChatBottomView;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.FileSelectDialog;
import com.britevio.eccalc.ichat.view.PullDownListView;
import com.britevio.eccalc.ichat.view.RoomMentionPopup;
import com.britevio.eccalc.ichat.view.SharePopupWindow;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.ProcessorService;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.listener.ChatMessageListener;
import com.britevio.eccalc.ichat.xmpp.util.MessageTypes;
import com.britevio.eccalc.selectphoto.CameraCaptureHelper;
import com.britevio.eccalc.selectphoto.PhotoSelectMode;
import com.britevio.eccalc.selectphoto.intent.PhotoPickerIntent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vn.soltarix.mediapicker.MediaItem;
import vn.soltarix.mediapicker.MediaOptions;
import vn.soltarix.mediapicker.activities.MediaPickerActivity;

/**
 * Group chat over XMPP multi-user chat, for the room jid in the extra "friend_user_id" (a room the
 * local Friend table lists with roomFlag 1). Like ChatActivity it shows the stored messages, loads
 * older ones on pull, and sends text, '@' mentions, images, voice, video, files, locations, cards
 * and collection items; sending goes through MessageSender, which routes group messages to
 * CoreService.sendMucMessage. Room messages arrive through XmppManager's chat listeners. When the
 * room was just created, the extra IntentKeys.groupJoinNoticeKey carries the invited user ids,
 * and a notice naming them is sent into the room.
 */
public class MucChatActivity extends BaseActivity implements ChatBottomView.AtListener,
        ChatContentView.MessageEventListener, ChatMessageListener, ProcessorService.MessageListener,
        SharePopupWindow.OnShareListener {

    private static final String TAG = "MucChatActivity";
    /**
     * Request codes matched in onActivityResult. The permission requests use their own codes (4096
     * camera, 8192 album, 512 storage).
     */
    private static final int REQUEST_PHOTOS = 2;
    private static final int REQUEST_VIDEO = 3;
    private static final int REQUEST_LOCATION = 5;
    private static final int REQUEST_CAMERA = 256;
    private static final int REQUEST_COLLECTION = 12288;
    /**
     * Number of rows read from the local message table per page.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The jid keys the room everywhere: the Friend row, the message table, XMPP sends and server
     * calls.
     */
    private String roomJid;
    /**
     * Null until configView finds the room. initData, onResume and onDestroy return early on null,
     * so a screen that closed during setup does nothing more.
     */
    private Friend roomFriend;
    /**
     * Null until the service connects, and null again after it disconnects. joinRoom and the
     * withdraw path check it; messageSender receives it as it is.
     */
    private CoreService coreService;
    private MessageSender messageSender;

    private ChatContentView chatContentView;
    private ChatBottomView chatBottomView;
    private TextView titleCenterText;
    private final List<ChatMessage> messageList = new ArrayList<>();
    /**
     * Kept between takePhoto and the camera result, because the result needs the path the helper
     * chose.
     */
    private CameraCaptureHelper photoPicker;
    /** User ids picked with '@' for the text being typed. */
    private final List<String> mentionedUserIds = new ArrayList<>();
    /**
     * Sender and ProcessorService callbacks post through this main-looper handler before touching
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Joining needs the connected service, so joining and the invitation notice both start here,
     * not in configView. A reconnect runs both again, but sendJoinNotice removes its extra the
     * first time, so the notice goes out only once.
     */
    private final ServiceConnection coreServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.LocalBinder) service).getService();
            joinRoom();
            sendJoinNotice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }
    };

    @Override
    public int getLayoutId() {
        // The shared chat layout. The message list is inflated later from its ViewStub.
        return R.layout.chat;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the intent extra, so configView reads it back the same way
        // after the activity is recreated.
        outState.putString("friend_user_id", roomJid);
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            roomJid = savedInstanceState.getString("friend_user_id");
        } else {
            roomJid = getIntent().getStringExtra("friend_user_id");
        }
        // An empty jid leaves roomFriend null, which takes the not-in-group path below.
        if (!TextUtils.isEmpty(roomJid)) {
            roomFriend = FriendDao.getInstance().getFriend(getCurrentUserId(), roomJid);
        }
        // finish() followed by return leaves the views unwired. This is why the later lifecycle
        // methods check roomFriend for null.
        if (roomFriend == null) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NotInGroup"));
            finish();
            return;
        }
        messageSender = new MessageSender(this, roomFriend);
        initTitleBar();
        ((ViewStub) findViewById(R.id.viewstub_content)).inflate();
        chatContentView = findViewById(R.id.chat_content_view);
        chatContentView.setToUserId(roomJid);
        chatContentView.setData(messageList);
        chatContentView.set_is_group(true);
        chatContentView.setMessageEventListener(this);
        // Pull-down pages back through the local table first. Pull-up asks the server with footer
        // set to true.
        chatContentView.setRefreshListener(new PullDownListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLocalMessages(false);
            }

            @Override
            public void onLoadMore() {
                loadRoomHistory(true);
            }
        });
        chatBottomView = findViewById(R.id.chat_bottom_view);
        chatBottomView.setChatBottomListener(this);
        chatBottomView.setCallsHidden(true);

        // BIND_AUTO_CREATE starts the service if needed. Joining happens in the connection
        // callback, not here.
        bindService(CoreService.getComponentIntent(), coreServiceConnection, BIND_AUTO_CREATE);
        XmppManager.getInstance().addChatMessageListener(this);
        // Registered under the simple class name, the same key onDestroy uses to remove it.
        MyApplication.getApp().putActivity(this, getClass().getSimpleName());
    }

    @Override
    public void initData() {
        if (roomFriend == null) {
            return;
        }
        // Opening the chat marks the room read and broadcasts a reset of the unread count.
        FriendDao.getInstance().markUserMessageRead(getCurrentUserId(), roomJid);
        MessageBroadcasts.sendMessageNumReset(this);
        // The first page comes from the local table. Only a room with nothing shown falls back to
        // the server history.
        loadLocalMessages(true);
        if (messageList.isEmpty()) {
            loadRoomHistory(false);
        }
    }

    private void initTitleBar() {
        ImageView back = findViewById(R.id.iv_title_left);
        ThemeUtil.tintTitleIcon(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitChat();
            }
        });
        findViewById(R.id.tv_title_left).setVisibility(View.GONE);
        titleCenterText = findViewById(R.id.tv_title_center);
        titleCenterText.setTextColor(ThemeUtil.getTitleTextColor());
        titleCenterText.setText(roomFriend.getNickName());

        LinearLayout right = findViewById(R.id.layout_title_right);
        ImageView infoButton = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 10 here is raw pixels, not dp.
        params.rightMargin = 10;
        params.gravity = Gravity.CENTER_VERTICAL;
        infoButton.setLayoutParams(params);
        infoButton.setBackgroundResource(R.drawable.bg_chat_title_more);
        right.addView(infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MucChatActivity.this, RoomInfoActivity.class);
                intent.putExtra("userId", roomJid);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pending forwards are checked each time the screen starts, one second after onStart.
        processPendingMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (roomFriend == null) {
            return;
        }
        // Leaving the room (RoomInfoActivity) removes its entry: then this chat closes too.
        Friend current = FriendDao.getInstance().getFriend(getCurrentUserId(), roomJid);
        if (current == null) {
            finish();
            return;
        }
        // The row is reread on each resume, so a rename made elsewhere shows in the title.
        roomFriend = current;
        titleCenterText.setText(roomFriend.getNickName());
    }

    @Override
    protected void onDestroy() {
        // Only a screen that passed the room check registered the listener and bound the service,
        // so only then are they undone. Unbinding a connection that was never bound throws
        // IllegalArgumentException.
        if (roomFriend != null) {
            XmppManager.getInstance().removeChatMessageListener(this);
            unbindService(coreServiceConnection);
            chatBottomView.release();
            AudioPlayerManager.getInstance().stop();
            MyApplication.getApp().finishActivity(getClass().getSimpleName());
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exitChat();
    }

    private void exitChat() {
        // The UI update broadcast is sent only when some message is shown.
        if (!messageList.isEmpty()) {
            MessageBroadcasts.sendMessageUiUpdate(this);
        }
        finish();
    }

    // ---- the room

    private void joinRoom() {
        // Joining is skipped unless the service is connected and reports MUC ready.
        if (coreService == null || !coreService.isMucReady()) {
            return;
        }
        // lastTime is the send time of the newest stored message, or 0 when none is stored. It is
        // passed to joinMucChat together with the local nickname.
        long lastTime = 0;
        ChatMessage last = ChatMessageDao.getInstance().getLastChatMessage(getCurrentUserId(), roomJid);
        if (last != null) {
            lastTime = last.getTimeSend();
        }
        coreService.joinMucChat(roomJid, getCurrentLoginNickName(), lastTime);
    }

    /** After creating or inviting, tells the room who was invited; only once per intent. */
    private void sendJoinNotice() {
        // The extra may be a String array or a List. Anything else gives no ids and therefore no
        // notice.
        Object extra = getIntent().getSerializableExtra(IntentKeys.groupJoinNoticeKey);
        if (extra == null) {
            return;
        }
        // Removing the extra makes the notice one-shot, even if the service reconnects and this
        // runs again.
        getIntent().removeExtra(IntentKeys.groupJoinNoticeKey);
        List<String> userIds = new ArrayList<>();
        if (extra instanceof String[]) {
            for (String id : (String[]) extra) {
                userIds.add(id);
            }
        } else if (extra instanceof List) {
            for (Object id : (List<?>) extra) {
                userIds.add(String.valueOf(id));
            }
        }
        StringBuilder names = new StringBuilder();
        for (String id : userIds) {
            // Empty ids and the local user are skipped, and ids missing from the Friend table are
            // shown raw. For ids A, B and the current user, with only A known as Ann, the names
            // read Ann, B.
            if (TextUtils.isEmpty(id) || id.equals(getCurrentUserId())) {
                continue;
            }
            Friend f = FriendDao.getInstance().getFriend(getCurrentUserId(), id);
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(f != null ? f.getShowName() : id);
        }
        // Nothing is announced when every id was skipped, for example when only the inviter's own
        // id was passed.
        if (names.length() == 0) {
            return;
        }
        ChatMessage notice = new ChatMessage();
        // Type 10 is the same type showWithdrawn gives its notice line.
        notice.setType(10);
        // Marked uploaded like the text messages; the file-based sends below start as not
        // uploaded.
        notice.setHasUploaded(true);
        notice.setContent(getCurrentLoginNickName() + " " + InternationalizationHelper.getString("JXMessageObject_Invite")
                + " " + names);
        sendMessage(notice);
    }

    // ---- loading messages

    private void loadLocalMessages(boolean first) {
        // markTime bounds the page. It is the oldest shown message's time when the list has
        // entries; otherwise it is derived from the newest stored message.
        long markTime;
        if (!messageList.isEmpty()) {
            markTime = messageList.get(0).getTimeSend();
        } else {
            ChatMessage last = ChatMessageDao.getInstance().getLastChatMessage(getCurrentUserId(), roomJid);
            // The +2 moves the bound past the newest stored message so that message falls in the
            // page: a newest time of 1000 gives 1002. With no stored time, the current time in
            // seconds is used.
            markTime = last != null && last.getTimeSend() != 0 ? last.getTimeSend() + 2 : TimeUtil.currentTimeSeconds();
        }
        List<ChatMessage> list = ChatMessageDao.getInstance().getSingleChatMessages(getCurrentUserId(), roomJid, markTime, PAGE_SIZE);
        // An empty page stops the spinner. On a pull it then falls through to the server history;
        // on the first load it stops here, because initData makes that request itself.
        if (list == null || list.isEmpty()) {
            chatContentView.finishRefresh();
            if (!first) {
                loadRoomHistory(false);
            }
            return;
        }
        int before = messageList.size();
        List<ChatMessage> shown = new ArrayList<>();
        for (ChatMessage message : list) {
            // Rows with deleted == 1 are skipped, so a page can show fewer than PAGE_SIZE
            // messages.
            if (message.getDeleted() == 1) {
                continue;
            }
            // Each message is decrypted and given its group flag and own-send flag before display.
            DesCryptoUtils.decryptMessage(message);
            message.setGroup(true);
            message.setMySend(getCurrentUserId().equals(message.getFromUserId()));
            shown.add(message);
        }
        chatContentView.setChatMessageList(shown);
        chatContentView.finishRefresh();
        if (first) {
            chatContentView.refresh(true);
        } else {
            // The offset is how much messageList grew during this call; growing from 35 to 55
            // keeps the position 20 rows down.
            chatContentView.refreshKeepPosition(messageList.size() - before);
        }
    }

    /** Asks ProcessorService for the room's records on the server; they arrive in onMessagesLoaded. */
    private void loadRoomHistory(boolean footer) {
        // The listener is set through a static method on ProcessorService, before the service is
        // started, so the results reach this screen.
        ProcessorService.setListener(this);
        Intent intent = new Intent(this, ProcessorService.class);
        // The action and extras form the service request: the room jid, and whether it came from a
        // pull-up.
        intent.setAction("MUC_CHAT_FILTER");
        intent.putExtra("USERID", roomJid);
        intent.putExtra("ISFOOTERLOAD", footer);
        startService(intent);
    }

    @Override
    public void onMessagesLoaded(boolean allCached, final List<ChatMessage> chatMessages) {
        // Results are applied on the main thread, and are dropped if the screen is finishing or
        // the list is null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || chatMessages == null) {
                    return;
                }
                for (ChatMessage message : chatMessages) {
                    message.setGroup(true);
                    // Only the own-send flag is turned on here; messages from others keep the
                    // value they arrived with.
                    if (getCurrentUserId().equals(message.getFromUserId())) {
                        message.setMySend(true);
                    }
                }
                chatContentView.setChatMessageList(chatMessages);
                // Both indicators are stopped because this may answer either a pull-down or a
                // pull-up.
                chatContentView.finishLoadMore();
                chatContentView.finishRefresh();
                chatContentView.refresh(true);
            }
        });
    }

    @Override
    public void onHint(final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                chatContentView.finishLoadMore();
                chatContentView.finishRefresh();
                // An empty error only stops the spinners, with no toast.
                if (!TextUtils.isEmpty(error)) {
                    ToastUtils.showToast(MucChatActivity.this, error);
                }
            }
        });
    }

    // ---- incoming messages

    @Override
    public boolean onNewMessage(String fromUserId, ChatMessage message, boolean isGroupMsg) {
        // Returns false for anything not from this room or not a group message, and true once the
        // message is handled here.
        if (!isGroupMsg || !roomJid.equals(fromUserId) || isFinishing()) {
            return false;
        }
        message.setGroup(true);
        // A withdrawal's content is the packet id of the withdrawn message, the same form
        // onMenuAction sends.
        if (message.getType() == MessageTypes.WITHDRAW) {
            showWithdrawn(message.getContent(), message.getFromUserName());
            return true;
        }
        if (message.getType() == MessageTypes.READ) {
            // A member read a message: the read counts are redrawn.
            chatContentView.refresh(false);
            return true;
        }
        // A packet id already in the list is not added a second time.
        if (findShown(message.getPacketId()) != null) {
            return true;
        }
        DesCryptoUtils.decryptMessage(message);
        messageList.add(message);
        chatContentView.refresh(true);
        // The room is kept marked read while the chat is open.
        FriendDao.getInstance().markUserMessageRead(getCurrentUserId(), roomJid);
        return true;
    }

    @Override
    public void onMessageSendStateChange(int messageState, ChatMessage message) {
        // A message no longer in messageList is ignored.
        ChatMessage shown = findShown(message.getPacketId());
        if (shown != null) {
            shown.setMessageState(messageState);
            chatContentView.getChatContentAdapter().updateMessage(shown, chatContentView);
        }
    }

    /** A withdrawn message stays as a notice naming who withdrew it. */
    private void showWithdrawn(String packetId, String name) {
        // The stored row is updated even when the message is not on screen, so the notice also
        // appears after a reload.
        ChatMessageDao.getInstance().updateMessageBack(getCurrentUserId(), roomJid, packetId, name);
        ChatMessage shown = findShown(packetId);
        if (shown != null) {
            shown.setType(10);
            // The content is the name followed directly by the translated text, with no space
            // added between them.
            shown.setContent(name + InternationalizationHelper.getString("JX_AlreadyWithdraw"));
            chatContentView.refresh(false);
        }
    }

    /** The shown message with this packet id, or null. */
    private ChatMessage findShown(String packetId) {
        // Linear scan by packet id; a null id never matches.
        if (packetId == null) {
            return null;
        }
        for (ChatMessage shown : messageList) {
            if (packetId.equals(shown.getPacketId())) {
                return shown;
            }
        }
        return null;
    }

    // ---- sending

    private boolean canSend() {
        // The toast only warns; the method returns true in every case.
        if (coreService == null || !coreService.isAuthenticated()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
        }
        // An offline message is still stored, marked failed, and can be resent.
        return true;
    }

    private void sendMessage(final ChatMessage message) {
        // Every outgoing message is addressed to the room and flagged as a group message here, so
        // callers need not set either.
        message.setToUserId(roomJid);
        message.setGroup(true);
        messageSender.sendMessage(coreService, message, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Added only if onNewMessage or an earlier call has not already shown the
                        // same packet id.
                        if (findShown(message.getPacketId()) == null) {
                            messageList.add(message);
                        }
                        chatContentView.refresh(true);
                        // The room's last message and the UI update broadcast change only on
                        // success.
                        FriendDao.getInstance().updateLastChatMessage(getCurrentUserId(), roomJid, message);
                        MessageBroadcasts.sendMessageUiUpdate(MucChatActivity.this);
                    }
                });
            }

            @Override
            public void onFailure(Object error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the list is only redrawn, showing each message's state as it
                        // now stands.
                        chatContentView.refresh(false);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // onError only logs; the list is not redrawn.
                Log.e(TAG, "send failed: " + error);
            }
        });
    }

    @Override
    public void sendText(String content) {
        if (TextUtils.isEmpty(content) || !canSend()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(1);
        message.setHasUploaded(true);
        message.setContent(content);
        // The language tag is the language and country joined by a dash, for example en-US.
        message.setLanguageType(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        sendMessage(message);
        // Mentions picked before a plain text send are discarded along with it.
        mentionedUserIds.clear();
    }

    /** A text with '@' mentions: the mentioned user ids go in objectId, space separated. */
    @Override
    public void sendAtText(String content) {
        if (TextUtils.isEmpty(content) || !canSend()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(1);
        message.setHasUploaded(true);
        message.setContent(content);
        if (!mentionedUserIds.isEmpty()) {
            // Ids are joined with single spaces: picking u1 then u2 gives u1 u2. With no mentions,
            // objectId stays unset.
            message.setObjectId(TextUtils.join(" ", mentionedUserIds));
        }
        sendMessage(message);
        mentionedUserIds.clear();
    }

    @Override
    public void sendGif(String content) {
        if (TextUtils.isEmpty(content) || !canSend()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(5);
        message.setHasUploaded(false);
        message.setContent(content);
        sendMessage(message);
    }

    @Override
    public void sendImageUrl(String content) {
        // A URL needs no upload, so it is sent as an already uploaded image.
        if (!canSend()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(2);
        message.setContent(content);
        message.setHasUploaded(true);
        sendMessage(message);
    }

    @Override
    public void sendVoice(String voice, int second) {
        if (TextUtils.isEmpty(voice) || !canSend()) {
            return;
        }
        File file = new File(voice);
        ChatMessage message = new ChatMessage();
        message.setType(3);
        message.setHasUploaded(false);
        message.setContent("");
        message.setFilePath(voice);
        // The byte length is cast to int, which holds sizes up to 2,147,483,647 bytes.
        message.setFileSize((int) file.length());
        message.setTimeLen(second);
        sendMessage(message);
    }

    /**
     * Type 5 for gifs, 2 otherwise. There is no canSend check here; callers from the picker and
     * the camera go straight to sendMessage.
     */
    private void sendImage(String path, boolean isGif) {
        ChatMessage message = new ChatMessage();
        message.setType(isGif ? 5 : 2);
        message.setHasUploaded(false);
        message.setContent("");
        message.setFilePath(path);
        message.setFileSize((int) new File(path).length());
        sendMessage(message);
    }

    private void sendVideo(File file) {
        if (!file.exists() || !canSend()) {
            return;
        }
        // 1024 * 1024 * 25 = 26,214,400 bytes. A larger file shows a toast and is not sent.
        if (file.length() > 1024 * 1024 * 25) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("File_too_large"));
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(6);
        message.setHasUploaded(false);
        message.setContent("");
        message.setFilePath(file.getAbsolutePath());
        message.setFileSize((int) file.length());
        sendMessage(message);
    }

    private void sendFile(File file) {
        if (!file.exists() || !canSend()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(9);
        message.setHasUploaded(false);
        message.setContent("");
        message.setFilePath(file.getAbsolutePath());
        message.setFileSize((int) file.length());
        sendMessage(message);
    }

    private void sendLocation(double latitude, double longitude, String address) {
        if (!canSend()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(4);
        message.setHasUploaded(true);
        // Coordinates are turned into strings by concatenation, as Java prints the double values.
        message.setLocation_x("" + latitude);
        message.setLocation_y("" + longitude);
        // The content is a static 640 by 480 map image centred at zoom 15. The Baidu URL takes
        // longitude first, the Google URL latitude first.
        if (MyApplication.getApp().getLocationHelper().useBaiduMap()) {
            message.setContent("http://api.map.baidu.com/staticimage?width=640&height=480&center=" + longitude + "," + latitude + "&zoom=15");
        } else {
            message.setContent("http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=15&size=640x480&sensor=false");
        }
        // For location messages, objectId carries the address text.
        message.setObjectId(address);
        sendMessage(message);
    }

    private void sendCard(Friend card) {
        ChatMessage message = new ChatMessage();
        message.setType(8);
        message.setHasUploaded(true);
        // A card carries the friend's user id in objectId and the nickname as content.
        message.setObjectId(card.getUserId());
        message.setContent(card.getNickName());
        sendMessage(message);
    }

    @Override
    public void onShareToFriends(List<Friend> selectedIDList) {
        // One card message is sent per selected friend, in list order.
        for (Friend f : selectedIDList) {
            sendCard(f);
        }
    }

    /** Messages other screens left to be sent here (forwarding into this room). */
    private void processPendingMessages() {
        // Runs one second after onStart and checks again that the screen is still alive and in a
        // room.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || roomFriend == null) {
                    return;
                }
                List<ChatMessage> pending = MyApplication.getApp().getChatMessages();
                if (pending == null || pending.isEmpty()) {
                    return;
                }
                // Iterates over a copy; the shared list is cleared only after every pending
                // message has been handed on.
                for (ChatMessage message : new ArrayList<>(pending)) {
                    if (message.isUpload()) {
                        // Already on the server: sent as it is, under a new packet id.
                        message.setPacketId(null);
                        sendMessage(message);
                        continue;
                    }
                    // Messages not yet uploaded are rebuilt through the usual send methods from
                    // their content or path. Type 50 is sent as it is, marked uploaded. Other
                    // types are dropped when the list is cleared.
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
                            message.setHasUploaded(true);
                            sendMessage(message);
                            break;
                        default:
                            break;
                    }
                }
                MyApplication.getApp().clearChatMessages();
            }
        }, 1000);
    }

    @Override
    public void sendInputState() {
        // Rooms show no typing state.
    }

    // ---- the input bar's actions

    @Override
    public void clickMore() {
    }

    @Override
    public void stopVoicePlay() {
        AudioPlayerManager.getInstance().stop();
    }

    @Override
    public void onAtTyped() {
        // Members are read from the local table by room id, not by jid.
        List<RoomMember> members = RoomMemberDao.getInstance().getRoomMember(roomFriend.getRoomId());
        RoomMentionPopup popup = new RoomMentionPopup(this, roomFriend.getRoomId(), members);
        popup.setListener(new RoomMentionPopup.OnMemberSelectedListener() {
            @Override
            public void onMemberSelected(RoomMember member) {
                // A member's card name is used when present; otherwise the user name.
                String name = !TextUtils.isEmpty(member.getCardName()) ? member.getCardName() : member.getUserName();
                // Each user id is kept once, even if the same member is picked twice.
                if (!TextUtils.isEmpty(member.getUserId()) && !mentionedUserIds.contains(member.getUserId())) {
                    mentionedUserIds.add(member.getUserId());
                }
                chatBottomView.getmChatEdit().setUserName(name);
            }
        });
        popup.showAtLocation(chatBottomView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void clickPhotoAlbum() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            // The request code tells onTakePhotosPermissionSuccess which action to run: 4096 takes
            // a photo, any other code opens the album.
            getPermissionManagerUtil().requestTakePhotosPermission(8192);
        } else {
            selectPhotos();
        }
    }

    @Override
    public void clickCamera() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestTakePhotosPermission(4096);
        } else {
            takePhoto();
        }
    }

    @Override
    public void clickVideo() {
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestRecordVideoPermission(0);
        } else {
            recordVideo();
        }
    }

    @Override
    public void clickAudioCall() {
        ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NotSupportedInGroup"));
    }

    @Override
    public void clickAudioTranslate() {
        ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NotSupportedInGroup"));
    }

    @Override
    public void clickVideoCall() {
        ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NotSupportedInGroup"));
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
        SharePopupWindow popup = new SharePopupWindow(this, this);
        popup.showAtLocation(findViewById(R.id.root_view), Gravity.CENTER, 0, 0);
    }

    @Override
    public void clickCollection() {
        Intent intent = new Intent(this, MyCollection.class);
        intent.putExtra("Friend_Name", roomFriend.getNickName());
        intent.putExtra("Send_Collection", "Send_Collection");
        intent.putExtra("isGroup", true);
        startActivityForResult(intent, REQUEST_COLLECTION);
    }

    @Override
    public void onTakePhotosPermissionSuccess(int requestCode) {
        if (requestCode == 4096) {
            takePhoto();
        } else {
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

    @Override
    public void onLocationPermissionSuccess(int requestCode) {
        selectLocation();
    }

    private void selectPhotos() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setSelectMode(PhotoSelectMode.MULTI);
        intent.setShowCamera(true);
        // Up to nine pictures; each is sent as its own message in onActivityResult.
        intent.setMaxTotal(9);
        intent.setSelectedPaths(new ArrayList<String>());
        startActivityForResult(intent, REQUEST_PHOTOS);
        chatBottomView.reset();
    }

    private void takePhoto() {
        try {
            // createCaptureIntent may throw IOException, which becomes a toast. The bottom bar is
            // reset either way.
            photoPicker = new CameraCaptureHelper(this);
            startActivityForResult(photoPicker.createCaptureIntent(), REQUEST_CAMERA);
        } catch (IOException e) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("Unable_to_enable_system_camera"));
        }
        chatBottomView.reset();
    }

    private void recordVideo() {
        MediaOptions options = new MediaOptions.Builder().selectVideo().setMultipleSelect(false).build();
        MediaPickerActivity.open(this, REQUEST_VIDEO, options);
    }

    private void selectFile() {
        FileSelectDialog dialog = new FileSelectDialog(this, new FileSelectDialog.OnFilesSelectedListener() {
            @Override
            public void onFilesSelected(List<File> fileList) {
                if (fileList != null && !fileList.isEmpty() && fileList.get(0) != null) {
                    sendFile(fileList.get(0));
                }
            }
        });
        // selectMode is set before show(), and only the first selected file is sent.
        dialog.selectMode = 1;
        dialog.show();
    }

    private void selectLocation() {
        // Location updates start before the picker opens. The same useBaiduMap check picks the
        // picker class and later the map URL.
        MyApplication.getApp().getLocationHelper().startLocation();
        Intent intent = new Intent(this, MyApplication.getApp().getLocationHelper().useBaiduMap()
                ? MapPickerActivity.class : GoogleMapPickerActivity.class);
        startActivityForResult(intent, REQUEST_LOCATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTOS && resultCode == RESULT_OK) {
            // A missing intent or an empty selection counts as a failure.
            ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra("select_result");
            if (paths == null || paths.isEmpty()) {
                ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                return;
            }
            for (String path : paths) {
                // Gifs are recognised only by the file extension.
                sendImage(path, "gif".equals(CheckUtils.getFileExtension(path)));
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // The result is used only when the helper and its photo path are still there and the
            // capture succeeded. The new file is announced to the media scanner before it is sent.
            if (photoPicker != null && photoPicker.getPhotoPath() != null && resultCode == RESULT_OK) {
                photoPicker.notifyCaptured();
                File f = new File(photoPicker.getPhotoPath());
                Intent scan = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scan.setData(Uri.fromFile(f));
                sendBroadcast(scan);
                sendImage(f.getAbsolutePath(), false);
            }
        } else if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {
            List<MediaItem> selected = MediaPickerActivity.getSelectedMedia(data);
            String path = "";
            if (selected != null) {
                // When several items come back, the loop keeps the last path.
                for (MediaItem media : selected) {
                    path = media.getFilePath(this);
                }
            }
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                ToastUtils.showToast(this, InternationalizationHelper.getString("select_failed"));
                return;
            }
            sendVideo(new File(path));
        } else if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK && data != null) {
            double latitude = data.getDoubleExtra("latitude", 0.0d);
            double longitude = data.getDoubleExtra("longitude", 0.0d);
            String address = data.getStringExtra("address");
            // Zero latitude or longitude, or no address, is treated as a failed fix: a toast is
            // shown and no message is sent.
            if (latitude == 0 || longitude == 0 || TextUtils.isEmpty(address)) {
                ToastUtils.showToast(this, InternationalizationHelper.getString("JXLoc_StartLocNotice"));
            } else {
                sendLocation(latitude, longitude, address);
            }
        } else if (requestCode == REQUEST_COLLECTION && resultCode == RESULT_OK && data != null) {
            String item = data.getStringExtra("collection_item");
            if (TextUtils.isEmpty(item)) {
                ToastUtils.showToast(this, InternationalizationHelper.getString("Failed_to_get_favorite_content"));
                return;
            }
            // The ChatMessage constructor parses the collection item string. The null packet id
            // means the message goes out under a new packet id.
            ChatMessage message = new ChatMessage(item);
            message.setHasUploaded(true);
            message.setPacketId(null);
            sendMessage(message);
        }
    }

    // ---- the message list's events

    @Override
    public void onMyAvatarClick(View view) {
        Intent intent = new Intent(this, BasicInfoActivity.class);
        intent.putExtra("userId", getCurrentUserId());
        startActivity(intent);
    }

    @Override
    public void onAvatarClick(View view, String userId) {
        Intent intent = new Intent(this, BasicInfoActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    @Override
    public void onUserNameClick(String userId) {
        onAvatarClick(null, userId);
    }

    @Override
    public void onMessageDelete(ChatMessage chatMessage) {
        // Deletes the row by packet id from the room's own table, then removes the same object
        // from the list.
        List<String> ids = new ArrayList<>();
        ids.add(chatMessage.getPacketId());
        ChatMessageDao.getInstance().deleteRecordsByColumnName(ChatMessageDao.tableName(getCurrentUserId(), roomJid),
                "packetId", ids);
        messageList.remove(chatMessage);
        chatContentView.refresh(false);
    }

    @Override
    public void onTouched() {
        chatBottomView.reset();
    }

    @Override
    public void onMessageResend(ChatMessage message) {
        // The resend sets the sending state and redraws at once. The callbacks are empty, so
        // nothing here redraws after the send.
        message.setMessageState(ChatMessage.STATE_SENDING);
        chatContentView.refresh(false);
        messageSender.sendMessage(coreService, message, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Object error) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /** menu 1: withdraw one's own message from the room. */
    @Override
    public void onMenuAction(final ChatMessage chatMessage, int menu) {
        // Any other menu value is ignored.
        if (menu != 1) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("messageId", chatMessage.getPacketId());
        params.put("roomJid", roomJid);
        params.put("roomId", roomFriend.getRoomId());
        // A cancellable progress dialog stays up while the server recall runs.
        showProgressDialogWithCancel();
        ApiClient.newShopApi().url(mConfig.mucRecallChatMessage).params(params).build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        dismissDialog();
                        // The room's members replace it too (a withdrawal names the packet id).
                        if (coreService != null) {
                            ChatMessage withdraw = new ChatMessage();
                            withdraw.setType(MessageTypes.WITHDRAW);
                            withdraw.setContent(chatMessage.getPacketId());
                            withdraw.setFromUserId(getCurrentUserId());
                            withdraw.setFromUserName(getCurrentLoginNickName());
                            withdraw.setTimeSend(TimeUtil.currentTimeSeconds());
                            withdraw.setGroup(true);
                            coreService.sendMucMessage(roomJid, withdraw);
                        }
                        // The local copy becomes a notice right away, without waiting for anything
                        // from the room.
                        showWithdrawn(chatMessage.getPacketId(), getCurrentLoginNickName());
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        // On failure the message stays as it was.
                        dismissDialog();
                        ToastUtils.showUnknownError(MucChatActivity.this);
                    }
                });
    }

    @Override
    public void onMessageOpened(int action, ChatMessage chatMessage) {
    }

    /** Selecting several messages: the title's left text deletes the selected ones. */
    @Override
    public void onMultiSelectStart() {
        final TextView leftText = findViewById(R.id.tv_title_left);
        leftText.setVisibility(View.VISIBLE);
        leftText.setText(InternationalizationHelper.getString("JX_Delete"));
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected message goes through onMessageDelete, which does one table delete
                // and one redraw per message.
                for (ChatMessage message : chatContentView.getSelectedPositionList()) {
                    onMessageDelete(message);
                }
                chatContentView.setMultiSelectMode(false);
                leftText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRelay() {
    }

    @Override
    public void onShare(ChatMessage chatMessage) {
        // Forwarding is started with this room's jid.
        MessageForwarder.getInstance().forwardMessage(this, chatMessage, roomJid);
    }

    @Override
    public void onLongPress(ChatMessage chatMessage) {
    }
}
