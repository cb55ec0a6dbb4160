/*
 * Generates secp192r1 key pairs, checks that a public key is a point on the curve, and encrypts
 * with ECIES to a public key, all through BouncyCastle. Keys cross the API as NUL-terminated
 * lowercase hex text of 48 digits per value; toHexText writes that form and toPoint reads it back
 * through trimHex. encodeReversedHex turns raw 24-byte, least-significant-first coordinates into
 * the same hex form, so verifyPublicKeyPair can pass them to validatePublicKey. The curve, domain
 * and random source are static and shared by every call.
 */
package com.sellaren.ulocksdk.core.ecc;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.EphemeralKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 椭圆加密算法的公钥，私钥生成，公钥验证
 */
public class ECCUtil {

    /**
     * 生成一对密钥
     */
    public static byte[][] generateKeyPairChar() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // normalize puts the point in affine form, which the affine coordinate getters below need.
        // The returned arrays are X, Y and the private scalar d. Each holds 48 hex digits plus a
        // trailing zero byte (49 bytes), the form validatePublicKey and encryptWithPublicKey
        // accept directly.
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        return new byte[][] {
                toHexText(q.getAffineXCoord().toBigInteger()),
                toHexText(q.getAffineYCoord().toBigInteger()),
                toHexText(d)
        };
    }

    // The elliptic-curve work is done by BouncyCastle on the 192-bit prime curve (24-byte
    // coordinates). Keys travel as NUL-terminated lowercase hex text of the big-endian value,
    // the form encodeReversedHex produces from the lock's reversed wire bytes.
    private static final X9ECParameters CURVE = org.bouncycastle.asn1.sec.SECNamedCurves.getByName("secp192r1");
    /**
     * The domain is built from the named curve's field, base point G, order n and cofactor h. It
     * is used both for key generation and for wrapping a recipient point.
     */
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One coordinate is 24 bytes on this 192-bit curve, so each hex form is 48 digits.
     */
    private static final int COORD_LENGTH = 24;

    /**
     * 公钥校验：坐标须为曲线上的点
     *
     * @return 大于等于 0 表示校验通过
     */
    public static int validatePublicKey(byte[] publicKeyX, byte[] publicKeyY) {
        try {
            // Returns 0 for a curve point. Returns -1 when toPoint rejects the input: null, wrong
            // digit count, a point off the curve, or infinity. Returns -2 when parsing throws; for
            // example, a non-hex character makes BigInteger throw NumberFormatException.
            return toPoint(publicKeyX, publicKeyY) != null ? 0 : -1;
        } catch (RuntimeException e) {
            return -2;
        }
    }

    /**
     * ECIES to the given public key: an ephemeral key (compressed point, 25 bytes), the text
     * XORed with a KDF2/SHA-256 stream from the ECDH secret, and a 32-byte HMAC-SHA256.
     * Null when the key is not a point of the curve.
     */
    public static byte[] encryptWithPublicKey(byte[] plainText, int length, byte[] publicKeyX, byte[] publicKeyY) {
        try {
            ECPoint q = toPoint(publicKeyX, publicKeyY);
            // length may range from 0 to plainText.length, and only the first length bytes are
            // encrypted. A 10-byte text gives 25 + 10 + 32 = 67 output bytes.
            if (q == null || plainText == null || length < 0 || length > plainText.length) {
                return null;
            }
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
            // Each call draws a fresh ephemeral key pair. Its public point is written in
            // compressed form ahead of the ciphertext.
            EphemeralKeyPairGenerator ephemeral = new EphemeralKeyPairGenerator(generator,
                    k -> ((ECPublicKeyParameters) k).getQ().getEncoded(true));
            // Each call builds a new engine, because init stores the keys and parameters in the
            // engine.
            IESEngine engine = newEngine();
            engine.init(new ECPublicKeyParameters(q, DOMAIN), IES_PARAMS, ephemeral);
            return engine.processBlock(plainText, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No derivation or encoding vectors are mixed in. The 256 sets the MAC key size in bits.
     */
    private static final IESParameters IES_PARAMS = new IESParameters(null, null, 256);

    private static IESEngine newEngine() {
        return new IESEngine(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA256Digest()),
                new HMac(DigestFactory.createSHA256()));
    }

    /**
     * Each text must hold exactly 48 hex digits once trailing zero bytes are stripped. A 49-byte
     * toHexText result therefore passes, while a 47-digit value without its leading zero fails.
     */
    private static ECPoint toPoint(byte[] hexX, byte[] hexY) {
        if (hexX == null || hexY == null) {
            return null;
        }
        String x = trimHex(hexX);
        String y = trimHex(hexY);
        if (x.length() != 2 * COORD_LENGTH || y.length() != 2 * COORD_LENGTH) {
            return null;
        }
        ECPoint p = CURVE.getCurve().createPoint(new BigInteger(x, 16), new BigInteger(y, 16));
        // isValid checks that the coordinates satisfy the curve equation. The point at infinity is
        // refused as well.
        return p.isValid() && !p.isInfinity() ? p : null;
    }

    private static String trimHex(byte[] text) {
        int length = text.length;
        // Drops every trailing zero byte, which removes the NUL terminator added by toHexText or
        // verifyPublicKeyPair.
        while (length > 0 && text[length - 1] == 0) {
            length--;
        }
        // ISO-8859-1 maps each byte to exactly one char, so ASCII hex digits come through
        // unchanged.
        return new String(text, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static byte[] toHexText(BigInteger value) {
        String hex = value.toString(16);
        StringBuilder builder = new StringBuilder(2 * COORD_LENGTH + 1);
        // Left-pads with '0' up to 48 digits; for example, a value whose hex is 45 digits gets
        // three leading zeros.
        for (int i = hex.length(); i < 2 * COORD_LENGTH; i++) {
            builder.append('0');
        }
        builder.append(hex);
        // The extra element stays 0 from array initialization and serves as the NUL terminator.
        byte[] text = new byte[builder.length() + 1];
        for (int i = 0; i < builder.length(); i++) {
            text[i] = (byte) builder.charAt(i);
        }
        return text;
    }

    /**
     * 密钥校验正确返回 true，失败返回false
     */
    public static boolean verifyPublicKeyPair(byte[] publicKeyX, byte[] publicKeyY) {
        //保存字符串的 字节数组
        byte[] X = encodeReversedHex(publicKeyX);
        byte[] Y = encodeReversedHex(publicKeyY);
        // A null coordinate, or one that is not exactly 24 bytes, makes the key invalid without
        // any curve check.
        if (X == null || Y == null) {
            return false;
        }
        // 多留一个字节，末尾为 0
        byte[] newX = new byte[X.length + 1];
        byte[] newY = new byte[Y.length + 1];
        System.arraycopy(X, 0, newX, 0, X.length);
        System.arraycopy(Y, 0, newY, 0, Y.length);

        // Only a non-negative result counts as a valid key.
        return validatePublicKey(newX, newY) >= 0;
    }

    /**
     * 将 24 字节的内容倒序后转为十六进制字符串，
     * 生成的byte数组；长度不符时返回 null
     *
     * @param srcs 内容
     */
    public static byte[] encodeReversedHex(byte[] srcs) {

        // Any input other than exactly 24 bytes, including null, yields null.
        if (srcs == null || srcs.length != COORD_LENGTH)
            return null;

        // The input is read least significant byte first, so reversing it makes the hex read
        // big-endian. For example, srcs[0] = 0x0A and srcs[23] = 0x7F give text that starts with
        // "7f" and ends with "0a".
        byte[] tmp_srcs = new byte[srcs.length];

        for (int i = 0; i < srcs.length; i++) {
            tmp_srcs[tmp_srcs.length - 1 - i] = srcs[i];
        }

        StringBuilder stringBuilder = new StringBuilder(64);
        for (int i = 0; i < tmp_srcs.length; i++) {
            // Bytes below 0x10 get a leading zero, so each byte yields exactly two digits and the
            // result is always 48 characters.
            if ((tmp_srcs[i] & 0xff) < 0x10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(Integer.toHexString(0xff & tmp_srcs[i]));
        }
        String jstring = stringBuilder.toString();

        byte[] data = new byte[stringBuilder.length()];

        // Hex digits are ASCII, so each char fits in one byte. No terminator is added here;
        // verifyPublicKeyPair appends one.
        for (int i = 0; i < stringBuilder.length(); i++) {
            data[i] = (byte) jstring.charAt(i);
        }
        return data;
    }

}
