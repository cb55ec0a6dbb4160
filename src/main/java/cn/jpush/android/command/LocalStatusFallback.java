package cn.jpush.android.command;

/**
 * This process's copy of the push service status and flags, used while the service process is
 * not reachable.
 */
public final class LocalStatusFallback {

    private static volatile int status;
    private static volatile int flags;

    private LocalStatusFallback() {
    }

    public static int getCurrentStatus() {
        return status;
    }

    public static void setCurrentStatus(int newStatus) {
        status = newStatus;
    }

    public static boolean checkStatus(int expected) {
        return status == expected;
    }

    public static int getCurrentFlags() {
        return flags;
    }

    public static synchronized void setFlag(int flag, boolean on) {
        flags = on ? (flags | flag) : (flags & ~flag);
    }

    /** True when every bit of flag is set. */
    public static boolean checkFlags(int flag) {
        return (flags & flag) == flag;
    }

    public static synchronized void reset() {
        status = 0;
        flags = 0;
    }
}
