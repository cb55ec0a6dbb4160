/*
 * Lock info with a validity window, startTime2 to endTime in epoch ms, and an enabled flag,
 * passing type 3 and lock type 2 upward. isStarted and isExpired compare the window with the
 * current time, and isExpired also honors expiredFlag, which getKey sets once the end has passed.
 * getKey returns the base key unchanged unless wrongCode is set.
 */
package unnamed;

public final class TimedLockInfo extends LockInfoBase {
    public boolean enabled = true;
    public boolean expiredFlag = false;
    public byte[] data2;
    public String code;
    public long startTime2;
    public long endTime;

    public TimedLockInfo(byte[] id, byte[] mac, String name, int type, String keyId, byte[] data2, String code, long startTime, long endTime) {
        super(id, mac, name, 3, 2, keyId);
        this.data2 = data2;
        this.code = code;
        this.startTime2 = startTime;
        this.endTime = endTime;
    }

    public final boolean isExpired() {
        return this.expiredFlag || this.endTime < System.currentTimeMillis();
    }

    @Override
    public final String getKey() {
        if (!wrongCode) {
            return super.getKey();
        } else if ("1".equals(null)) {
            return lockName == null || "".equals(lockName) ? super.getIdString() : lockName;
        } else {
            // With wrongCode set, the suffix follows the window: before the start "未生效", after the
            // end or with expiredFlag "过期", and a disabled lock adds "离线" to each; e.g. enabled
            // false inside the window gives the base key plus " (离线)".
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis > this.endTime) {
                // Once set, this stays true, so isExpired keeps returning true even if endTime is
                // later moved forward.
                this.expiredFlag = true;
            }
            if (this.enabled) {
                if (currentTimeMillis < this.startTime2) {
                    return super.getKey() + " (未生效)";
                } else if (currentTimeMillis > this.endTime) {
                    return super.getKey() + " (过期)";
                } else if (this.expiredFlag) {
                    return super.getKey() + " (过期)";
                } else {
                    return super.getKey();
                }
            } else if (currentTimeMillis < this.startTime2) {
                return super.getKey() + " (离线,未生效)";
            } else if (currentTimeMillis > this.endTime) {
                return super.getKey() + " (离线,过期)";
            } else if (this.expiredFlag) {
                return super.getKey() + " (离线,过期)";
            } else {
                return super.getKey() + " (离线)";
            }
        }
    }

    public final boolean isStarted() {
        return this.startTime2 <= System.currentTimeMillis();
    }
}
