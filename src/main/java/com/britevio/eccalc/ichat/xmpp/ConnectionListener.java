package com.britevio.eccalc.ichat.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Told by XmppConnectionManager, on the thread that built the manager, how the XMPP connection
 * goes: state 0 connecting, 1 connected, 2 authenticated, 3 closed, 4 closed on error.
 */
public interface ConnectionListener {

    void onConnecting();

    void onConnected(XMPPConnection connection);

    void onAuthenticated(XMPPConnection connection);

    void onConnectionClosed();

    void onConnectionError(Exception error);
}
