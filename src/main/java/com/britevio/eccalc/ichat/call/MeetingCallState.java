package com.britevio.eccalc.ichat.call;

import org.doubango.ngn.sip.NgnAVSession;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the running voice meeting, kept while its screen is away so the screen can reattach.
 */
public class MeetingCallState {

    /**
     * Process-wide meeting state in static fields; the meeting screen alone reads and writes it.
     */
    public static final class CallSessionHolder {
        public static NgnAVSession audioSession;
        public static String sessionId;
        public static String callId;
        public static String phoneNumber;
        public static String voiceJid;
        public static String roomId;
        public static List<String> memberList = new ArrayList<>();
        public static List<String> participantList = new ArrayList<>();
    }
}
