package com.britevio.eccalc.ichat.module.live;

/**
 * Values shared by the live room and its callers.
 */
public class MLVBCommonDef {

    /** How setCustomInfo changes a custom field of the room. */
    public enum CustomFieldOp {
        SET,
        INC,
        DEC
    }

    /** Command numbers of the room's custom messages. */
    public static final String CMD_TEXT = "1";
    public static final String CMD_JOIN = "2";
    public static final String CMD_QUIT = "3";
    public static final String CMD_PRAISE = "4";
    public static final String CMD_DANMU = "5";
}
