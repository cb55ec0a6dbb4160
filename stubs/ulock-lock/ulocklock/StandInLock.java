// Stand-in for a lock of the SDK's BLE family (a device, not to be had here): what it advertises
// while not yet activated, and its side of the activation over the GATT service's frames
// ([type][len][payload]): the public key request (type 1) and the ECIES key exchange (type 2),
// after which it hands out its broadcast id and keys. Tests connect it to Robolectric's Bluetooth
// shadows. Once activated it advertises its broadcast id and, for a code that is the last key
// info's nonce under one of its keys (AES-ECB), opens (frames 6 and 11), locks (10), runs data
// commands (22: logs, user ids, users and user types, passwords, fingerprints, language, clock)
// and sets local time (18);
// the owner key under ECIES (8) resets it.
package ulocklock;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.crypto.parsers.ECIESPublicKeyParser;
import org.bouncycastle.math.ec.ECPoint;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInLock {
    /** The lock's GATT service e9060001-5079-4bcc-b047-94586edd7b4e, bytes in air order. */
    private static final byte[] SERVICE_UUID = {78, 123, -35, 110, 88, -108, 71, -80, -52, 75, 121, 80, 1, 0, 6, -23};
    private static final byte[] DEFAULT_CODE = {'8', '8', '8', '8', '8', '8'};
    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp192r1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    public final String address;
    public final String name;
    /** Model bytes of the manufacturer field (bytes 2-3). */
    public final byte[] model;
    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private AsymmetricCipherKeyPair keyPair;
    protected byte[] nonce;

    /** Set by a completed activation: broadcast id (8), owner key (8), family keys, guest key (8). */
    public byte[] broadcastId;
    public byte[] ownerKey;
    public byte[][] familyKeys;
    public byte[] guestKey;

    public StandInLock(String address, String name, byte[] model) {
        this.address = address;
        this.name = name;
        this.model = model;
    }

    public boolean isActivated() {
        return broadcastId != null;
    }

    /**
     * The scan record: flags, the service UUID (type 3), the local name (type 9) and a 10-byte
     * manufacturer field (type 0xFF) whose address part beyond the first two bytes is zero until
     * the lock is activated.
     */
    public byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + SERVICE_UUID.length + 2 + nameBytes.length + 2 + 10];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (1 + SERVICE_UUID.length);
        record[i++] = 0x03;
        System.arraycopy(SERVICE_UUID, 0, record, i, SERVICE_UUID.length);
        i += SERVICE_UUID.length;
        record[i++] = (byte) (1 + nameBytes.length);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 11;
        record[i++] = (byte) 0xFF;
        byte[] id = isActivated() ? broadcastId : factoryId();
        record[i++] = id[0];
        record[i++] = id[1];
        record[i++] = model[0];
        record[i++] = model[1];
        System.arraycopy(id, 2, record, i, 6);
        return record;
    }

    /** The GATT service the lock offers, its write and its notify characteristic. */
    public java.util.UUID[] gattUuids() {
        return new java.util.UUID[] {java.util.UUID.fromString("e9060001-5079-4bcc-b047-94586edd7b4e"),
                java.util.UUID.fromString("e9060002-5079-4bcc-b047-94586edd7b4e"),
                java.util.UUID.fromString("e9060003-5079-4bcc-b047-94586edd7b4e")};
    }

    /** The id advertised before activation: its second byte is the device kind (0xFE a gateway). */
    protected byte[] factoryId() {
        return new byte[] {0x01, 0x00, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Bytes written to the lock's write characteristic (frames may come in pieces). Returns the
     * replies to send on the notify characteristic, whole frames, possibly none.
     */
    public synchronized List<byte[]> receive(byte[] chunk) {
        pending.write(chunk, 0, chunk.length);
        List<byte[]> replies = new ArrayList<>();
        byte[] buf = pending.toByteArray();
        int offset = 0;
        while (buf.length - offset >= 2 && buf.length - offset >= 2 + (buf[offset + 1] & 0xff)) {
            int len = buf[offset + 1] & 0xff;
            byte[] reply = handle(buf[offset], Arrays.copyOfRange(buf, offset + 2, offset + 2 + len));
            if (reply != null) {
                replies.add(reply);
            }
            offset += 2 + len;
        }
        pending.reset();
        pending.write(buf, offset, buf.length - offset);
        return replies;
    }

    protected byte[] handle(byte type, byte[] payload) {
        if (type == 1) {
            return publicKey();
        }
        if ((type == 6 || type == 10 || type == 11) && isActivated() && nonce != null) {
            return open(type, payload);
        }
        if (type == 22 && isActivated() && nonce != null) {
            return transfer(payload);
        }
        if (type == 18 && isActivated() && nonce != null) {
            return localTime(payload);
        }
        if (type == 8 && isActivated() && keyPair != null) {
            return reset(payload);
        }
        if (type == 2 && !isActivated() && keyPair != null) {
            return activate(payload);
        }
        return null;
    }

    /** Key info (type 1): public X and Y in wire order (reversed), then an 8-byte nonce. */
    private byte[] publicKey() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        keyPair = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().normalize();
        nonce = bytes(8);
        byte[] frame = new byte[2 + 24 + 24 + 8];
        frame[0] = 1;
        frame[1] = (byte) (frame.length - 2);
        System.arraycopy(wire(q.getAffineXCoord().toBigInteger()), 0, frame, 2, 24);
        System.arraycopy(wire(q.getAffineYCoord().toBigInteger()), 0, frame, 26, 24);
        System.arraycopy(nonce, 0, frame, 50, 8);
        return frame;
    }

    /**
     * The key exchange (type 2): ECIES to the lock's key of the 12-byte header (default code) and
     * the nonce. The reply: result 0, a spare byte, broadcast id, owner key, family keys, guest key.
     */
    private byte[] activate(byte[] cipherText) {
        byte[] plain;
        try {
            IESEngine engine = new IESEngine(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA256Digest()),
                    new HMac(new SHA256Digest()));
            engine.init(keyPair.getPrivate(), new IESParameters(null, null, 256), new ECIESPublicKeyParser(DOMAIN));
            plain = engine.processBlock(cipherText, 0, cipherText.length);
        } catch (Exception e) {
            return new byte[] {2, 2, 1, 0};
        }
        if (plain.length != 20 || !Arrays.equals(Arrays.copyOf(plain, 6), DEFAULT_CODE)
                || !Arrays.equals(Arrays.copyOfRange(plain, 12, 20), nonce)) {
            return new byte[] {2, 2, 1, 0};
        }
        broadcastId = bytes(8);
        broadcastId[1] = model[0];
        ownerKey = bytes(8);
        familyKeys = new byte[][] {bytes(8), bytes(8)};
        guestKey = bytes(8);
        log.clear();
        record(0, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(2 + 8 + 8 + 16 + 8);
        out.write(0);
        out.write(0);
        out.write(broadcastId, 0, 8);
        out.write(ownerKey, 0, 8);
        for (byte[] k : familyKeys) {
            out.write(k, 0, 8);
        }
        out.write(guestKey, 0, 8);
        return out.toByteArray();
    }

    /** Unlocks made, locks made: what a test can read off the lock. */
    public int unlocks, locks;

    /**
     * Unlock (6, 11) or lock (10): key index byte, then the nonce (zero-padded to 16) encrypted
     * with one of the lock's keys (zero-padded to 16). The reply: status 0 and the battery level,
     * or status -5 (ineffective key). A nonce serves once.
     */
    private byte[] open(byte type, byte[] payload) {
        boolean match = payload.length == 17 && codeMatches(payload);
        nonce = null;
        if (match && type == 10) {
            locks++;
        } else if (match) {
            unlocks++;
        }
        if (match) {
            record(payload[0], type == 10 ? 2 : 1);
        }
        byte status = match ? 0 : (byte) -5;
        return type == 6 ? new byte[] {type, 2, status, 90} : new byte[] {type, 3, status, 90, 0};
    }

    /** Ids of the users enrolled at the lock (passwords, fingerprints, cards). */
    public final java.util.Set<Integer> users = new java.util.TreeSet<>();
    public final java.util.Map<Integer, String> passwords = new java.util.HashMap<>();
    public final java.util.Set<Integer> fingerprints = new java.util.TreeSet<>();
    /** Kind of each user: 1 password, 2 fingerprint (the order of their commands, 0xDD and 0xDE). */
    public int typeOf(int id) {
        return passwords.containsKey(id) ? 1 : fingerprints.contains(id) ? 2 : 0;
    }

    /** Index of the language of the lock's voice prompts. */
    public int language;

    private int newUser() {
        int id = 1;
        while (users.contains(id)) {
            id++;
        }
        return id;
    }

    /**
     * The lock's log: per event an 11-byte record, its number (2), length 8, user (the opening key's
     * first byte, 0 for the activation), event (1 unlock, 2 lock, 3 activated), rfid 0 (2), seconds
     * (4); numbers big-endian.
     */
    private final List<byte[]> log = new ArrayList<>();

    private void record(int user, int event) {
        log.add(java.nio.ByteBuffer.allocate(11).putShort((short) log.size()).put((byte) 8).put((byte) user)
                .put((byte) event).putShort((short) 0).putInt((int) (System.currentTimeMillis() / 1000)).array());
    }

    /**
     * Data transfer (type 22): key index and code as for unlocking, then [count][command][args].
     * Command 0xDF reads log records (start index, count: two bytes each), 0xDB reads the ids of
     * the users enrolled (from a first id, a count: two bytes each; answers two bytes an id),
     * 0xDC deletes a user (id: two bytes; status 1 if the lock has no such user) or, with the high
     * bit set, every user of a type (see typeOf; answers the type and the number deleted, status 1
     * if none), 0xDD sets a user's password (id, 0
     * for a new user; length; password), 0xDE enrols a fingerprint (id, 0 for a new user; answers the
     * id in four bytes, little-endian), 0xD0 1
     * sets the language (index), 0xAC sets the clock (seconds: four bytes). The reply:
     * [22][len][status][command][data]; status 2 for a command this lock does not know, -5 for a
     * wrong code.
     */
    private byte[] transfer(byte[] payload) {
        boolean match = payload.length >= 19 && codeMatches(payload);
        nonce = null;
        if (!match) {
            return new byte[] {22, 1, (byte) -5};
        }
        byte command = payload[18];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(command);
        byte status = 0;
        if (command == (byte) 0xDF && payload.length >= 23) {
            int start = ((payload[19] & 0xff) << 8) | (payload[20] & 0xff);
            int count = ((payload[21] & 0xff) << 8) | (payload[22] & 0xff);
            for (int i = start; i < start + count && i < log.size(); i++) {
                data.write(log.get(i), 0, 11);
            }
        } else if (command == (byte) 0xDB && payload.length >= 23) {
            int start = ((payload[19] & 0xff) << 8) | (payload[20] & 0xff);
            int count = ((payload[21] & 0xff) << 8) | (payload[22] & 0xff);
            for (int id : users) {
                if (id >= start && count-- > 0) {
                    data.write(id >> 8);
                    data.write(id);
                }
            }
        } else if (command == (byte) 0xDC && payload.length >= 21 && (payload[19] & 0x80) != 0) {
            int type = ((payload[19] & 0x7f) << 8) | (payload[20] & 0xff);
            int removed = 0;
            for (Integer id : new ArrayList<>(users)) {
                if (typeOf(id) == type) {
                    users.remove(id);
                    passwords.remove(id);
                    fingerprints.remove(id);
                    removed++;
                }
            }
            data.write(payload, 19, 2);
            data.write(removed);
            status = removed == 0 ? (byte) 1 : 0;
        } else if (command == (byte) 0xDC && payload.length >= 21) {
            int id = ((payload[19] & 0xff) << 8) | (payload[20] & 0xff);
            if (users.remove(Integer.valueOf(id))) {
                data.write(payload, 19, 2);
            } else {
                status = 1;
            }
        } else if (command == (byte) 0xDD && payload.length >= 22 && payload.length >= 22 + (payload[21] & 0xff)) {
            int id = ((payload[19] & 0xff) << 8) | (payload[20] & 0xff);
            id = id == 0 ? newUser() : id;
            users.add(id);
            passwords.put(id, new String(payload, 22, payload[21] & 0xff, StandardCharsets.UTF_8));
            data.write(id >> 8);
            data.write(id);
        } else if (command == (byte) 0xDE && payload.length >= 21) {
            int id = ((payload[19] & 0xff) << 8) | (payload[20] & 0xff);
            id = id == 0 ? newUser() : id;
            users.add(id);
            fingerprints.add(id);
            data.write(java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(id).array(), 0, 4);
        } else if (command == (byte) 0xAC && payload.length >= 23) {
            clockSeconds = java.nio.ByteBuffer.wrap(payload, 19, 4).getInt() & 0xffffffffL;
        } else if (command == (byte) 0xD0 && payload.length >= 21 && payload[19] == 1) {
            language = payload[20] & 0xff;
            data.write(language);
        } else {
            status = 2;
        }
        byte[] out = new byte[3 + data.size()];
        out[0] = 22;
        out[1] = (byte) (1 + data.size());
        out[2] = status;
        System.arraycopy(data.toByteArray(), 0, out, 3, data.size());
        return out;
    }

    /** The lock's clock as set by the app: seconds (0xAC), and local time "yyMMddHHmmss" with the weekday (frame 18). */
    public long clockSeconds;
    public String localTime;
    public int weekday;

    /**
     * Local time (type 18): key index and code as for unlocking, then seven BCD bytes: seconds,
     * minutes, hours, day, weekday, month, year. The reply: [18][1][state].
     */
    private byte[] localTime(byte[] payload) {
        boolean match = payload.length == 24 && codeMatches(payload);
        nonce = null;
        if (!match) {
            return new byte[] {18, 1, (byte) -5};
        }
        StringBuilder time = new StringBuilder();
        for (int i : new int[] {23, 22, 20, 19, 18, 17}) {
            time.append(String.format("%02x", payload[i] & 0xff));
        }
        localTime = time.toString();
        weekday = payload[21];
        return new byte[] {18, 1, 0};
    }

    /** Key index byte then the nonce (zero-padded to 16) under one of the lock's keys. */
    protected boolean codeMatches(byte[] payload) {
        boolean match = false;
        if (payload.length >= 17) {
            List<byte[]> keys = new ArrayList<>(Arrays.asList(familyKeys));
            keys.add(ownerKey);
            keys.add(guestKey);
            byte[] expected = Arrays.copyOf(nonce, 16);
            for (byte[] key : keys) {
                if (key[0] == payload[0] && Arrays.equals(expected, decrypt(key, Arrays.copyOfRange(payload, 1, 17)))) {
                    match = true;
                }
            }
        }
        return match;
    }

    /**
     * Reset (type 8): ECIES to the lock's key of the owner key followed by the nonce. With the
     * right owner key the lock forgets its id and keys (back to factory state); reply [8][1][result].
     */
    private byte[] reset(byte[] cipherText) {
        byte[] plain = null;
        try {
            IESEngine engine = new IESEngine(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA256Digest()),
                    new HMac(new SHA256Digest()));
            engine.init(keyPair.getPrivate(), new IESParameters(null, null, 256), new ECIESPublicKeyParser(DOMAIN));
            plain = engine.processBlock(cipherText, 0, cipherText.length);
        } catch (Exception ignored) {
        }
        boolean match = plain != null && plain.length >= ownerKey.length + 8
                && Arrays.equals(Arrays.copyOfRange(plain, plain.length - 8, plain.length), nonce)
                && Arrays.equals(Arrays.copyOf(ownerKey, plain.length - 8), Arrays.copyOf(plain, plain.length - 8));
        nonce = null;
        if (!match) {
            return new byte[] {8, 1, (byte) -5};
        }
        broadcastId = null;
        ownerKey = null;
        familyKeys = null;
        guestKey = null;
        return new byte[] {8, 1, 0};
    }

    protected static byte[] decrypt(byte[] key, byte[] data) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** A 24-byte coordinate, least significant byte first. */
    private static byte[] wire(BigInteger value) {
        byte[] be = value.toByteArray();
        byte[] out = new byte[24];
        for (int i = 0; i < 24 && i < be.length; i++) {
            out[i] = be[be.length - 1 - i];
        }
        return out;
    }
}
