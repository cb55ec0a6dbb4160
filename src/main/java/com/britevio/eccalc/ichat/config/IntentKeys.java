package com.britevio.eccalc.ichat.config;

/**
 * Names of intent extras, broadcast actions and setting keys shared between screens.
 */
public class IntentKeys {

    /** Extra: the phone number (or call id) of an audio call. */
    public static final String audioPhoneNumberKey = "audio_phone_number";
    /** Extra: true for an audio call, false for a video call. */
    public static final String isAudioOrVideoKey = "is_audio_or_video";
    /** Extra: the position of the message to remove from a chat list. */
    public static final String removeMessagePositionKey = "remove_message_position";
    /** Extra: the members (ids) who were added to a group. */
    public static final String groupJoinNoticeKey = "group_join_notice";

    /** Broadcast: a message was deleted (the position goes in removeMessagePositionKey). */
    public static final String messageDeleteAction = "com.britevio.eccalc.ichat.action.message_delete";

    /** Setting: notifications are on. */
    public static final String isNotificationKey = "is_notification";
    /** Setting: the time the user was last offline, in seconds. */
    public static final String offlineTimeKey = "offline_time";
}
