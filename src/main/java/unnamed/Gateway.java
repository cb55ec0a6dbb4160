/*
 * A LockBase with its own key and a reported flag, which UnreportedDeviceManager checks on delete
 * and sets on upload.
 */
package unnamed;

public final class Gateway extends LockBase {
    /**
     * Starts true, so new gateways count as reported.
     */
    public boolean reported = true;
    private byte[] key;

    public Gateway(byte[] data, byte[] broadcastCode, byte[] key, String softwareVersion) {
        super(data, broadcastCode, softwareVersion, 0, 2);
        this.broadcastCode = broadcastCode;
        this.data = data;
        this.key = key;
    }

    public final synchronized void setReported(boolean reported) {
        this.reported = reported;
    }

    public final byte[] getGatewayKey() {
        return key;
    }
}
