package com.briribex.common.jpushmsg;

/**
 * 消息推送类型
 */
public enum PushMessageType {

    /**
     *获取到registerId
     */
    Type_RegistrationID,

    /**
     * 收到自定义消息推送
     */
    Type_MessageReceived,

    /**
     * 收到通知消息推送
     */
    Type_NotificationReceived,

    /**
     * 点击通知消息打开
     */
    Type_NotificationOpened,

    /**
     * 富媒体推送回调
     */
    Type_RichPushCallback,

    /**
     * 连接状态改变
     */
    Type_ConnectionChanged,

    /**
     * 未知类型
     */
    Type_Default,
}
