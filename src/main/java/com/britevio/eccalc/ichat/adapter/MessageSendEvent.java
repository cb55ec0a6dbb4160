package com.britevio.eccalc.ichat.adapter;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

/**
 * Asks the main screen to send a message: to userId, as a room message when outgoing is set (a group).
 */
public class MessageSendEvent {
    public final String userId;
    public final ChatMessage message;
    public final boolean outgoing;

    public MessageSendEvent(String userId, ChatMessage message, boolean outgoing) {
        this.userId = userId;
        this.message = message;
        this.outgoing = outgoing;
    }
}
