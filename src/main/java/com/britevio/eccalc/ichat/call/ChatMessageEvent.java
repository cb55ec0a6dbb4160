/*
 * Event read by CallManager: type picks which invite is sent and userId names the recipient, while
 * message is not read there.
 */
package com.britevio.eccalc.ichat.call;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

public class ChatMessageEvent {
    public final int type;
    public final String userId;
    public ChatMessage message;

    public ChatMessageEvent(int type, String userId, ChatMessage message) {
        this.type = type;
        this.userId = userId;
        this.message = message;
    }
}
