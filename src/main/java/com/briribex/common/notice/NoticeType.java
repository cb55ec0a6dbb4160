package com.briribex.common.notice;

/**
 * 消息类型枚举类
 */
public enum NoticeType {
    /**
     * Declaration order sets ordinal() and values() order, so reordering changes both.
     */
    EcNoticeCls_Group/**群组消息*/, EcNoticeCls_P2P /**点对点消息*/,
    EcNoticeCls_XXT/**校信通消息*/, EcNoticeCls_NewFriend/**添加好友信息*/, ECNoticeCls_SYS/**系统消息*/,
    ECNoticeCls_OutGroup/**删除出群组的消息---内部*/,
    ECNoticeCls_SYSInfo/**系统推送非通知消息*/,
}
