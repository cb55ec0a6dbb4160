package com.britevio.eccalc.ichat.call;

/**
 * Carries no data, so only its class identifies the event: the meeting screen tears down and
 * starts over when it arrives.
 */
public class MeetingRefreshEvent {
}
