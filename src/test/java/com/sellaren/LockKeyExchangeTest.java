package com.sellaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellaren.ulocksdk.core.ecc.ECCUtil;
import com.sellaren.ulocksdk.util.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.crypto.parsers.ECIESPublicKeyParser;

import unnamed.EccKeyExchangeRequest;

/**
 * The activation's key exchange (ActivateTask: the lock's public key from KeyInfoResponse, then
 * EccKeyExchangeRequest), with ECCUtil doing the elliptic-curve work. The lock's side is played
 * by a key pair in the lock's wire order (24-byte coordinates, bytes reversed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class LockKeyExchangeTest {

    /**
     * What the lock does with the request: ECIES on secp192r1 (compressed ephemeral key,
     * KDF2/SHA-256, HMAC-SHA256), with its private key. Null when it does not open.
     */
    private static byte[] lockDecrypts(byte[] cipherText, byte[] privateKeyText) {
        try {
            X9ECParameters curve = SECNamedCurves.getByName("secp192r1");
            ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
            BigInteger d = new BigInteger(new String(privateKeyText, "ISO-8859-1").trim(), 16);
            IESEngine engine = new IESEngine(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA256Digest()),
                    new HMac(new SHA256Digest()));
            engine.init(new ECPrivateKeyParameters(d, domain), new IESParameters(null, null, 256),
                    new ECIESPublicKeyParser(domain));
            return engine.processBlock(cipherText, 0, cipherText.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** A lock's key pair: {wire X, wire Y, private key text}. */
    private static byte[][] lockKeys() {
        byte[][] pair = ECCUtil.generateKeyPairChar();
        return new byte[][] {ByteUtils.transform(pair[0]), ByteUtils.transform(pair[1]), pair[2]};
    }

    @Test
    public void keyExchangeReachesTheLockOnly() {
        byte[][] lock = lockKeys();
        byte[] code = {'8', '8', '8', '8', '8', '8'};
        byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] body = new EccKeyExchangeRequest(code, nonce, lock[0], lock[1]).getBody();

        assertEquals(2, body[0]);
        assertEquals(body.length - 2, body[1] & 0xff);
        byte[] plain = lockDecrypts(Arrays.copyOfRange(body, 2, body.length), lock[2]);
        byte[] expected = new byte[20];
        System.arraycopy(code, 0, expected, 0, 6);
        System.arraycopy(nonce, 0, expected, 12, 8);
        assertArrayEquals(expected, plain);
        // Another lock's key cannot open it.
        assertNull(lockDecrypts(Arrays.copyOfRange(body, 2, body.length), lockKeys()[2]));
    }

    @Test
    public void keyOffTheCurveIsRefused() {
        byte[][] lock = lockKeys();
        byte[] y = lock[1].clone();
        y[0] ^= 1;
        assertFalse(ECCUtil.verifyPublicKeyPair(lock[0], y));
        assertTrue(ECCUtil.verifyPublicKeyPair(lock[0], lock[1]));
        assertNull(new EccKeyExchangeRequest(new byte[6], new byte[8], lock[0], y).getBody());
    }
}
