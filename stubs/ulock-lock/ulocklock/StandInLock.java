// Stand-in for a lock of the SDK's BLE family (a device, not to be had here): what it advertises
// while not yet activated. Tests hand its advertisement to Robolectric's Bluetooth LE scanner shadow.
package ulocklock;

import java.nio.charset.StandardCharsets;

public class StandInLock {
    /** The lock's GATT service e9060001-5079-4bcc-b047-94586edd7b4e, bytes in air order. */
    private static final byte[] SERVICE_UUID = {78, 123, -35, 110, 88, -108, 71, -80, -52, 75, 121, 80, 1, 0, 6, -23};

    public final String address;
    public final String name;
    /** Model bytes of the manufacturer field (bytes 2-3). */
    public final byte[] model;

    public StandInLock(String address, String name, byte[] model) {
        this.address = address;
        this.name = name;
        this.model = model;
    }

    /**
     * The scan record: flags, the service UUID (type 3), the local name (type 9) and a 10-byte
     * manufacturer field (type 0xFF) whose address part beyond the first two bytes is zero until
     * the lock is activated.
     */
    public byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + SERVICE_UUID.length + 2 + nameBytes.length + 2 + 10];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (1 + SERVICE_UUID.length);
        record[i++] = 0x03;
        System.arraycopy(SERVICE_UUID, 0, record, i, SERVICE_UUID.length);
        i += SERVICE_UUID.length;
        record[i++] = (byte) (1 + nameBytes.length);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 11;
        record[i++] = (byte) 0xFF;
        record[i++] = 0x01;
        record[i++] = 0x00;
        record[i++] = model[0];
        record[i] = model[1];
        return record;
    }
}
