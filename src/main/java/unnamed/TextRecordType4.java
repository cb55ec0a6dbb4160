/*
 * Encodes a string as a type-0x04 record laid out as type byte, length byte, then the UTF-8 bytes,
 * keeping at most the first 255 bytes.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

/**
 * Field of type 4 carrying a UTF-8 string, prefixed by its byte length (cut to 255 bytes).
 */
public final class TextRecordType4 extends MessageField {
    private byte[] data;

    public TextRecordType4(String str) {
        super((byte) 0x04);

        byte[] bytes = null;
        try {
            bytes = str.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null string makes getBytes throw, which is caught. The record then falls back to five
        // bytes: the type followed by four zeros.
        if (bytes == null) {
            data = new byte[5];
            for (int i = 0; i < 5; i++)
                data[i] = 0x00;
            data[0] = type;
            return;
        }

        int lengthByte = bytes.length;
        // The cut counts bytes, not characters: a 300-byte string keeps 255 bytes, giving a
        // 257-byte record.
        if (lengthByte > 0xFF)
            lengthByte = 0xFF;
        data = new byte[lengthByte + 2];
        data[0] = type;
        data[1] = ByteUtils.toByte(lengthByte);
        System.arraycopy(bytes, 0, data, 2, lengthByte);
    }

    @Override
    public int length() {
        return data.length;
    }

    @Override
    public byte[] bytes() {
        return data;
    }
}
