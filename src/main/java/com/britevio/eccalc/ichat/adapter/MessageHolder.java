/*
 * Wraps one chat message in a holder with a single final field.
 */
package com.britevio.eccalc.ichat.adapter;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

public class MessageHolder{

    public final ChatMessage message;

    public MessageHolder(ChatMessage messageObject) {
        this.message = messageObject;
    }
}
