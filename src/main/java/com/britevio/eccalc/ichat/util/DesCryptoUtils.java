package com.britevio.eccalc.ichat.util;

import android.util.Base64;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of chat texts, carried as Base64. A key is a text of at least 8
 * characters; only its first 8 bytes count. Messages marked isEncrypt == 1 are encrypted before
 * they are sent and decrypted when they are read, with MESSAGE_KEY.
 */
public class DesCryptoUtils {

    public static final String MESSAGE_KEY = "CHANGEME";

    private static SecretKey key(String key) throws Exception {
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encryptDes(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(key));
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptDes(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(key));
        byte[] out = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Encrypts the content of a message marked for encryption; on failure it stays as it is. */
    public static void encryptMessage(ChatMessage message) {
        if (message == null || message.getIsEncrypt() != 1 || message.getContent() == null) {
            return;
        }
        try {
            message.setContent(encryptDes(message.getContent(), MESSAGE_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Decrypts the content of a message marked as encrypted; on failure it stays as it is. */
    public static void decryptMessage(ChatMessage message) {
        if (message == null || message.getIsEncrypt() != 1 || message.getContent() == null) {
            return;
        }
        try {
            message.setContent(decryptDes(message.getContent(), MESSAGE_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
