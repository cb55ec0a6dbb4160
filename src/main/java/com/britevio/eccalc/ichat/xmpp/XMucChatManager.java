package com.britevio.eccalc.ichat.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.xmpp.util.MessageTypes;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.util.XmppStringUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Group chats: rooms on the "conference." service of the XMPP domain, named by the room id the app
 * keeps as the room friend's userId. Joins the owner's rooms when the session authenticates,
 * creates rooms, and stores and hands on group messages like XChatManager does for one-to-one
 * ones.
 */
public class XMucChatManager {

    private static final String TAG = "XMucChatManager";
    private static final long JOIN_TIMEOUT = 10000;

    private final Context context;
    private final XMPPConnection connection;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final StanzaListener incoming = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            if (stanza instanceof Message) {
                onMessage((Message) stanza);
            }
        }
    };

    public XMucChatManager(Context context, XMPPConnection connection) {
        this.context = context;
        this.connection = connection;
        start();
    }

    /** (Re)installs the group message listener and joins every room the owner belongs to. */
    public void start() {
        connection.removeAsyncStanzaListener(incoming);
        connection.addAsyncStanzaListener(incoming, MessageTypeFilter.GROUPCHAT);
        final String ownerId = MyApplication.getApp().getUserId();
        if (TextUtils.isEmpty(ownerId)) {
            return;
        }
        final String nickName = MyApplication.getApp().getLoginUser() == null ? ownerId
                : MyApplication.getApp().getLoginUser().getNickName();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                List<Friend> rooms = FriendDao.getInstance().getAllRooms(ownerId);
                if (rooms == null) {
                    return;
                }
                for (Friend room : rooms) {
                    // Only rooms the owner is still a member of (groupStatus 0).
                    if (room.getGroupStatus() == 0) {
                        join(room.getUserId(), nickName, room.getTimeSend());
                    }
                }
            }
        });
    }

    /** A room jid on the conference service for a room id; a jid is kept as it is. */
    private String roomJid(String roomId) {
        if (roomId.contains("@")) {
            return roomId;
        }
        return roomId + "@conference." + connection.getServiceName();
    }

    /** Joins on the worker thread; when is the time (seconds) of the last message already held. */
    public void joinRoom(final String roomId, final String nickName, final long when) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                join(roomId, nickName, when);
            }
        });
    }

    private void join(String roomId, String nickName, long when) {
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid(roomId));
        if (muc.isJoined()) {
            return;
        }
        DiscussionHistory history = new DiscussionHistory();
        if (when > 0) {
            history.setSince(new Date(when * 1000));
        }
        String nick = TextUtils.isEmpty(nickName) ? MyApplication.getApp().getUserId() : nickName;
        try {
            // The owner's id makes the nick unique in the room.
            muc.join(nick + "_" + MyApplication.getApp().getUserId(), null, history, JOIN_TIMEOUT);
        } catch (Exception e) {
            Log.e(TAG, "join " + roomId + " failed", e);
        }
    }

    public void leaveRoom(final String roomId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid(roomId));
                try {
                    if (muc.isJoined()) {
                        muc.leave();
                    }
                } catch (SmackException.NotConnectedException e) {
                    Log.e(TAG, "leave " + roomId + " failed", e);
                }
            }
        });
    }

    /**
     * Creates a persistent room named roomName with the owner (as nickName) in it and returns its
     * new room id, or null when the server refused. Blocks until the server answers.
     */
    public String getRoomInfo(String nickName, String roomName) {
        String roomId = UUID.randomUUID().toString().replaceAll("-", "");
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid(roomId));
        try {
            muc.create(nickName + "_" + MyApplication.getApp().getUserId());
            Form answer = muc.getConfigurationForm().createAnswerForm();
            setIfPresent(answer, "muc#roomconfig_roomname", roomName);
            setIfPresent(answer, "muc#roomconfig_persistentroom", true);
            setIfPresent(answer, "muc#roomconfig_publicroom", true);
            muc.sendConfigurationForm(answer);
            return roomId;
        } catch (Exception e) {
            Log.e(TAG, "create room failed", e);
            return null;
        }
    }

    private static void setIfPresent(Form form, String field, String value) {
        FormField f = form.getField(field);
        if (f != null && value != null) {
            form.setAnswer(field, value);
        }
    }

    private static void setIfPresent(Form form, String field, boolean value) {
        if (form.getField(field) != null) {
            form.setAnswer(field, value);
        }
    }

    public void sendMessage(String roomId, ChatMessage message) {
        if (TextUtils.isEmpty(message.getPacketId())) {
            message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        }
        Message stanza = new Message(roomJid(roomId), Message.Type.groupchat);
        stanza.setStanzaId(message.getPacketId());
        stanza.setBody(message.toJsonString(true));
        try {
            connection.sendStanza(stanza);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, "send failed: not connected", e);
            XmppManager.getInstance().sendChatMessage(MyApplication.getApp().getUserId(), roomId, message,
                    ChatMessage.STATE_FAILED);
        }
    }

    private void onMessage(Message stanza) {
        String body = stanza.getBody();
        String ownerId = MyApplication.getApp().getUserId();
        if (TextUtils.isEmpty(body) || TextUtils.isEmpty(ownerId)) {
            return;
        }
        String roomId = XmppStringUtils.parseLocalpart(stanza.getFrom());
        ChatMessage message = new ChatMessage(body);
        if (TextUtils.isEmpty(message.getPacketId())) {
            message.setPacketId(stanza.getStanzaId());
        }
        if (TextUtils.isEmpty(message.getFromUserId())) {
            message.setFromUserId(XmppStringUtils.parseResource(stanza.getFrom()));
        }
        message.setToUserId(roomId);
        message.setGroup(true);
        message.setMessageState(ChatMessage.STATE_SUCCESS);
        message.setMySend(ownerId.equals(message.getFromUserId()));
        int type = message.getType();
        if (type == MessageTypes.WITHDRAW) {
            ChatMessageDao.getInstance().updateMessageBack(ownerId, roomId, message.getContent(), message.getFromUserName());
        } else if (type == MessageTypes.READ) {
            // A member read the message whose packet id is the content: the room's read list
            // (RoomReadListActivity) shows these; the history leaves them out.
            ChatMessageDao.getInstance().saveNewSingleChatMessage(ownerId, roomId, message);
        } else if (MessageTypes.isSaveType(type)) {
            // The room echoes the owner's own messages and replays history: each is stored once.
            if (!ChatMessageDao.getInstance().saveNewSingleChatMessage(ownerId, roomId, message)) {
                return;
            }
            FriendDao.getInstance().updateLastChatMessage(ownerId, roomId, message);
        }
        if (message.isMySend()) {
            return;
        }
        XmppManager.getInstance().dispatchNewMessage(roomId, message, true);
    }
}
