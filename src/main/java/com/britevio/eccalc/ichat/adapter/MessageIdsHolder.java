package com.britevio.eccalc.ichat.adapter;

/**
 * Posted with the packet ids (comma-separated) of messages chosen to make a course.
 */
public class MessageIdsHolder {
    public final String messageIds;

    public MessageIdsHolder(String messageIds) {
        this.messageIds = messageIds;
    }
}
