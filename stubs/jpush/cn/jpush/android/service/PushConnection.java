// Stand-in for the push service's connection loop (JPush, not served on Maven Central): it owns
// the Handler the library's command classes post to, and hands received frames to them. No
// socket is opened; frames come from the owner (receive) and go out through PushProtocol.
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.Constants;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.command.RequestQueueManager;
import cn.jpush.android.command.ServerCommandHandler;
import cn.jpush.core.protocol.packet.AckPacket;
import cn.jpush.core.protocol.packet.ControlPacket;
import cn.jpush.core.protocol.packet.MessagePacket;
import cn.jpush.proto.common.command.CommandResponse;
import cn.jpush.proto.common.command.PushAliasRequest;

public final class PushConnection implements Handler.Callback {

    /** A request got no answer within 9.8 s: RequestQueueManager retries or gives up. */
    static final int MSG_SEND_TIMEOUT = 7404;
    /** A request's whole time ran out. */
    static final int MSG_REQUEST_TIMEOUT = 7403;
    /** Acknowledge a message (the AckPacket in obj). */
    static final int MSG_ACK = 1009;

    private final Context context;
    private final Handler handler;
    private final RequestQueueManager requests;

    public PushConnection(Context context, Looper looper) {
        this.context = context.getApplicationContext();
        Constants.init(this.context);
        handler = new Handler(looper, this);
        requests = RequestQueueManager.getInstance(this.context, handler);
    }

    /** The connection is up: its id and the session the server gave at login. */
    public void open(long connectionId, long sessionId, long uid, int sid, int status) {
        JPushConfig.setSession(sessionId, uid, sid, status);
        PushState.connectionId.set(connectionId);
    }

    public void close() {
        PushState.connectionId.set(0);
        JPushConfig.resetSession();
    }

    /** Queues a tag/alias request (tagAlias is its JSON text). */
    public void setTagAlias(long requestId, String tagAlias) {
        requests.submit(new PushAliasRequest(requestId, tagAlias), JPushConfig.getStatus());
    }

    /** A frame from the server: a push message, a control command or an answer to a request. */
    public void receive(Object frame) {
        long connection = PushState.connectionId.get();
        if (frame instanceof MessagePacket) {
            ServerCommandHandler.handlePushMessage(context, handler, connection, (MessagePacket) frame);
        } else if (frame instanceof ControlPacket) {
            ServerCommandHandler.handleControlResponse(context, handler, connection, (ControlPacket) frame);
        } else if (frame instanceof CommandResponse) {
            requests.handleResponse(connection, (CommandResponse) frame);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND_TIMEOUT:
                requests.onTimeout((Long) msg.obj);
                return true;
            case MSG_REQUEST_TIMEOUT:
                requests.notifyFailure((Long) msg.obj);
                return true;
            case MSG_ACK:
                AckPacket ack = (AckPacket) msg.obj;
                PushProtocol.MsgResponse(PushState.connectionId.get(), ack.getCode(),
                        JPushConfig.getUid(), (byte) 0, ack.getMessageId(), 0, ack.getHead().getSid());
                return true;
            default:
                return false;
        }
    }
}
