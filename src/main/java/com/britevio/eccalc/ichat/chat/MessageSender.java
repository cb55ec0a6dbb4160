/*
 * Sends chat messages for the current user and handles nearby chat-screen tasks. sendFile or
 * compressImage prepares an image message. sendMessage then fills in sender fields, checks the
 * blacklist and saves to ChatMessageDao. When the CoreService is authenticated, it uploads through
 * an anonymous HttpModel and dispatchMessage hands the message to the service. The class also
 * saves drafts, opens share screens, imports chat records and posts single files. Only the Friend
 * constructors set toUserId, and only the Context constructors set context.
 */
package com.britevio.eccalc.ichat.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.briribex.common.util.UuidHelper;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.ChatRecord;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.JsonFileCache;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.module.knowledge.activity.WriteIdeaActivity;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.ui.circle.range.SendAudioActivity;
import com.britevio.eccalc.ichat.ui.circle.range.SendVideoActivity;
import com.britevio.eccalc.ichat.ui.mucfile.ListUtil;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.XmlTagParser;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppManager;
import com.britevio.eccalc.ichat.xmpp.util.MessageTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class MessageSender {
    private Context context;
    /**
     * Cached user id and nickname; the getters fill them again whenever they are empty.
     */
    private String currentUserId;
    private String nickName;
    private Friend friend;
    private String toUserId;
    /**
     * Bound to the main looper, so results posted from background threads run on the UI thread.
     */
    private Handler mainHandler;

    public MessageSender() {
        currentUserId = MyApplication.getApp().getUserId();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * friend must be non-null. The other constructors leave toUserId null, and saveDraft and
     * saveChatRecords use it as the conversation partner.
     */
    public MessageSender(Friend friend) {
        this.friend = friend;
        this.toUserId = friend.getUserId();
        currentUserId = MyApplication.getApp().getUserId();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public MessageSender(Context context) {
        this.context = context;
        currentUserId = MyApplication.getApp().getUserId();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public MessageSender(Context context, Friend friend) {
        this.context = context;
        this.friend = friend;
        this.toUserId = friend.getUserId();
        currentUserId = MyApplication.getApp().getUserId();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A sender built while the id was empty picks it up on a later call.
     */
    public String getCurrentUserId() {
        if (TextUtils.isEmpty(currentUserId)) {
            currentUserId = MyApplication.getApp().getUserId();
        }
        return currentUserId;
    }

    /**
     * An empty nickname is fetched again from the logged-in user on every call.
     */
    public String getCurrentUserNickName() {
        if (TextUtils.isEmpty(nickName)) {
            nickName = MyApplication.getApp().getLoginUser().getNickName();
        }
        return nickName;
    }

    /**
     * Compresses the file at the message's path. With a recipient set, the compressed file is sent
     * through sendFile; without one, the compressed File goes to onSuccess. Compression errors
     * hand the message to onFailure.
     */
    public void compressImage(CoreService mService,ChatMessage chatMessage,ResultCallback callback){
        File imageFile = new File(chatMessage.getFilePath());
        Luban.with(MyApplication.getAppContext())
                .load(imageFile)
                .ignoreBy(200)
                .putGear(2)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        Log.e("zq", "开始压缩");
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The path is switched to the compressed copy before sendFile, which reads
                        // the file from that path.
                        chatMessage.setFilePath(file.getAbsolutePath());
                        //发送
                        if(!TextUtils.isEmpty(chatMessage.getToUserId())){
                            sendFile(mService,chatMessage,callback);
                        }else{
                            callback.onSuccess(file);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("zq", "压缩失败");
                        callback.onFailure(chatMessage);
                    }
                }).launch();
    }

    /**
     * Whitespace is removed everywhere, not just at the ends: " hi there\n" is saved as "hithere".
     */
    public void saveDraft(String waitSend,List<ChatMessage> data){
        waitSend = waitSend.replaceAll("\\s", "").replaceAll("\\n", "");
        // An empty draft restores the friend entry from the last message in data. With no
        // messages, it resets the entry to empty content, type 1 and time 0.
        if (TextUtils.isEmpty(waitSend)) {
            if (ListUtil.isNotEmpty(data)) {
                ChatMessage lastMessage = data.get(data.size() - 1);
                FriendDao.getInstance().updateFriendContent(getCurrentUserId(), toUserId,
                        lastMessage.getContent(), lastMessage.getType(), lastMessage.getTimeSend());
            } else {
                FriendDao.getInstance().updateFriendContent(getCurrentUserId(), toUserId, "", 1, 0);
            }
        } else {
            // A non-empty draft is stored as the friend's latest content with a fixed prefix and
            // the current time.
            FriendDao.getInstance().updateFriendContent(getCurrentUserId(), toUserId, "&8824" + waitSend, 1, TimeUtil.now());
        }
        // The key joins WAIT_SEND, toUserId and the current id. An empty draft overwrites any
        // saved draft with an empty string.
        SharedPrefsUtils.putString(context, "WAIT_SEND" + toUserId + getCurrentUserId(), waitSend);
    }

    /**
     * The message type chooses the share screen. Types 6 and 3 open the video and audio screens
     * with length, URL and size as JSON, and types 50, 1 and 2 open WriteIdeaActivity with modes
     * 2, 0 and 1. Any other type opens nothing, yet onSuccess still runs.
     */
    public void openShareActivity(ChatMessage chatMessage,final ResultCallback callback){
        if (chatMessage.getType() == 6) {// 圈子视频
            Intent intent = new Intent(context, SendVideoActivity.class);
            intent.putExtra("type", "share");
            JSONObject object = new JSONObject();
            object.put("length", chatMessage.getTimeLen());
            object.put("oUrl", chatMessage.getContent());
            object.put("size", chatMessage.getFileSize());
            intent.putExtra("share_audio_circle_json", object.toJSONString());
            context.startActivity(intent);
        } else if(chatMessage.getType() == 50){
            Intent intent = new Intent(context, WriteIdeaActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("send_link_circle_path", chatMessage.getContent());
            context.startActivity(intent);
        } else if(chatMessage.getType() == 1){
            Intent intent = new Intent(context, WriteIdeaActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("send_text_circle_path", chatMessage.getContent());
            context.startActivity(intent);
        } else if(chatMessage.getType() == 2){
            Intent intent = new Intent(context, WriteIdeaActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("share_type", "share");
            JSONObject object = new JSONObject();
            object.put("oUrl", chatMessage.getContent());
            object.put("tUrl", chatMessage.getContent());
            intent.putExtra("share_audio_circle_json", object.toJSONString());
            context.startActivity(intent);
        } else if(chatMessage.getType() ==3){
            Intent intent = new Intent(context, SendAudioActivity.class);
            intent.putExtra("type", "share");
            JSONObject object = new JSONObject();
            object.put("length", chatMessage.getTimeLen());
            object.put("oUrl", chatMessage.getContent());
            object.put("size", chatMessage.getFileSize());
            intent.putExtra("share_audio_circle_json", object.toJSONString());
            context.startActivity(intent);
        }
        callback.onSuccess(chatMessage);
    }

    /**
     * Stores server chat records under toUserId on the calling thread. onSuccess receives friend,
     * which is null for senders built without one.
     */
    public void saveChatRecords(List<ChatRecord> chatRecordList,ResultCallback callback){
        for (int i = 0; i < chatRecordList.size(); i++) {
            ChatRecord chatRecord = chatRecordList.get(i);
            // &quot; entities are turned back into quotes before the body reaches ChatMessage.
            String body = chatRecord.getBody().replaceAll("&quot;", "\"");
            String fromUserId = XmlTagParser.extractSender(chatRecord.getMessage());
            // A record with no sender that can be extracted is logged and skipped.
            if (fromUserId == null) {
                Log.e("chatui", "++++++++++++++++++Ignore message with empty fromId,detail:" + chatRecord.getMessage());
                continue;
            } else {
                ChatMessage traMessage = new ChatMessage(body);
                int deleted = chatRecord.getDeleted();
                // Records flagged deleted are skipped before anything is stored.
                if (deleted == 1) {
                    continue;
                }
                traMessage.setSendRead(true);
                if (TextUtils.isEmpty(traMessage.getPacketId())) {
                    // A missing packet id becomes a random UUID with its dashes removed, 32 hex
                    // characters.
                    traMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                }
                traMessage.setFromUserId(fromUserId);
                traMessage.setMessageState(ChatMessage.STATE_SUCCESS);
                int type = traMessage.getType();
                if (fromUserId.equals(MyApplication.getApp().getUserId())) {
                    traMessage.setMySend(true);
                }

                // Only types accepted by MessageTypes.isSaveType are written; the rest are dropped
                // without notice.
                if (MessageTypes.isSaveType(type))
                    ChatMessageDao.getInstance().saveNewSingleChatMessage(MyApplication.getApp().getUserId(), toUserId, traMessage);
            }
        }
        callback.onSuccess(friend);
    }

    /**
     * Wraps one path in a list and posts it to the single-upload URL off the main thread. The raw
     * response, even null or empty, goes to onSuccess on the main thread; onFailure and onError
     * are never called.
     */
    public void requestAsync(Map<String, String> params,String filePath,final ResultCallback callback){
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<String> pathList=new ArrayList<>();
                pathList.add(filePath);
                String url = MyApplication.getApp().getMessageHelper().singleUploadUrl;
                final String result = new MultipartUploader().postMultipartForm(url, params, pathList);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    public void sendMessage(CoreService mService, ChatMessage chatMessage,ResultCallback callback){
        // If the recipient equals the sender, the message is to oneself and gets a fixed display
        // name instead of the nickname.
        chatMessage.setFromUserId(getCurrentUserId());
        if (chatMessage.getToUserId().equals(chatMessage.getFromUserId()))// 给自己发消息，名字为“我的手机”
            chatMessage.setFromUserName("我的手机");
        else
            chatMessage.setFromUserName(getCurrentUserNickName());
        chatMessage.setMySend(true);
        chatMessage.setTimeSend(TimeUtil.now());
        // An empty value or "false" gives 0 and "true" gives 1. Any other value leaves the
        // message's flag unchanged.
        final String newDes = SharedPrefsUtils.getStringOrNull(MyApplication.getAppContext(), "isEncrypt");
        if (TextUtils.isEmpty(newDes)) {// des为空，就设置成不加密
            chatMessage.setIsEncrypt(0);
        } else if (newDes.equals("true")) {// 等于true，就设置成加密
            chatMessage.setIsEncrypt(1);
        } else if (newDes.equals("false")) {// 等于false，就设置成不加密
            chatMessage.setIsEncrypt(0);
        }
        // 判断是否为黑名单，是否可以发送信息
        if (isBlacklisted(chatMessage)) {
            // A blacklisted recipient stops the send before saving, and the callback is never
            // called.
            return;
        }
        // A packet id set by the caller is kept; only an empty one is generated.
        if (TextUtils.isEmpty(chatMessage.getPacketId()))
            chatMessage.setPacketId(UuidHelper.randomHexId());
        chatMessage.setReSendCount(ChatMessageDao.fillReCount(chatMessage.getType()));
        // Saving comes before the connection check, so the message is stored even when offline.
        // bSaved decides whether the caller is told.
        boolean bSaved = ChatMessageDao.getInstance().saveNewSingleChatMessage(getCurrentUserId(), chatMessage.getToUserId(), chatMessage);
        // 网络不可用时，不发送消息，保存时设为失败，如果保存成功，更新UI，
        if (mService == null || !mService.isAuthenticated()) {
            chatMessage.setMessageState(ChatMessage.STATE_FAILED); // 失败
            updateSendState(chatMessage);
            // Offline, the message is stored as failed and a new login is requested. The caller
            // still gets onSuccess with the failed message if it was saved.
            notifyChatList(mService);
            if (bSaved) {
                callback.onSuccess(chatMessage);
            }
            return;
        }

        // Online, onSuccess fires before the upload and send, so the same caller may later also
        // get onFailure.
        if (bSaved)
            callback.onSuccess(chatMessage);

      if (!chatMessage.isUpload()) {
            // The trailing braces create the anonymous subclass that HttpModel's constructor
            // needs.
            new HttpModel<Void>() {
            }.upload(chatMessage, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    ((ChatMessage) result).setHasUploaded(true);
                    dispatchMessage(chatMessage,mService);
                }

                @Override
                public void onFailure(Object error) {
                    // This local shadows the outer message, so the failed state goes to the object
                    // the uploader hands back.
                    ChatMessage chatMessage = (ChatMessage) error;
                    // 上传失败(如网络问题等)
                    chatMessage.setMessageState(ChatMessage.STATE_FAILED);// 失败
                    updateSendState(chatMessage);
                    callback.onFailure(error);
                }

                // HttpModel.upload only reports onSuccess or onFailure.
                @Override
                public void onError(String error) {
                }
            });
        } else {
            // A message already uploaded skips the HTTP step.
            dispatchMessage(chatMessage,mService);
        }
    }

    /**
     * mService must be non-null; sendMessage reaches this only after checking that it is
     * authenticated. The message passes through DesCryptoUtils.encryptMessage before it is sent as
     * group or single chat.
     */
    private void dispatchMessage(ChatMessage chatMessage, CoreService mService) {
        DesCryptoUtils.encryptMessage(chatMessage);
        if ((chatMessage.isGroup())) {
            mService.sendMucMessage(chatMessage.getToUserId(), chatMessage);
        } else {
            mService.sendChatMessage(chatMessage.getToUserId(), chatMessage);
        }
    }

    /**
     * Each blacklist entry that matches shows a toast, so a recipient listed twice toasts twice.
     * Any match sends the message through XmppManager with extra argument 2 and returns true,
     * which ends sendMessage.
     */
    public boolean isBlacklisted(ChatMessage lastChat) {
        int isBlacklist = 0;
        List<Friend> friendList =
                FriendDao.getInstance().getAllBlacklists(getCurrentUserId());
        for (Friend f : friendList) {
            if (f.getUserId().equals(lastChat.getToUserId())) {
                ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper
                        .getString("JX_has_in_blacklist"));
                isBlacklist++;
            }
        }

        if (isBlacklist != 0) {
            XmppManager.getInstance().sendChatMessage(getCurrentUserId(), lastChat.getToUserId(), lastChat, 2);
            return true;
        }
        return false;
    }

    /**
     * Asks the connection manager to log in again with the current id and stored password. Does
     * nothing when the service or its manager is null.
     */
    public void notifyChatList(CoreService mService) {
        if (mService != null && mService.getConnectionManager() != null)
            mService.getConnectionManager().login(getCurrentUserId(), MyApplication.getApp().getPassword(), true);
    }

    /**
     * Writes the current state to the row found by sender, recipient and local _id, so callers set
     * the state first.
     */
    public void updateSendState(ChatMessage chatMessage) {
        ChatMessageDao.getInstance().updateMessageSendState(chatMessage.getFromUserId(),
                chatMessage.getToUserId(), chatMessage.get_id(), chatMessage.getMessageState());
    }

    /**
     * A missing file returns at once, and no callback is ever called.
     */
    public void sendFile(CoreService mService, ChatMessage chatMessage, ResultCallback callback) {
        File file = new File(chatMessage.getFilePath());
        if (!file.exists()) {
            return;
        }
        final long size = file.length();
        // The message is rewritten as type 2 with the uploaded flag cleared, empty content, and
        // its absolute path and int size stored.
        chatMessage.setType(2);
        chatMessage.setHasUploaded(false);
        chatMessage.setContent("");
        String filePath = file.getAbsolutePath();
        chatMessage.setFilePath(filePath);
        chatMessage.setFileSize((int) size);
        // The two values from getBitmapSize are stored as strings in location_x and location_y.
        int size2[] = JsonFileCache.getBitmapSize(filePath);
        chatMessage.setLocation_x(String.valueOf(size2[0]));
        chatMessage.setLocation_y(String.valueOf(size2[1]));
        // Forwards success and failure as ChatMessage; onError is dropped.
        sendMessage(mService, chatMessage, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ChatMessage mChatMessage = (ChatMessage) result;
                callback.onSuccess(mChatMessage);
            }

            @Override
            public void onFailure(Object error) {
                ChatMessage mChatMessage = (ChatMessage) error;
                callback.onFailure(mChatMessage);
            }

            @Override
            public void onError(String error) {

            }
        });
    }

}
