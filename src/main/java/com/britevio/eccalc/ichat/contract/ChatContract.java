/*
 * Chat screen callbacks that ChatPresenter invokes with the results of its network requests and
 * MessageSender operations, on top of the shared BaseView methods.
 */
package com.britevio.eccalc.ichat.contract;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.ChatRecord;

import java.util.List;
import java.util.Map;

public interface ChatContract extends BaseView {
    interface View extends BaseView.View {

        void showHistoryRecords(List<ChatRecord> msgs);

        void showUrlData(Map<String, Object> mapValue);

        void showChatRecords(Object data);

        void showRedPacket(Object data, String[] res);

        /**
         * ChatPresenter passes either "sending" or "failed" as sendStart, together with the
         * message object its sender handed back.
         */
        void updateMessageStatus(String sendStart, ChatMessage chatMessage);

        void showError(Object text);

        void showText(String text);

        void showFetchedText(Object data);

        void notifyMessageSaved();

        void showRecalledMessage(ChatMessage message);
    }
}
