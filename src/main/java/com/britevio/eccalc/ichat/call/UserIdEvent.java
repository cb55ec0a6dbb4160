/*
 * Immutable holder of one user id, set once in the constructor.
 */
package com.britevio.eccalc.ichat.call;

public class UserIdEvent {
    public final String userId;

    public UserIdEvent(String userId) {
        this.userId = userId;
    }
}
