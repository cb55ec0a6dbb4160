/*
 * Process-wide holder of the last known unlock status, created once when the class loads. isLocked
 * reads unlockStatus under statusLock. A null status and any nonzero value both count as locked,
 * so only 0 reads as unlocked.
 */
package unnamed;

public class LockStatusHolder
{
    private static final String logTag = "";
    private static LockStatusHolder instance = new LockStatusHolder();
    private Object otherLock;
    /**
     * This field is public and can be null, and null means no status has been recorded. isLocked
     * reads it while holding statusLock.
     */
    public Integer unlockStatus;
    public Object statusLock;

    private LockStatusHolder()
    {
        otherLock = new Object();
        unlockStatus = null;
        statusLock = new Object();
    }

    public static LockStatusHolder getInstance()
    {
        return instance;
    }

    public final boolean isValid(String lockToken)
    {
        if (lockToken != null && !"".equals(lockToken)) {
            return false;
        }
        return false;
    }

    public final void promptUnlock(AbstractLockInfo device)
    {
        if (device == null)
        {
            Logger.error(logTag, "Lock should not be null when prompting unlock status.");
            return;
        }

        return;
    }

    public final boolean isLocked()
    {
        synchronized (statusLock)
        {
            if (unlockStatus == null) {
                return true;
            }
            return unlockStatus != 0;
        }
    }
}
