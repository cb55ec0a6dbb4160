package com.britevio.eccalc.ichat.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.ui.message.InstantMessageActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends a chat message on: forwardMessage to another chat of the app (InstantMessageActivity picks
 * the friend), share to another app through the system's share sheet.
 */
public class MessageForwarder {

    private static final MessageForwarder INSTANCE = new MessageForwarder();

    public static MessageForwarder getInstance() {
        return INSTANCE;
    }

    public void forwardMessage(Activity activity, ChatMessage message, String fromFriendUserId) {
        if (activity == null || message == null) {
            return;
        }
        ArrayList<String> messages = new ArrayList<>();
        messages.add(message.toJsonString(false));
        Intent intent = new Intent(activity, InstantMessageActivity.class);
        intent.putStringArrayListExtra("chatMessageStr", messages);
        intent.putExtra("chat_type", "reply_chat");
        intent.putExtra("friend_user_id", fromFriendUserId);
        activity.startActivity(intent);
    }

    /**
     * A text goes as text; a message with a local file (picture, voice, video, file) as that file;
     * any other as its content.
     */
    public void share(Activity activity, ChatMessage message, String fromFriendUserId) {
        if (activity == null || message == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        String path = message.getFilePath();
        if (message.getType() != 1 && !TextUtils.isEmpty(path) && new File(path).isFile()) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.britevio.eccalc.ichat.fileProvider", new File(path)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message.getContent());
        }
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
