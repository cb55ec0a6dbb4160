package com.britevio.eccalc.ichat.session;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the local file of a media message (image, voice, video, file: its filePath) to the
 * server's upload address before the message is sent; the message's content becomes the file's
 * URL and it is marked uploaded. The callback runs on the main thread.
 */
public class MessageUploader {

    private static final String TAG = "MessageUploader";

    public interface UploadCallback {
        void onUploadSuccess(String toJid, ChatMessage chatMessage);

        void onUploadFailure(String toJid, ChatMessage chatMessage);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void uploadMessage(final String toJid, final ChatMessage chatMessage, final UploadCallback callback) {
        final String path = chatMessage.getFilePath();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            Log.e(TAG, "no file to upload: " + path);
            deliver(callback, toJid, chatMessage, false);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext())
                        .getAccessToken(MyApplication.getApp().cacheKey));
                params.put("userId", MyApplication.getApp().getUserId());
                String url = MyApplication.getApp().getMessageHelper().uploadUrl;
                String response = new MultipartUploader().postMultipartForm(url, params,
                        Collections.singletonList(path));
                String fileUrl = fileUrlOf(response);
                if (fileUrl != null) {
                    chatMessage.setContent(fileUrl);
                    chatMessage.setHasUploaded(true);
                }
                deliver(callback, toJid, chatMessage, fileUrl != null);
            }
        });
    }

    /** The URL of the one uploaded file, from whichever list of the reply holds it. */
    private static String fileUrlOf(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        UploadFileResult result;
        try {
            result = JSON.parseObject(response, UploadFileResult.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "unreadable upload reply: " + response);
            return null;
        }
        if (result == null || result.getData() == null) {
            return null;
        }
        UploadFileResult.Data data = result.getData();
        for (List<UploadFileResult.Sources> list : java.util.Arrays.asList(data.getImages(),
                data.getAudios(), data.getVideos(), data.getOthers())) {
            if (list != null && !list.isEmpty() && !TextUtils.isEmpty(list.get(0).getoUrl())) {
                return list.get(0).getoUrl();
            }
        }
        return null;
    }

    private static void deliver(final UploadCallback callback, final String toJid, final ChatMessage message,
                                final boolean success) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onUploadSuccess(toJid, message);
                } else {
                    callback.onUploadFailure(toJid, message);
                }
            }
        });
    }
}
