// Stand-in for the first family of Bluetooth door locks (a device, not a library): it answers the
// "bic" frames that BleLockController writes to characteristic 0000fff1, with the app's own AES
// (AesCipher). Plain Java; tests reach it through Robolectric's Bluetooth shadows.
package replacement.biclock;

import com.britevio.eccalc.ichat.bluetooth.AesCipher;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A lock with numbered key slots (original key, virtual key, type, validity). A session starts with
 * "select key" (cmd 6): the lock answers a fresh temporary key encrypted with the slot's original
 * key and its clock in minutes. Every later command carries AES(virtual key, temporary key); a wrong
 * one is refused with return code {@link #WRONG_KEY}.
 * Request: "bic", 0, payload length, 0, sequence, command, payload.
 * Answer: "bic", 'l', length after byte 7, 0, '!', command, return code, data.
 */
public class BicLock {

    public static final int OK = 0x00;
    public static final int WRONG_KEY = 0x01;
    public static final int NO_SUCH_KEY = 0x03;
    public static final int OUT_OF_TIME = 0x05;
    public static final int BAD_FRAME = 0x06;

    private static final int CHUNK = 20;

    private final String name;
    private final int factorySlot;
    private final byte[] factoryOriginal;
    private final byte[] factoryVirtual;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Key> keys = new HashMap<>();
    private final Set<Integer> fingerprints = new HashSet<>();
    private final List<long[]> records = new ArrayList<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int expected;

    private int sessionSlot = -1;
    private byte[] temporary;
    private long clockMinutes;
    private long clockSetAt;
    private int opened;
    private int pendingQueries;
    private int pendingFinger = -1;
    private int battery = 87;

    private static final class Key {
        byte[] original;
        byte[] virtual;
        int type;
        long start;
        long end;
    }

    /** A lock fresh from the factory: one key in factorySlot, the clock not set. */
    public BicLock(String name, int factorySlot, byte[] factoryOriginal, byte[] factoryVirtual) {
        this.name = name;
        this.factorySlot = factorySlot;
        this.factoryOriginal = factoryOriginal.clone();
        this.factoryVirtual = factoryVirtual.clone();
        reset();
    }

    private void reset() {
        keys.clear();
        fingerprints.clear();
        records.clear();
        Key key = new Key();
        key.original = factoryOriginal.clone();
        key.virtual = factoryVirtual.clone();
        keys.put(factorySlot, key);
        clockMinutes = 0;
        sessionSlot = -1;
        temporary = null;
    }

    public String getName() {
        return name;
    }

    public synchronized int openCount() {
        return opened;
    }

    public synchronized boolean hasKey(int slot) {
        return keys.containsKey(slot);
    }

    public synchronized boolean hasFingerprint(int index) {
        return fingerprints.contains(index);
    }

    /** The lock's clock in minutes since 1970, 0 while it was never set. */
    public synchronized long clockMinutes() {
        if (clockMinutes == 0) {
            return 0;
        }
        return clockMinutes + (System.currentTimeMillis() - clockSetAt) / 60000;
    }

    /** The six digits the keypad takes now for the key in slot (the same sum as the app's dynamic password). */
    public synchronized boolean keypadAccepts(int slot, String digits) {
        Key key = keys.get(slot);
        if (key == null) {
            return false;
        }
        byte[] input = new byte[16];
        System.arraycopy(toBytes8(clockMinutes()), 0, input, 0, 8);
        byte[] enc = AesCipher.encrypt(key.original, input);
        long sum = 0;
        for (int i = 0; i < 16; i += 4) {
            sum += ((enc[i] & 0xFFL) << 24) | ((enc[i + 1] & 0xFF) << 16) | ((enc[i + 2] & 0xFF) << 8) | (enc[i + 3] & 0xFF);
        }
        return String.valueOf(sum % 1000000).equals(digits);
    }

    /** One write to the characteristic; returns the notifications the lock sends back (none until a frame is whole). */
    public synchronized List<byte[]> receive(byte[] chunk) {
        List<byte[]> out = new ArrayList<>();
        if (chunk == null || chunk.length == 0) {
            return out;
        }
        if (frame.size() == 0) {
            if (chunk.length < 8 || chunk[0] != 'b' || chunk[1] != 'i' || chunk[2] != 'c') {
                return out; // not the start of a frame: dropped
            }
            expected = (chunk[4] & 0xFF) + 8;
        }
        frame.write(chunk, 0, chunk.length);
        if (frame.size() < expected) {
            return out;
        }
        byte[] request = frame.toByteArray();
        frame.reset();
        byte[] answer = handle(request[7] & 0xFF, Arrays.copyOfRange(request, 8, request.length), request.length == expected);
        for (int i = 0; i < answer.length; i += CHUNK) {
            out.add(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + CHUNK)));
        }
        return out;
    }

    private byte[] handle(int cmd, byte[] p, boolean whole) {
        if (!whole) {
            return answer(cmd, BAD_FRAME);
        }
        switch (cmd) {
            case 0x01:
                return answer(cmd, OK, 1, 2, 3);
            case 0x06: {
                Key key = keys.get(p.length > 0 ? p[0] & 0xFF : -1);
                if (key == null) {
                    return answer(cmd, NO_SUCH_KEY);
                }
                sessionSlot = p[0] & 0xFF;
                temporary = new byte[16];
                random.nextBytes(temporary);
                byte[] data = new byte[26];
                System.arraycopy(AesCipher.encrypt(temporary, key.original), 0, data, 0, 16);
                data[16] = (byte) sessionSlot;
                data[17] = (byte) key.type;
                System.arraycopy(toBytes8(clockMinutes()), 0, data, 18, 8);
                return answer(cmd, OK, data);
            }
            case 0x0B:
                return answer(cmd, OK, battery);
            default:
                break;
        }
        if (cmd == 0x03 || cmd == 0x04 || cmd == 0x0F) {
            if (temporary == null) {
                return answer(cmd, WRONG_KEY);
            }
            return sessionCommand(cmd);
        }
        if (p.length < 16 || temporary == null || !keys.containsKey(sessionSlot)
                || !Arrays.equals(Arrays.copyOf(p, 16), AesCipher.encrypt(keys.get(sessionSlot).virtual, temporary))) {
            return answer(cmd, WRONG_KEY);
        }
        switch (cmd) {
            case 0x02:
                clockMinutes = fromBytes(p, 16, 8);
                clockSetAt = System.currentTimeMillis();
                return answer(cmd, OK);
            case 0x05: {
                Key key = keys.get(p[16] & 0xFF);
                if (key == null) {
                    return answer(cmd, NO_SUCH_KEY);
                }
                key.start = fromBytes(p, 17, 8);
                key.end = fromBytes(p, 25, 8);
                return answer(cmd, OK);
            }
            case 0x07:
            case 0x09: {
                int slot = p[48] & 0xFF;
                if (cmd == 0x09 && !keys.containsKey(slot)) {
                    return answer(cmd, NO_SUCH_KEY);
                }
                Key key = new Key();
                key.virtual = AesCipher.decrypt(Arrays.copyOfRange(p, 16, 32), temporary);
                key.original = AesCipher.decrypt(Arrays.copyOfRange(p, 32, 48), temporary);
                key.type = p[49] & 0xFF;
                keys.put(slot, key);
                return answer(cmd, OK);
            }
            case 0x08:
                return answer(cmd, keys.remove(p[16] & 0xFF) == null ? NO_SUCH_KEY : OK);
            case 0x0A: {
                Key key = keys.get(sessionSlot);
                long now = clockMinutes();
                if (key.end != 0 && (now < key.start || now > key.end)) {
                    return answer(cmd, OUT_OF_TIME);
                }
                opened++;
                records.add(new long[]{sessionSlot, key.type, now});
                return answer(cmd, OK);
            }
            case 0x0C:
                reset();
                return answer(cmd, OK);
            case 0x0D:
            case 0x0E:
                pendingFinger = cmd == 0x0D ? (int) fromBytes(p, 16, 2) : -1 - (int) fromBytes(p, 16, 2);
                pendingQueries = 1;
                return answer(cmd, OK);
            default:
                return answer(cmd, BAD_FRAME);
        }
    }

    private byte[] sessionCommand(int cmd) {
        switch (cmd) {
            case 0x03: { // the unlock records: start time, then 4 bytes each
                long base = records.isEmpty() ? clockMinutes() : records.get(0)[2];
                byte[] data = new byte[8 + 4 * records.size()];
                System.arraycopy(toBytes8(base), 0, data, 0, 8);
                for (int i = 0; i < records.size(); i++) {
                    long[] r = records.get(i);
                    int diff = (int) (r[2] - base);
                    data[8 + 4 * i] = (byte) r[0];
                    data[9 + 4 * i] = (byte) ((r[1] << 4) | ((diff >> 16) & 0x0F));
                    data[10 + 4 * i] = (byte) (diff >> 8);
                    data[11 + 4 * i] = (byte) diff;
                }
                return answerRaw(cmd, data);
            }
            case 0x04:
                records.clear();
                return answer(cmd, OK);
            default: { // 0x0F: result of the last fingerprint command, 0xFF while the finger is still being read
                int index = pendingFinger >= 0 ? pendingFinger : -1 - pendingFinger;
                int result = 0xFF;
                if (pendingQueries > 0) {
                    pendingQueries--;
                } else {
                    result = OK;
                    if (pendingFinger >= 0) {
                        fingerprints.add(pendingFinger);
                    } else {
                        fingerprints.remove(index);
                    }
                }
                return answer(cmd, OK, index >> 8, index, result);
            }
        }
    }

    private static byte[] answer(int cmd, int code, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return answer(cmd, code, bytes);
    }

    private static byte[] answer(int cmd, int code, byte[] data) {
        byte[] all = new byte[data.length + 1];
        all[0] = (byte) code;
        System.arraycopy(data, 0, all, 1, data.length);
        return answerRaw(cmd, all);
    }

    private static byte[] answerRaw(int cmd, byte[] data) {
        byte[] out = new byte[8 + data.length];
        out[0] = 'b';
        out[1] = 'i';
        out[2] = 'c';
        out[3] = 'l';
        out[4] = (byte) data.length;
        out[6] = '!';
        out[7] = (byte) cmd;
        System.arraycopy(data, 0, out, 8, data.length);
        return out;
    }

    private static byte[] toBytes8(long value) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    private static long fromBytes(byte[] b, int from, int len) {
        long v = 0;
        for (int i = from; i < from + len; i++) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }
}
