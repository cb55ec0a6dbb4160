// Stand-in for a lock of the SDK's BLE family (a device, not to be had here): what it advertises
// while not yet activated, and its side of the activation over the GATT service's frames
// ([type][len][payload]): the public key request (type 1) and the ECIES key exchange (type 2),
// after which it hands out its broadcast id and keys. Tests connect it to Robolectric's Bluetooth
// shadows. Unlocking and the later commands are not answered yet.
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
    private byte[] nonce;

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
        record[i++] = 0x01;
        record[i++] = 0x00;
        record[i++] = model[0];
        record[i] = model[1];
        return record;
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

    private byte[] handle(byte type, byte[] payload) {
        if (type == 1 && !isActivated()) {
            return publicKey();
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
