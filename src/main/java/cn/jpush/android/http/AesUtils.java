/*
 * encrypt and decrypt both build their cipher through the shared cipher helper, so text encrypted
 * here decrypts with the same key. Cipher text travels as Base64, written without line breaks and
 * read with the default flags.
 */
package cn.jpush.android.http;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with PKCS5 padding, Base64 text; the 16-character key also serves as the IV.
 */
public final class AesUtils {

    private AesUtils() {
    }

    public static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String encoded, String key) throws Exception {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(encoded, Base64.DEFAULT)), "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // The key's UTF-8 bytes must be 16, 24 or 32 long or init throws. JPushConfig passes the
        // first 16 characters of the hex app secret.
        byte[] keyBytes = key.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return cipher;
    }
}
