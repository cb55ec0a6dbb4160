/*
 * Forwards id, MAC, name and type to AbstractLockInfo with the lock-type argument fixed at 1.
 */
package unnamed;

public class LockInfoBase extends AbstractLockInfo {
    public LockInfoBase(byte[] id, byte[] mac, String name, int type, int lockType, String keyId) {
        super(id, mac, name, type, 1);
    }
}
