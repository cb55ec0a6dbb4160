/*
 * Holds a device's raw identifier bytes and type, along with a name, a validity value stamped with
 * a time, a usability status and raw status bytes. A validity counts only while its time plus a
 * timeout has not passed. update sets name, validity and time together so the three stay
 * consistent.
 */
package unnamed;

public abstract class BaseDevice {

    protected byte[] data;
    protected int type;

    private String name;
    // 日期戳
    private long time = 0;
    private int validity;
    // 状态持有
    private int status = 0;

    private byte[] statusBytes;

    public BaseDevice(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Decodes the bytes with the platform default charset; a null array gives "-".
     */
    public final String getIdString() {
        if (this.data == null) return "-";

        return new String(this.data);
    }

    public String getKey() {
        return getIdString();
    }

    public final String getName() {
        return name;
    }

    public final void setName(String targetName) {
        name = targetName;
    }

    /**
     * Only status values 0 and 6 count as usable; a fresh device starts at 0 and is therefore
     * usable.
     */
    public final boolean isUsable() {
        if (status == 0) return true;

        if (status == 6) return true;

        return false;
    }

    public final void setStatus(int targetStatus) {
        status = targetStatus;
    }

    public final long getTime() {
        return this.time;
    }

    /**
     * A zero validity is never valid, and a null timeout falls back to DeviceConfig.getTimeout().
     * With time 1000 and timeout 32000, the device stays valid up to and including clock time
     * 33000.
     */
    public final boolean isValid(Long timeout) {
        if (this.validity == 0) {
            return false;
        }

        if (timeout == null) {
            timeout = DeviceConfig.getTimeout();
        }

        if (this.time + timeout >= System.currentTimeMillis()) {

            return true;
        }
        return false;
    }

    public final int getValidity(Long timeout) {
        if (!this.isValid(timeout)) {
            return 0;
        }
        return this.validity;
    }

    public final void update(String targetName, int targetValidity, long targetTime) {
        name = targetName;
        validity = targetValidity;
        time = targetTime;
    }

    /**
     * Returns the first status byte when it is 0, 1 or 2, and 0 for null bytes or any other value.
     */
    public final int getStatusCode() {
        if (statusBytes == null) {
            return 0;
        }

        if (statusBytes[0] == 0) {
            return 0;
        }

        if (statusBytes[0] == 1) {
            return 1;
        }

        if (statusBytes[0] == 2) {
            return 2;
        }

        return 0;
    }

    public final byte[] getStatusBytes() {
        return statusBytes;
    }

    public final void setStatusBytes(byte[] targetStatusBytes) {
        statusBytes = targetStatusBytes;
    }

}
