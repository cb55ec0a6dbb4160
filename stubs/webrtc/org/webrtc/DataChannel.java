// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): a data channel. With no transport it never opens:
// send() answers false until close().
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * close() skips CLOSING, sets CLOSED and calls onStateChange at once on the calling thread, unlike
 * the library, which reports state changes from its own thread; bufferedAmount is fixed at 0.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final String label;
    private final Init init;
    private State state = State.CONNECTING;
    private Observer observer;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public int id() {
        return init == null ? -1 : init.id;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return 0;
    }

    public boolean send(Buffer buffer) {
        return false;
    }

    public void close() {
        if (state != State.CLOSED) {
            state = State.CLOSED;
            if (observer != null) {
                observer.onStateChange();
            }
        }
    }

    public void dispose() {
        close();
        observer = null;
    }
}
