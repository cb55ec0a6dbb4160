package com.sellaren.ulocksdk.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Byte conversions of the SDK. Numbers are written big-endian; hex text is upper case.
 * bytesToString and stringToBytes map each byte to one char (ISO-8859-1), so binary data such as
 * keys and AES output survives the round trip through JSON and files, and ASCII names read back
 * with String.getBytes().
 */
public final class ByteUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** Length of an ECC coordinate in bytes. */
    private static final int KEY_LENGTH = 24;

    private ByteUtils() {
    }

    public static byte toByte(int value) {
        return (byte) (value & 0xff);
    }

    /** The low {@code length} bytes of value, most significant first. */
    public static byte[] toBytes(int value, int length) {
        byte[] ret = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            ret[i] = (byte) (value & 0xff);
            value >>>= 8;
        }
        return ret;
    }

    public static byte[] intToBytes(int value, int length) {
        return toBytes(value, length);
    }

    /** Eight bytes, most significant first. */
    public static byte[] longToBytes(long value) {
        byte[] ret = new byte[8];
        for (int i = 7; i >= 0; i--) {
            ret[i] = (byte) (value & 0xff);
            value >>>= 8;
        }
        return ret;
    }

    public static String byteToHex(byte b) {
        return new String(new char[]{HEX[(b >> 4) & 0x0f], HEX[b & 0x0f]});
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return builder.toString();
    }

    public static String toHex(byte[] data) {
        return toHexString(data);
    }

    public static String bytesToHex(byte[] data) {
        return toHexString(data);
    }

    /** Hex bytes separated by spaces, sixteen to a line. */
    public static String toHexDump(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(i % 16 == 0 ? '\n' : ' ');
            }
            builder.append(byteToHex(data[i]));
        }
        return builder.toString();
    }

    /** A lock's reply as readable text: its bytes in hex, separated by spaces. */
    public static String toText(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(byteToHex(data[i]));
        }
        return builder.toString();
    }

    /** Hex text (either case, optional spaces) to bytes; null for odd or non-hex text. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            return null;
        }
        byte[] ret = new byte[s.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            ret[i] = (byte) ((hi << 4) | lo);
        }
        return ret;
    }

    public static String bytesToString(byte[] data) {
        if (data == null) {
            return null;
        }
        return new String(data, LATIN1);
    }

    public static byte[] stringToBytes(String text) {
        if (text == null) {
            return null;
        }
        return text.getBytes(LATIN1);
    }

    /** MD5 of the bytes as hex text, for file names. */
    public static String hashHex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHexString(digest.digest(data == null ? new byte[0] : data));
        } catch (Exception e) {
            return toHexString(data);
        }
    }

    /**
     * A key from the ECC library, which hands out ASCII hex text with the bytes in reverse order
     * (see ECCUtil.encodeReversedHex), as the key bytes in wire order. A trailing NUL is ignored.
     */
    public static byte[] transform(byte[] reversedHexText) {
        if (reversedHexText == null) {
            return null;
        }
        int length = reversedHexText.length;
        while (length > 0 && reversedHexText[length - 1] == 0) {
            length--;
        }
        byte[] bytes = hexToBytes(new String(reversedHexText, 0, length, LATIN1));
        if (bytes == null) {
            return null;
        }
        byte[] ret = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ret[bytes.length - 1 - i] = bytes[i];
        }
        return ret;
    }

    /** The key as hex text, left-padded or cut to a 24-byte coordinate. */
    public static String prepareKey(byte[] key) {
        byte[] ret = new byte[KEY_LENGTH];
        if (key != null) {
            int n = Math.min(key.length, KEY_LENGTH);
            System.arraycopy(key, key.length - n, ret, KEY_LENGTH - n, n);
        }
        return toHexString(ret);
    }

    /** Hex text from prepareKey back to the 24 key bytes. */
    public static byte[] toKeyBytes(String keyHex) {
        byte[] bytes = hexToBytes(keyHex);
        return bytes == null ? new byte[KEY_LENGTH] : bytes;
    }
}
