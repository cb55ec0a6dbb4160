package com.britevio.eccalc.ichat.xmpp.listener;

/**
 * Told when the XMPP connection's login state changes.
 */
public interface AuthStateListener {

    void onAuthStateChanged(int authState);
}
