/*
 * Pairs a chat message with an int index, both final, in one immutable object.
 */
package com.britevio.eccalc.ichat.adapter;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

public class MessageWithIndex {

    public final ChatMessage message;

    public final int index;

    public MessageWithIndex(ChatMessage message, int index) {
        this.message = message;
        this.index = index;
    }
}
