/*
 * Holds one outgoing PushRequest together with its remaining time budget in milliseconds and the
 * number of tries made so far. Each call to retry() before a send lowers the budget by 10000 and
 * raises the count by one, and toString() reports both values and the request using a three-entry
 * label table that the static initializer fills once.
 */
package cn.jpush.android.command;

import cn.jpush.proto.common.command.PushRequest;

final class PendingRequest {
    /**
     * Starts at 0 and grows by one on each retry().
     */
    int retryCount = 0;

    PushRequest request;

    /**
     * Remaining budget in milliseconds. Example: a budget of 20000 drops to 10000 after the first
     * retry() and to 0 after the second; nothing clamps it, so further calls make it negative.
     */
    int timeout;

    public PendingRequest(PushRequest request, int timeout) {
        this.request = request;

        this.timeout = timeout;
    }

    /**
     * Counts one more try and takes 10 seconds off the remaining timeout.
     */
    public final void retry() {
        timeout -= 10000;
        retryCount++;
    }

    @Override
    public final String toString() {
        // request must be non-null here, since its toString() is called directly.
        return new StringBuilder(strings[1]).append(timeout).append(strings[2]).append(retryCount).append(strings[0]).append(request.toString()).toString();
    }


    /**
     * Three labels, put into slots 0, 1 and 2 by the static block below.
     */
    private static final String[] strings;

    // Decodes the string table used by toString()
    static {
        String[] decoded = new String[3];
        String encoded = "";
        int state = -1;
        int slot = 0;
        decodeLoop: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int pending;
            if (length == 1) { // an empty (blanked) entry is kept as it is
                pos = 0;
                pending = 1;
            } else {
                pos = 0;
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // Each character is XORed in place with one of five keys, picked by its
                        // index modulo 5, so index 0 and index 5 use the same key.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 48;
                                break;
                            case 1:
                                key = 20;
                                break;
                            case 2:
                                key = 41;
                                break;
                            case 3:
                                key = 11;
                                break;
                            default:
                                key = 44;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        // For any non-empty array this leaves after one character, and pos then
                        // moves to the next index, so every character is changed exactly once.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // state walks -1, 0, 1: the default branch fills slot 0, state 0 fills slot 1,
                    // and state 1 fills slot 2 and leaves the outer loop, so exactly three entries
                    // are produced.
                    switch (state) {
                        case 0:
                            decoded[slot] = value;
                            slot = 2;
                            encoded = "";
                            state = 1;
                            continue decodeLoop;
                        case 1:
                            decoded[slot] = value;
                            break decodeLoop;
                        default:
                            decoded[slot] = value;
                            encoded = "";
                            state = 0;
                            slot = 1;
                            continue decodeLoop;
                    }
                }
                pending = 1;
            }
        }
        strings = decoded;
    }

}
