/*
 * Stateless AES helpers that turn a raw data block and raw key bytes into ciphertext or plaintext
 * through the JCA Cipher class, with no padding added or removed. Both methods return null when
 * either argument is null, and an empty array when the cipher throws.
 */
package com.britevio.eccalc.ichat.bluetooth;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes加解密
 */
public class AesCipher {

    public static byte[] encrypt(byte[] data, byte[] keyBytes) {
        byte[] encrypted = null;
        if (data != null && keyBytes != null) {
            // Preset to an empty array so that any exception in the try block gives the caller a
            // non-null but empty result instead of null.
            encrypted = new byte[0];

            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding ");
                cipher.init(1, new SecretKeySpec(keyBytes, "AES"));
                encrypted = cipher.doFinal(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return encrypted;
        } else {
            return null;
        }
    }

    public static byte[] decrypt(byte[] data, byte[] keyBytes) {
        byte[] decrypted = null;
        if (data != null && keyBytes != null) {
            decrypted = new byte[0];

            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                // Mode 2 is Cipher.DECRYPT_MODE. With NoPadding the input length must be a
                // multiple of 16 bytes, and the key must be 16, 24 or 32 bytes; otherwise init or
                // doFinal throws and the empty array is returned.
                cipher.init(2, new SecretKeySpec(keyBytes, "AES"));
                decrypted = cipher.doFinal(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return decrypted;
        } else {
            return null;
        }
    }
}
