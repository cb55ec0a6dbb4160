/*
 * Immutable holder of one user id; VoicemeetingActivity removes that id from its participants.
 */
package com.britevio.eccalc.ichat.call;

public class UserExitEvent {
    public final String userId;

    public UserExitEvent(String userId) {
        this.userId = userId;
    }
}
