package com.britevio.eccalc.ichat.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.adapter.ChatEntry;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.call.ChatMessageEvent;
import com.britevio.eccalc.ichat.call.IntValueHolder;
import com.britevio.eccalc.ichat.call.ObjectValueHolder;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.xmpp.util.MessageTypes;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

/**
 * One-to-one messages over the authenticated connection. The body of each XMPP message is the
 * JSON of a ChatMessage or NewFriendMessage; its stanza id is the message's packet id. Received
 * messages are stored (types that are kept), shown as the conversation's last message and handed
 * to XmppManager; friend messages (types 500-599) go to the new-friend list.
 */
public class XChatManager {

    private static final String TAG = "XChatManager";

    private final Context context;
    private final XMPPConnection connection;
    private final StanzaListener incoming = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            if (stanza instanceof Message) {
                onMessage((Message) stanza);
            }
        }
    };

    public XChatManager(Context context, XMPPConnection connection) {
        this.context = context;
        this.connection = connection;
        start();
    }

    /** (Re)installs the listener for incoming chat messages. */
    public void start() {
        connection.removeAsyncStanzaListener(incoming);
        connection.addAsyncStanzaListener(incoming, MessageTypeFilter.CHAT);
    }

    public void sendMessage(String toUserId, ChatMessage message) {
        if (TextUtils.isEmpty(message.getPacketId())) {
            message.setPacketId(java.util.UUID.randomUUID().toString().replaceAll("-", ""));
        }
        if (!send(toUserId, message.getPacketId(), message.toJsonString(false))) {
            XmppManager.getInstance().sendChatMessage(MyApplication.getApp().getUserId(), toUserId, message,
                    ChatMessage.STATE_FAILED);
        }
    }

    public void sendMessage(String toUserId, NewFriendMessage message) {
        if (!send(toUserId, message.getPacketId(), message.toJsonString())) {
            XmppManager.getInstance().sendNewFriendMessage(toUserId, message, ChatMessage.STATE_FAILED);
        }
    }

    private boolean send(String toUserId, String packetId, String body) {
        Message stanza = new Message(userJid(connection, toUserId), Message.Type.chat);
        if (!TextUtils.isEmpty(packetId)) {
            stanza.setStanzaId(packetId);
        }
        stanza.setBody(body);
        try {
            connection.sendStanza(stanza);
            return true;
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, "send failed: not connected", e);
            return false;
        }
    }

    /** A bare jid on the connection's domain for a user id; a jid is kept as it is. */
    static String userJid(XMPPConnection connection, String userId) {
        if (userId.contains("@")) {
            return userId;
        }
        return userId + "@" + connection.getServiceName();
    }

    private void onMessage(Message stanza) {
        String body = stanza.getBody();
        if (TextUtils.isEmpty(body)) {
            // Receipts and chat states carry no body.
            return;
        }
        String ownerId = MyApplication.getApp().getUserId();
        String sender = XmppStringUtils.parseLocalpart(stanza.getFrom());
        JSONObject json;
        try {
            json = JSON.parseObject(body);
        } catch (RuntimeException e) {
            Log.e(TAG, "ignored a body that is no JSON: " + body);
            return;
        }
        if (json == null || TextUtils.isEmpty(ownerId)) {
            return;
        }
        int type = json.getIntValue("type");
        if (MessageTypes.isNewFriendType(type)) {
            NewFriendMessage message = new NewFriendMessage();
            message.setType(type);
            message.setFromUserId(sender);
            message.setFromUserName(json.getString("fromUserName"));
            message.setNickName(json.getString("fromUserName"));
            message.setToUserId(ownerId);
            message.setContent(json.getString("content"));
            message.setTimeSend(json.getLongValue("timeSend"));
            message.setPacketId(TextUtils.isEmpty(json.getString("packetId")) ? stanza.getStanzaId() : json.getString("packetId"));
            message.setState(type);
            XmppManager.getInstance().dispatchNewFriendReceived(ownerId, message);
            return;
        }

        ChatMessage message = new ChatMessage(body);
        message.setFromUserId(sender);
        if (TextUtils.isEmpty(message.getPacketId())) {
            message.setPacketId(stanza.getStanzaId());
        }
        message.setMessageState(ChatMessage.STATE_SUCCESS);
        // A copy of the owner's own message sent from another resource belongs to its receiver's
        // conversation.
        boolean mySend = ownerId.equals(message.getFromUserId());
        message.setMySend(mySend);
        message.setFrom(XmppStringUtils.parseResource(stanza.getFrom()));
        String peerId = mySend && !TextUtils.isEmpty(message.getToUserId()) ? message.getToUserId() : message.getFromUserId();

        if (type == MessageTypes.READ) {
            // The peer read my message(s): content is the packet id(s), comma-separated.
            for (String packetId : String.valueOf(message.getContent()).split(",")) {
                ChatMessageDao.getInstance().updateMessageRead(ownerId, peerId, packetId);
                Intent read = new Intent("IsRead");
                read.setPackage(context.getPackageName());
                read.putExtra("packetId", packetId);
                context.sendBroadcast(read);
            }
            return;
        }
        if (type == MessageTypes.TYPING) {
            // The peer is typing: no message; the open chat shows it in its title.
            Intent typing = new Intent("Refresh");
            typing.setPackage(context.getPackageName());
            typing.putExtra("fromId", message.getFromUserId());
            typing.putExtra("packetId", message.getPacketId());
            typing.putExtra("type", type);
            context.sendBroadcast(typing);
            return;
        }
        if (type == MessageTypes.WITHDRAW) {
            ChatMessageDao.getInstance().updateMessageBack(ownerId, peerId, message.getContent(), message.getFromUserName());
        } else if (MessageTypes.isSaveType(type)) {
            if (!ChatMessageDao.getInstance().saveNewSingleChatMessage(ownerId, peerId, message)) {
                // Already stored: a message delivered twice is shown once.
                return;
            }
            FriendDao.getInstance().updateLastChatMessage(ownerId, peerId, message);
        }
        XmppManager.getInstance().dispatchNewMessage(peerId, message, false);
        if (!mySend) {
            // A call or meeting invitation opens the incoming-call or invitation screen (MainActivity);
            // a declined call closes the caller's call screen.
            if (type == 100 || type == 110 || type == 120) {
                EventBus.getDefault().post(new ObjectValueHolder(message));
            } else if (type == 102 || type == 112) {
                EventBus.getDefault().post(new IntValueHolder(666));
            } else if (type == 101 || type == 111) {
                // The callee accepted: a waiting call screen (Main_preview) goes on to place the call.
                EventBus.getDefault().post(new ChatMessageEvent(type, message.getFromUserId(), message));
            } else if (type >= 130 && type <= 133) {
                // An audio-translate call's invitation, ringing, acceptance or cancelling reaches its screens.
                EventBus.getDefault().post(new ChatEntry(type, message.getFromUserId(), message));
            }
            if (type == 133 || type == 134) {
                // The peer left (Back, 133) or hung up (134) an audio-translate call: its talking screen closes.
                EventBus.getDefault().post(new IntValueHolder(777));
            }
        }
    }
}
