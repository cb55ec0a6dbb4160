package com.britevio.eccalc.ichat.xmpp.listener;

import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;

/**
 * Told of friend requests and of changes to their state.
 */
public interface NewFriendListener {

    /** Returns true when the listener has shown the request. */
    boolean onNewFriendReceived(NewFriendMessage message);

    void onNewFriendStateChanged(String fromUserId, NewFriendMessage message, int newState);
}
