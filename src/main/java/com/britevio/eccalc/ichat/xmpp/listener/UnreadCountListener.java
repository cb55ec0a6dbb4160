package com.britevio.eccalc.ichat.xmpp.listener;

/**
 * Told the number of unread messages whenever it changes.
 */
public interface UnreadCountListener {

    void postUnreadEvent(int count);
}
