/*
 * Settles each tracked message once, keyed by its packet id. A delivery receipt, a
 * stream-management acknowledgement (when the TCP connection has it enabled) or a main-thread
 * timeout can each call settle. Only the first removes the entry, so the later calls do nothing.
 * The result goes to XmppManager: friend pushes through dispatchNewFriendState, chat messages
 * through sendChatMessage.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settles the send state of sent messages. A message is sent when the server acknowledges its
 * stanza (stream management) or the receiver returns a delivery receipt (XEP-0184); without
 * either, it counts as sent when the session is still authenticated after a short wait, and as
 * failed otherwise.
 */
public class ReceiptManager {

    private static final String TAG = "ReceiptManager";
    /**
     * Milliseconds passed to postDelayed, so the fallback decision comes ten seconds after
     * tracking.
     */
    private static final long RECEIPT_TIMEOUT = 10000;

    public enum ReceiptType {
        NORMAL,
        PUSH_NEW_FRIEND
    }

    /**
     * Keeps the target jid and the message object so settle can report the state without a lookup
     * elsewhere.
     */
    private static class Pending {
        final String jid;
        final Object message;
        final ReceiptType type;

        Pending(String jid, Object message, ReceiptType type) {
            this.jid = jid;
            this.message = message;
            this.type = type;
        }
    }

    private final XMPPConnection connection;
    /**
     * ConcurrentHashMap because settle is reached from Smack listener callbacks and from the
     * main-thread timeout. The atomic remove lets only one caller act.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ReceiptReceivedListener receiptListener = new ReceiptReceivedListener() {
        @Override
        public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
            // receiptId is the acknowledged message's stanza id. This matches the tracking key
            // when the sender set the stanza id to the packet id.
            settle(receiptId, true);
        }
    };

    public ReceiptManager(XMPPConnection connection) {
        this.connection = connection;
        start();
    }

    /** (Re)installs the receipt listener on the connection; sent messages ask for receipts. */
    public void start() {
        DeliveryReceiptManager manager = DeliveryReceiptManager.getInstanceFor(connection);
        // Answers every incoming receipt request, while the next call adds a receipt request to
        // outgoing messages.
        manager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        manager.autoAddDeliveryReceiptRequests();
        // Removing first keeps a repeated start from registering the same listener twice.
        manager.removeReceiptReceivedListener(receiptListener);
        manager.addReceiptReceivedListener(receiptListener);
    }

    /**
     * Watches a message about to be sent to jid (a user or room id) under its packet id. content
     * is only logged.
     */
    public void trackMessage(String jid, ChatMessage message, ReceiptType type, String content) {
        track(jid, message.getPacketId(), message, type, content);
    }

    public void trackMessage(String jid, NewFriendMessage message, ReceiptType type, String content) {
        track(jid, message.getPacketId(), message, type, content);
    }

    private void track(String jid, final String packetId, Object message, ReceiptType type, String content) {
        // Without an id nothing can match a receipt or acknowledgement, so the message is never
        // tracked or settled here.
        if (packetId == null) {
            return;
        }
        Log.d(TAG, "track " + type + " " + packetId + " to " + jid + ": " + content);
        // Stored before the acknowledgement listener is added, so an early acknowledgement already
        // finds the entry.
        pending.put(packetId, new Pending(jid, message, type));
        if (connection instanceof XMPPTCPConnection && ((XMPPTCPConnection) connection).isSmEnabled()) {
            try {
                ((XMPPTCPConnection) connection).addStanzaIdAcknowledgedListener(packetId, new StanzaListener() {
                    @Override
                    public void processPacket(Stanza stanza) {
                        settle(packetId, true);
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "no stream management ack for " + packetId, e);
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fallback when nothing answered: still connected and authenticated counts as
                // sent, anything else as failed. If a receipt settled it at 2 s, the entry is gone
                // and this 10 s run returns early.
                settle(packetId, connection.isConnected() && connection.isAuthenticated());
            }
        }, RECEIPT_TIMEOUT);
    }

    private void settle(String packetId, boolean sent) {
        Pending p = packetId == null ? null : pending.remove(packetId);
        if (p == null) {
            return;
        }
        int state = sent ? ChatMessage.STATE_SUCCESS : ChatMessage.STATE_FAILED;
        // A ChatMessage goes to sendChatMessage whatever its type. A Pending holding neither class
        // is dropped silently.
        if (p.type == ReceiptType.PUSH_NEW_FRIEND && p.message instanceof NewFriendMessage) {
            XmppManager.getInstance().dispatchNewFriendState(p.jid, (NewFriendMessage) p.message, state);
        } else if (p.message instanceof ChatMessage) {
            // The owner id comes from the app and the tracked jid becomes toUserId.
            XmppManager.getInstance().sendChatMessage(MyApplication.getApp().getUserId(), p.jid,
                    (ChatMessage) p.message, state);
        }
    }
}
