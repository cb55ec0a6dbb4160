/*
 * Groups a list position, a text string and its chat message into one mutable record with public
 * fields.
 */
package com.britevio.eccalc.ichat.adapter;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

public class ChatEntry {

    public int position;
    public String text;
    public ChatMessage message;

    public ChatEntry(int position, String text, ChatMessage message) {
        this.position = position;
        this.text = text;
        this.message = message;
    }
}
