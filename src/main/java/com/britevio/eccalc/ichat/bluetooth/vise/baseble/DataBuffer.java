package com.britevio.eccalc.ichat.bluetooth.vise.baseble;

import java.util.Arrays;

/**
 * A growing byte array: frames to send are put together in it, and notification packets are
 * collected in it until a whole frame has arrived.
 */
public class DataBuffer {

    private byte[] data = new byte[32];
    private int length;

    private void ensure(int extra) {
        if (length + extra > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + extra));
        }
    }

    public DataBuffer append(byte[] bytes) {
        if (bytes != null) {
            ensure(bytes.length);
            System.arraycopy(bytes, 0, data, length, bytes.length);
            length += bytes.length;
        }
        return this;
    }

    public DataBuffer append(byte value) {
        ensure(1);
        data[length++] = value;
        return this;
    }

    /** Appends count copies of value. */
    public DataBuffer append(byte value, int count) {
        ensure(count);
        Arrays.fill(data, length, length + count, value);
        length += count;
        return this;
    }

    /** A copy of the bytes held. */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }

    public int length() {
        return length;
    }

    public void clear() {
        length = 0;
    }
}
