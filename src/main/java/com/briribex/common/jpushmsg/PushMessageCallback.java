/*
 * Receives each push event with its type and the extras map.
 */
package com.briribex.common.jpushmsg;

import android.content.Intent;

/**
 * 消息回调处理接口
 */
public interface PushMessageCallback {

    void onPushEvent(Intent intent, PushMessageType type, Object callbackData);

}
