// Stand-in for a gateway of the SDK's BLE lock family (a device, not to be had here). It is
// reached as the lock is (its own GATT service 00000001-..., the same frames) and is activated the
// same way, but advertises itself as a gateway (second id byte 0xFE) and takes the Wi-Fi set-up (frame 15): key
// index byte, the last key info's nonce (zero-padded to 16) under its owner key (AES-ECB), then
// the fields [4][len][network name] and [5][len][password]. The reply is [15][1][status]: 0 when
// set, -5 for a wrong code, 2 when a field is missing.
package ulocklock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInGateway extends StandInLock {
    /** The network the gateway was told to join, null until set. */
    public String ssid, password;

    public StandInGateway(String address, String name) {
        super(address, name, new byte[] {(byte) 0xFE, 0x01});
    }

    /** A gateway offers its own GATT service (00000001-...), write 00000002 and notify 00000003. */
    @Override
    public java.util.UUID[] gattUuids() {
        return new java.util.UUID[] {java.util.UUID.fromString("00000001-0000-1000-8000-00805f9b34fb"),
                java.util.UUID.fromString("00000002-0000-1000-8000-00805f9b34fb"),
                java.util.UUID.fromString("00000003-0000-1000-8000-00805f9b34fb")};
    }

    @Override
    protected byte[] factoryId() {
        return new byte[] {0x01, (byte) 0xFE, 0, 0, 0, 0, 0, 0};
    }

    @Override
    protected byte[] handle(byte type, byte[] payload) {
        if (type == 15 && isActivated() && nonce != null) {
            return setUpWifi(payload);
        }
        return super.handle(type, payload);
    }

    private byte[] setUpWifi(byte[] payload) {
        boolean match = payload.length >= 17 && payload[0] == ownerKey[0]
                && Arrays.equals(Arrays.copyOf(nonce, 16), decrypt(ownerKey, Arrays.copyOfRange(payload, 1, 17)));
        nonce = null;
        if (!match) {
            return new byte[] {15, 1, (byte) -5};
        }
        String name = null, pass = null;
        for (int i = 17; i + 1 < payload.length && i + 2 + (payload[i + 1] & 0xff) <= payload.length; i += 2 + (payload[i + 1] & 0xff)) {
            String value = new String(payload, i + 2, payload[i + 1] & 0xff, StandardCharsets.UTF_8);
            if (payload[i] == 4) {
                name = value;
            } else if (payload[i] == 5) {
                pass = value;
            }
        }
        if (name == null || name.isEmpty() || pass == null) {
            return new byte[] {15, 1, 2};
        }
        ssid = name;
        password = pass;
        return new byte[] {15, 1, 0};
    }
}
