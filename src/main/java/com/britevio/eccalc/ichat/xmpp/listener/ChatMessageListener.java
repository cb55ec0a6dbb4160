package com.britevio.eccalc.ichat.xmpp.listener;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

/**
 * Told of chat messages that arrive and of send-state changes of messages sent. Screens and the
 * core service name the two callbacks differently, so each name hands on to the next one and the
 * dispatcher calls {@link #onNewMessage} and {@link #onMessageSendStateChange}.
 */
public interface ChatMessageListener {

    /**
     * A message from fromUserId (a room jid when isGroupMsg). Returns true when the listener has
     * shown the message, so it needs no notification.
     */
    default boolean onNewMessage(String fromUserId, ChatMessage message, boolean isGroupMsg) {
        return onChatMessage(fromUserId, message, isGroupMsg);
    }

    default boolean onChatMessage(String fromUserId, ChatMessage message, boolean isGroupMsg) {
        return onMessageSend(fromUserId, message, isGroupMsg);
    }

    default boolean onMessageSend(String fromUserId, ChatMessage message, boolean isGroupMsg) {
        return false;
    }

    /** messageState is one of ChatMessage's send states. */
    default void onMessageSendStateChange(int messageState, ChatMessage message) {
        onMessageStateChanged(messageState, message);
    }

    default void onMessageStateChanged(int messageState, ChatMessage message) {
        onMessageStatus(messageState, message);
    }

    default void onMessageStatus(int messageState, ChatMessage message) {
    }
}
