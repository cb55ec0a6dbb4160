// Replacement for the call signalling server at AppConfig.socketUrl (the real one can't be had): a
// WebSocket relay on Java-WebSocket. Both parties of a call register in one room (the caller's id
// followed by the callee's); their offers, answers and candidates are passed to the other party.
package replacement.signal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the app's client sends is a JSON object: "from" is the action ("register" or "send"), "to"
 * the room, "content" the sender's user id and "toId" the payload (JSON text whose "remoteId" names
 * the event: register, __ice_candidate for a session description, candidate, change_camera,
 * change_to_audio). A registration is answered with "fromId" "_peer"; the parties already in the
 * room are told "_new_peer". A "send" goes unchanged to the other parties of its room.
 */
public final class SignalServer extends WebSocketServer {

    private final Map<String, List<WebSocket>> rooms = new HashMap<>();
    private final Map<WebSocket, String> roomOf = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch started = new CountDownLatch(1);

    private SignalServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /** Starts on loopback; port 0 takes a free one. */
    public static SignalServer start(int port) throws InterruptedException {
        SignalServer server = new SignalServer(new InetSocketAddress("127.0.0.1", port));
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the signalling server did not start");
        }
        return server;
    }

    /** The address the app's client connects to (AppConfig.socketUrl). */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/socket";
    }

    /** What passed so far, one "userId room event" a message, in order. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void stopNow() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg;
        try {
            msg = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String action = string(msg, "from");
        String room = string(msg, "to");
        String user = string(msg, "content");
        if (room == null || room.isEmpty()) {
            return;
        }
        String event = action;
        String payload = string(msg, "toId");
        if (payload != null) {
            try {
                String remoteId = string(new JsonParser().parse(payload).getAsJsonObject(), "remoteId");
                if (remoteId != null) {
                    event = remoteId;
                }
            } catch (RuntimeException ignored) {
                // a payload that is not JSON is relayed as it is
            }
        }
        log.add(user + " " + room + " " + event);
        List<WebSocket> others;
        synchronized (this) {
            if ("register".equals(action)) {
                leave(conn);
                List<WebSocket> members = rooms.computeIfAbsent(room, k -> new ArrayList<>());
                others = new ArrayList<>(members);
                members.add(conn);
                roomOf.put(conn, room);
            } else if ("send".equals(action) && room.equals(roomOf.get(conn))) {
                others = new ArrayList<>(rooms.get(room));
                others.remove(conn);
            } else {
                return;
            }
        }
        if ("register".equals(action)) {
            conn.send(event(room, user, "_peer"));
            for (WebSocket other : others) {
                other.send(event(room, user, "_new_peer"));
            }
        } else {
            for (WebSocket other : others) {
                other.send(text);
            }
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown();
        }
    }

    private void leave(WebSocket conn) {
        String room = roomOf.remove(conn);
        if (room != null) {
            List<WebSocket> members = rooms.get(room);
            members.remove(conn);
            if (members.isEmpty()) {
                rooms.remove(room);
            }
        }
    }

    private static String event(String room, String user, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("from", "server");
        o.addProperty("to", room);
        o.addProperty("content", user);
        o.addProperty("fromId", name);
        return o.toString();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}
