/*
 * Base model of five operations that take callbacks. Each method body is empty and never calls its
 * callback. HttpModel overrides all five with network work.
 */
package com.britevio.eccalc.ichat.chat;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.callback.MapCallback;
import com.britevio.eccalc.ichat.callback.ResultCallback;

import java.util.List;
import java.util.Map;

public class BaseModel {

    public void fetchList(ResultCallback callback) {

    }

    public void loadImage(Map<String, Object> map, MapCallback callback) {

    }

    public void upload(ChatMessage chatMessage,ResultCallback callback) {

    }

    public void uploadFiles(List<String> pathList,ResultCallback callback) {

    }

    public void fetchObject(ResultCallback callback) {
    }

}
