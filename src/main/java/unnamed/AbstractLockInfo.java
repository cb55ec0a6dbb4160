package unnamed;

/**
 * Every subclass reaches LockBase with the final argument fixed at 1.
 */
public abstract class AbstractLockInfo extends LockBase {
    public AbstractLockInfo(byte[] id, byte[] mac, String name, int type, int lockType) {
        super(id, mac, name, type, 1);
    }
}
