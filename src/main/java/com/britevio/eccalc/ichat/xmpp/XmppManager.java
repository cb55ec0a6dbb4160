package com.britevio.eccalc.ichat.xmpp;

import android.os.Handler;
import android.os.Looper;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.xmpp.listener.AuthStateListener;
import com.britevio.eccalc.ichat.xmpp.listener.ChatMessageListener;
import com.britevio.eccalc.ichat.xmpp.listener.NewFriendListener;
import com.britevio.eccalc.ichat.xmpp.listener.UnreadCountListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hands XMPP events to the screens and the core service: incoming chat and friend messages, send
 * states of sent messages, the connection state and the unread total. Every listener is called on
 * the main thread; the listener added last is asked first.
 */
public class XmppManager {

    private static final XmppManager INSTANCE = new XmppManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ChatMessageListener> chatListeners = new CopyOnWriteArrayList<>();
    private final List<AuthStateListener> authListeners = new CopyOnWriteArrayList<>();
    private final List<NewFriendListener> newFriendListeners = new CopyOnWriteArrayList<>();
    private final List<UnreadCountListener> unreadListeners = new CopyOnWriteArrayList<>();

    private XmppManager() {
    }

    public static XmppManager getInstance() {
        return INSTANCE;
    }

    // ---- listeners

    public void addListener(ChatMessageListener listener) {
        addChatMessageListener(listener);
    }

    public void addListener(UnreadCountListener listener) {
        if (listener != null && !unreadListeners.contains(listener)) {
            unreadListeners.add(listener);
        }
    }

    public void removeListener(UnreadCountListener listener) {
        unreadListeners.remove(listener);
    }

    public void addChatMessageListener(ChatMessageListener listener) {
        if (listener != null && !chatListeners.contains(listener)) {
            chatListeners.add(listener);
        }
    }

    public void removeChatMessageListener(ChatMessageListener listener) {
        chatListeners.remove(listener);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        if (listener != null && !authListeners.contains(listener)) {
            authListeners.add(listener);
        }
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authListeners.remove(listener);
    }

    public void addNewFriendListener(NewFriendListener listener) {
        if (listener != null && !newFriendListeners.contains(listener)) {
            newFriendListeners.add(listener);
        }
    }

    public void removeNewFriendListener(NewFriendListener listener) {
        newFriendListeners.remove(listener);
    }

    // ---- connection state

    /** 0 connecting, 1 connected, 2 authenticated with the managers ready, 3 closed, 4 error. */
    public void updateStatus(final int status) {
        XmppConnectionManager.connectionState = status;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : authListeners) {
                    listener.onAuthStateChanged(status);
                }
            }
        });
    }

    // ---- chat messages

    /**
     * Records a send state of a message the owner sent to toUserId (a user or a room) and tells
     * the listeners: the core service reports STATE_FAILED (2) here when there is no session to
     * send on, and MessageSender when the receiver is blacklisted.
     */
    public void sendChatMessage(String ownerId, String toUserId, final ChatMessage message, final int state) {
        if (message == null) {
            return;
        }
        message.setMessageState(state);
        if (ownerId != null && toUserId != null && message.get_id() != 0) {
            ChatMessageDao.getInstance().updateMessageSendState(ownerId, toUserId, message.get_id(), state);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (ChatMessageListener listener : chatListeners) {
                    listener.onMessageSendStateChange(state, message);
                }
            }
        });
    }

    /**
     * A message arrived from fromUserId (a room jid when isGroup) and was stored. Listeners are
     * asked newest first until one shows it. Returns whether one did. Waits for the main thread
     * when called from another thread. Only the listeners there when it was stored are asked: one
     * added since (a chat opening) loaded it from the table.
     */
    public boolean dispatchNewMessage(final String fromUserId, final ChatMessage message, final boolean isGroup) {
        final boolean[] shown = new boolean[1];
        final List<ChatMessageListener> listeners = new ArrayList<>(chatListeners);
        runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (chatListeners.contains(listeners.get(i))
                            && listeners.get(i).onNewMessage(fromUserId, message, isGroup)) {
                        shown[0] = true;
                        break;
                    }
                }
                MessageBroadcasts.sendMessageUiUpdate(MyApplication.getAppContext());
                notifyUnreadCount();
            }
        });
        return shown[0];
    }

    // ---- friend messages

    /**
     * A friend message sent or received by the owner changed the friend list: the new-friend rows
     * are stored by the caller; the listeners reload. When isRead is false the request counts as
     * unread.
     */
    public void notifyNewFriend(String ownerId, final NewFriendMessage message, boolean isRead) {
        if (message == null) {
            return;
        }
        if (!isRead && ownerId != null) {
            FriendDao.getInstance().markUserMessageUnRead(ownerId, FriendDao.NEW_FRIEND_ID);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                List<NewFriendListener> listeners = new ArrayList<>(newFriendListeners);
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (listeners.get(i).onNewFriendReceived(message)) {
                        break;
                    }
                }
                MessageBroadcasts.sendMessageUiUpdate(MyApplication.getAppContext());
                notifyUnreadCount();
            }
        });
    }

    /**
     * Records a send state of a friend message to toUserId (STATE_FAILED when there is no session)
     * and tells the listeners.
     */
    public void sendNewFriendMessage(final String toUserId, final NewFriendMessage message, final int state) {
        if (message == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NewFriendListener listener : newFriendListeners) {
                    listener.onNewFriendStateChanged(toUserId, message, state);
                }
            }
        });
    }

    /** A receipt or a timeout settled the send state of a friend message. */
    void dispatchNewFriendState(String toUserId, NewFriendMessage message, int state) {
        sendNewFriendMessage(toUserId, message, state);
    }

    /** Stores a received friend message and tells the listeners. */
    void dispatchNewFriendReceived(String ownerId, NewFriendMessage message) {
        message.setOwnerId(ownerId);
        message.setUserId(message.getFromUserId());
        message.setUnRead(1);
        NewFriendDao.getInstance().createOrUpdateNewFriend(message);
        FriendDao.getInstance().addNewFriendInMsgTable(ownerId, message.getFromUserId());
        notifyNewFriend(ownerId, message, false);
    }

    // ---- unread

    private void notifyUnreadCount() {
        String ownerId = MyApplication.getApp().getUserId();
        if (ownerId == null || unreadListeners.isEmpty()) {
            return;
        }
        int count = FriendDao.getInstance().getMsgUnReadNumTotal(ownerId);
        for (UnreadCountListener listener : unreadListeners) {
            listener.postUnreadEvent(count);
        }
    }

    // ---- threads

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private void runOnMainAndWait(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // A busy main thread must not hold the XMPP reader for long.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
