/*
 * Lock info that keeps a key byte array, passing fixed type 1 and lock type 2 upward; getKeyBytes
 * returns the stored array itself.
 */
package unnamed;

public final class LockInfoWithKey extends LockInfoBase {
    private byte[] key;

    public LockInfoWithKey(byte[] id, byte[] mac, String name, int type, int lockType, String keyId, byte[] key) {
        super(id, mac, name, 1, 2, keyId);
        this.key = key;
    }

    public final byte[] getKeyBytes() {
        return key;
    }
}
