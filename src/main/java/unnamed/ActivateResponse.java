/*
 * Parses the type-2 reply that ResponseReader has already read into body. It first requires a zero
 * result byte at index 2. It then splits the bytes from index 4 onward into an 8-byte nonce, an
 * 8-byte iv, a run of 8-byte data blocks and an 8-byte tag, with a 2-byte extra field sometimes
 * placed inside the nonce.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;
import java.lang.reflect.Array;

public class ActivateResponse extends ResponseReader {
    private static final String TAG2 = "cm";

    public byte[] nonce;
    public byte[] iv;
    public byte[][] dataBlocks;
    public byte[] tag;
    private byte[] extraBytes;

    private byte[] scratch = null;

    public ActivateResponse(DataChannel channel) {
        super((byte) 2, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        int tmpLength = bodyLength;
        boolean isDoorLock = false;
        int ret = -1;

        if (tmpLength < 2)
            return false;

        ret = body[2];

        // A nonzero result byte ends parsing before any field is allocated, so the public fields
        // keep whatever they held before.
        if (ret != 0) {
            if (Logger.isEnabled()) Logger.debug(TAG2, "Activate failed: " + ByteUtils.byteToHex(body[2]));
            return false;
        }

        int shift = 0;

        extraBytes = new byte[2];
        nonce = new byte[8];
        iv = new byte[8];
        tag = new byte[8];

        if (Logger.isEnabled()) Logger.debug(TAG2, "bodyLength: " + tmpLength);

        if (tmpLength < (2+8+16))
            return false;

        // two extra bytes after the fixed part mean the nonce is split around them
        int yuShen = ((tmpLength - 2) - 8 - 16) % 8;
        // The remainder is what is left beyond the 26 fixed bytes after whole 8-byte blocks are
        // removed. bodyLength 42 leaves 16, remainder 0, plain nonce; bodyLength 44 leaves 18,
        // remainder 2, split nonce. Any other remainder is only logged and then parsed as unsplit.
        if (yuShen == 0)
            isDoorLock = false;
        else  if (yuShen == 2)
            isDoorLock = true;
        else
            Logger.error(TAG2, "Wrong byte counts.");

        // Integer division drops the 2 extra bytes in the split case, e.g. 18/8 gives 2 blocks of
        // 8 bytes.
        dataBlocks = (byte[][]) Array.newInstance(byte.class, ((tmpLength - 2)-8-16)/8, 8);

        if (isDoorLock) {
            System.arraycopy(body, (0+4+shift), nonce, 0, 2);
            shift += 2;
            System.arraycopy(body, (0+4+shift), extraBytes, 0, 2);
            shift += 2;
            System.arraycopy(body, (0+4+shift), nonce, 2, 6);
            shift += 6;
        }else{
            System.arraycopy(body, (0+4+shift), nonce, 0, 8);
            shift += 8;
        }


        System.arraycopy(body, (0+4+shift), iv, 0, 8);
        shift += 8;

        for(int i=0; i<dataBlocks.length; i++){
            System.arraycopy(body, (0+4+shift), dataBlocks[i], 0, 8);
            shift += 8;
        }

        // The tag follows the last block. With bodyLength 42 the offsets are nonce 4, iv 12,
        // blocks 20 and 28, tag 36, ending at index 43, the last byte of the 44-byte body.
        System.arraycopy(body, (0+4+shift), tag, 0, 8);

        return true;
    }
}
