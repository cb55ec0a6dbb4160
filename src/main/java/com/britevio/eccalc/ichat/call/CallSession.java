/*
 * Holds process-wide call state in static fields of a nested holder: the current audio and video
 * sessions, the mute flag, party names, numbers and addresses, number lists and the peer friend.
 */
package com.britevio.eccalc.ichat.call;

import com.britevio.eccalc.ichat.bean.Friend;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.sip.NgnAVSession;

public class CallSession {

    public static final class CallSessionHolder {
        public static NgnAVSession audioSession;
        public static NgnAVSession videoSession;

        public static boolean muted = false;

        public static String remoteName;
        public static String remoteNumber;
        public static String localNumber;
        public static String remoteAddress;
        public static String localAddress;

        /**
         * These lists start empty rather than null, and every reader of the holder shares them.
         */
        public static List<String> pendingNumbers = new ArrayList<>();

        public static List<String> recentNumbers = new ArrayList<>();
        public static List<String> favoriteNumbers = new ArrayList<>();


        public static  Friend  peerFriend;
    }
}
