package com.britevio.eccalc.ichat.xmpp.util;

/**
 * Kinds of the "type" field of a chat message body, as far as storing goes.
 */
public class MessageTypes {

    /** Read receipt: content is the packet id that was read. */
    public static final int READ = 26;
    /** Notice of a comment on a post. */
    public static final int COMMENT_NOTICE = 27;
    /** The peer is typing. */
    public static final int TYPING = 201;
    /** Withdrawal: content is the packet id withdrawn. */
    public static final int WITHDRAW = 202;

    /**
     * Whether a message of this type is kept in the conversation's history. Receipts, typing,
     * withdrawals, comment notices, call signalling (100-199, except the call records) and friend
     * messages (500-599) are not.
     */
    public static boolean isSaveType(int type) {
        if (type <= 0) {
            return false;
        }
        if (type == READ || type == COMMENT_NOTICE || type == TYPING || type == WITHDRAW) {
            return false;
        }
        if (isCallRecordType(type)) {
            return true;
        }
        if (type >= 100 && type < 200) {
            return false;
        }
        return !isNewFriendType(type);
    }

    /** Records of a one-to-one call: cancelled (103 voice, 113 video), ended (104, 114), busy (105). */
    public static boolean isCallRecordType(int type) {
        return type == 103 || type == 104 || type == 105 || type == 113 || type == 114;
    }

    /** Friend requests and friend-state messages. */
    public static boolean isNewFriendType(int type) {
        return type >= 500 && type < 600;
    }
}
