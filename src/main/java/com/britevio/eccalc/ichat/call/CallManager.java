/*
 * Process-wide singleton that listens on the default EventBus and turns call-cancel and
 * call-invite events into chat messages sent through the CoreService. A cancel event of type 103,
 * 104, 113, 114 or 105 builds a message and sends it to the other user. It then stores a record in
 * the local chat history, updates that friend's last-message summary and broadcasts chat and UI
 * refreshes. An invite event of type 100, 110, 102 or 112 is only sent, with nothing stored.
 * setCoreService must run before events arrive, otherwise the handlers log or skip. release
 * unregisters and drops the instance, so the next getInstance builds and registers a fresh one.
 */
package com.britevio.eccalc.ichat.call;

import android.content.Context;
import android.util.Log;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallManager {

    /**
     * Created on the first getInstance call and cleared by release.
     */
    private static CallManager instance;

    private CallManager(){
        // Registering in the constructor means the singleton receives events as soon as it is
        // first obtained.
        EventBus.getDefault().register(this);
    }

    public static CallManager getInstance(){
        if (instance == null){
            instance = new CallManager();
        }
        return instance;
    }

    private Context context = MyApplication.getAppContext();
    /**
     * Null until setCoreService is called; both handlers check it before sending.
     */
    private CoreService coreService;

    public void setCoreService(CoreService coreService) {
        this.coreService = coreService;
    }

    /**
     * Runs on the main thread. Each type below builds its own message, and types that match no
     * branch are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(CallCancelEvent callCancelEvent) {
        // The logged-in user's id owns every local record written below.
        String userId = MyApplication.getApp().getUserId();
        ChatMessage message = new ChatMessage();
        // Types 103, 104, 113 and 114 build the same outgoing message, differing only in type and
        // log text. The message is marked as sent by this user and takes the event's timeLen. Its
        // packet id is a random UUID with the hyphens removed, which leaves 32 hex characters. The
        // sent message has no content; the event's content only goes into the friend summary.
        if (callCancelEvent.type == 103) {
            message.setType(103);
            message.setMySend(true);
            message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
            message.setFromUserId(userId);
            message.setTimeSend(TimeUtil.getCurrentTime());
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            message.setTimeLen(callCancelEvent.timeLen);
            // Without a CoreService, nothing is sent or stored; the event is only logged.
            if (coreService != null) {
                Log.e("CoreService+++", "TYPE_NO_CONNECT_VOICE  挂断时CoreService不为空");
                coreService.sendChatMessage(callCancelEvent.toUserId, message);
                // The same message object that was just sent is saved under the pair of this user
                // and the target user.
                ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, callCancelEvent.toUserId, message);
                // Sets the friend's latest-message summary to the event's content, with type 103
                // and the current time.
                FriendDao.getInstance().updateFriendContent(userId, callCancelEvent.toUserId, callCancelEvent.content, 103, TimeUtil.getCurrentTime());
                // The CoreService doubles as the Context for both refresh broadcasts.
                MessageBroadcasts.sendChatUpdate(coreService);
                MessageBroadcasts.sendMessageUiUpdate(coreService);
            } else {
                Log.e("CoreService+++", "TYPE_NO_CONNECT_VOICE  挂断时CoreService为空");
            }
        }
        // Same steps as type 103, recorded with type 104.
        if (callCancelEvent.type == 104) {
            message.setType(104);
            message.setMySend(true);
            message.setTimeLen(callCancelEvent.timeLen);
            message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
            message.setFromUserId(userId);
            message.setTimeSend(TimeUtil.getCurrentTime());
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            if (coreService != null) {
                Log.e("CoreService+++", "TYPE_END_CONNECT_VOICE  挂断时CoreService不为空");
                coreService.sendChatMessage(callCancelEvent.toUserId, message);
                ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, callCancelEvent.toUserId, message);
                FriendDao.getInstance().updateFriendContent(userId, callCancelEvent.toUserId, callCancelEvent.content, 104, TimeUtil.getCurrentTime());
                MessageBroadcasts.sendChatUpdate(coreService);
                MessageBroadcasts.sendMessageUiUpdate(coreService);
            } else {
                Log.e("CoreService+++", "TYPE_END_CONNECT_VOICE  挂断时CoreService为空");
            }
        }
        // Same steps as type 103, recorded with type 113.
        if (callCancelEvent.type == 113) {
            message.setType(113);
            message.setMySend(true);
            message.setTimeLen(callCancelEvent.timeLen);
            message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
            message.setFromUserId(userId);
            message.setTimeSend(TimeUtil.getCurrentTime());
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            if (coreService != null) {
                Log.e("CoreService+++", "TYPE_NO_CONNECT_VIDEO  挂断时CoreService不为空");
                coreService.sendChatMessage(callCancelEvent.toUserId, message);
                ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, callCancelEvent.toUserId, message);
                FriendDao.getInstance().updateFriendContent(userId, callCancelEvent.toUserId, callCancelEvent.content, 113, TimeUtil.getCurrentTime());
                MessageBroadcasts.sendChatUpdate(coreService);
                MessageBroadcasts.sendMessageUiUpdate(coreService);
            } else {
                Log.e("CoreService+++", "TYPE_NO_CONNECT_VIDEO  挂断时CoreService为空");
            }
        }
        // Same steps as type 103, recorded with type 114.
        if (callCancelEvent.type == 114) {
            message.setType(114);
            message.setMySend(true);
            message.setTimeLen(callCancelEvent.timeLen);
            message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
            message.setFromUserId(userId);
            message.setTimeSend(TimeUtil.getCurrentTime());
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            if (coreService != null) {
                Log.e("CoreService+++", "TYPE_END_CONNECT_VIDEO  挂断时CoreService不为空");
                coreService.sendChatMessage(callCancelEvent.toUserId, message);
                ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, callCancelEvent.toUserId, message);
                FriendDao.getInstance().updateFriendContent(userId, callCancelEvent.toUserId, callCancelEvent.content, 114, TimeUtil.getCurrentTime());
                MessageBroadcasts.sendChatUpdate(coreService);
                MessageBroadcasts.sendMessageUiUpdate(coreService);
            } else {
                Log.e("CoreService+++", "TYPE_END_CONNECT_VIDEO  挂断时CoreService为空");
            }
        }
        // Type 105 sends a message marked as not sent by this user. It then saves a separate local
        // copy that names the friend as sender.
        if (callCancelEvent.type == 105) {
            Log.e("devuser", "22222222" + callCancelEvent.content);
            message.setType(105);
            message.setMySend(false);
            message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
            message.setFromUserId(userId);
            message.setTimeSend(TimeUtil.getCurrentTime());
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
            message.setTimeLen(callCancelEvent.timeLen);
            if (coreService != null) {
                Log.e("CoreService+++", "TYPE_AVCONNECT_IS_BUSY  挂断时CoreService不为空");
                coreService.sendChatMessage(callCancelEvent.toUserId, message);
                // The content is set on the outgoing message only after sendChatMessage has been
                // called.
                message.setContent(callCancelEvent.content);
                // The friend record supplies the nickname that the local copy shows as sender.
                Friend friend = FriendDao.getInstance().getFriend(userId, callCancelEvent.toUserId);
                ChatMessage localMessage = new ChatMessage();
                localMessage.setContent(callCancelEvent.content);
                localMessage.setMySend(false);
                localMessage.setType(105);
                localMessage.setTimeLen(callCancelEvent.timeLen);
                localMessage.setFromUserName(friend.getNickName());
                localMessage.setFromUserId(callCancelEvent.toUserId);
                localMessage.setTimeSend(TimeUtil.getCurrentTime());
                localMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                // The local history gets localMessage, with its own packet id, rather than the
                // message that was sent.
                ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, callCancelEvent.toUserId, localMessage);
                FriendDao.getInstance().updateFriendContent(userId, callCancelEvent.toUserId, localMessage.getContent(), 105, TimeUtil.getCurrentTime());

                MessageBroadcasts.sendChatUpdate(coreService);
                MessageBroadcasts.sendMessageUiUpdate(coreService);
            } else {
                Log.e("CoreService+++", "TYPE_AVCONNECT_IS_BUSY  挂断时CoreService为空");
            }
        }

    }

    /**
     * 根据事件类型发送通话邀请消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ChatMessageEvent chatMessageEvent) {
        // Maps an invite event to an outgoing type: 100 sends 101 with voice text, and 110 sends
        // 111 with video text. 8989 sends nothing, and 102 and 112 are sent with their own type.
        // No packet id is set on these messages.
        if (chatMessageEvent.type == 100) {
            ChatMessage message = new ChatMessage();
            message.setType(101);
            // The text is two localized strings joined by a single space.
            message.setContent(InternationalizationHelper.getString("JXSip_invite") + " " + InternationalizationHelper.getString("JX_VoiceChat"));
            message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
            message.setFromUserId(MyApplication.getApp().getUserId());
            message.setTimeSend(TimeUtil.getCurrentTime());
            if (coreService != null) {
                coreService.sendChatMessage(chatMessageEvent.userId, message);
            }
        }
        else if (chatMessageEvent.type == 110) {
            ChatMessage message = new ChatMessage();
            message.setType(111);
            message.setContent(InternationalizationHelper.getString("JXSip_invite") + " " + InternationalizationHelper.getString("JX_VideoChat"));
            message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
            message.setFromUserId(MyApplication.getApp().getUserId());
            message.setTimeSend(TimeUtil.getCurrentTime());
            if (coreService != null) {
                coreService.sendChatMessage(chatMessageEvent.userId, message);
            }
        }
        else if (chatMessageEvent.type == 8989) {
            // 此类型不发送消息
        } else {
            // Any type other than 102 or 112 reaching this branch sends nothing.
            if (chatMessageEvent.type == 102||chatMessageEvent.type == 112) {
                ChatMessage message = new ChatMessage();
                message.setType(chatMessageEvent.type);
                if (chatMessageEvent.type == 102) {
                    message.setContent(InternationalizationHelper.getString("JXSip_invite") + " " + InternationalizationHelper.getString("JX_VoiceChat"));

                }else if(chatMessageEvent.type == 112){
                    message.setContent(InternationalizationHelper.getString("JXSip_invite") + " " + InternationalizationHelper.getString("JX_VideoChat"));


                }

                message.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
                message.setFromUserId(MyApplication.getApp().getUserId());
                message.setTimeSend(TimeUtil.getCurrentTime());
                if (coreService != null) {
                    coreService.sendChatMessage(chatMessageEvent.userId, message);
                }

            }
        }

    }

    /**
     * Stops event delivery and clears the singleton, so a later getInstance registers a new
     * instance.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        instance = null;
    }


}
