package com.sellaren.ulocksdk.core.ecc;

/**
 * 椭圆加密算法的公钥，私钥生成，公钥验证
 */
public class ECCUtil {

    /**
     * 生成一对密钥
     */
    public static native byte[][] generateKeyPairChar();

    static { //加载动态库
        ECCUtil.class.getSimpleName();
        System.loadLibrary("ecc");

    }

    /**
     * native对应的函数方法
     *
     * @return 大于等于 0 表示校验通过
     */
    public static native int validatePublicKey(byte[] publicKeyX, byte[] publicKeyY);

    public static native byte[] encryptWithPublicKey(byte[] plainText, int length, byte[] publicKeyX, byte[] publicKeyY);

    /**
     * 密钥校验正确返回 true，失败返回false
     */
    public static boolean verifyPublicKeyPair(byte[] publicKeyX, byte[] publicKeyY) {
        //保存字符串的 字节数组
        byte[] X = encodeReversedHex(publicKeyX);
        byte[] Y = encodeReversedHex(publicKeyY);
        // 多留一个字节，末尾为 0
        byte[] newX = new byte[X.length + 1];
        byte[] newY = new byte[Y.length + 1];
        System.arraycopy(X, 0, newX, 0, X.length);
        System.arraycopy(Y, 0, newY, 0, Y.length);

        // Only a non-negative native result counts as a valid key.
        return validatePublicKey(newX, newY) >= 0;
    }

    /**
     * 将 24 字节的内容倒序后转为十六进制字符串，
     * 生成的byte数组；长度不符时返回 null
     *
     * @param srcs 内容
     */
    public static byte[] encodeReversedHex(byte[] srcs) {

        if (srcs == null || srcs.length != 24)
            return null;

        // The bytes are reversed first: srcs[0] lands at index 23 and srcs[23] at index 0.
        byte[] tmp_srcs = new byte[srcs.length];

        for (int i = 0; i < srcs.length; i++) {
            tmp_srcs[tmp_srcs.length - 1 - i] = srcs[i];
        }

        StringBuilder stringBuilder = new StringBuilder(64);
        for (int i = 0; i < tmp_srcs.length; i++) {
            // Values below 0x10 get a leading zero so each byte always gives two hex digits, e.g.
            // 0x0a becomes "0a", and 24 bytes become 48 characters.
            if ((tmp_srcs[i] & 0xff) < 0x10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(Integer.toHexString(0xff & tmp_srcs[i]));
        }
        String jstring = stringBuilder.toString();

        byte[] data = new byte[stringBuilder.length()];

        // Hex digits are ASCII, so the char-to-byte cast keeps them, giving 48 bytes of lowercase
        // hex text.
        for (int i = 0; i < stringBuilder.length(); i++) {
            data[i] = (byte) jstring.charAt(i);
        }
        return data;
    }

}
