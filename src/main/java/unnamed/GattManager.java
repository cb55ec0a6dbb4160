package unnamed;

import java.util.UUID;

/**
 * GATT access by device address, as BleService's manager offers it to the connections. Calls
 * named queue... and enableNotification only queue an operation on BleService; the outcome comes
 * back as a BleService broadcast.
 */
public interface GattManager {

    boolean isBluetoothEnabled();

    boolean connect(String address, int connectMode);

    void disconnect(String address);

    boolean readCharacteristic(String address, GattWriter characteristic);

    boolean discoverServices(String address);

    GattService getService(String address, UUID uuid);

    boolean enableNotification(String address, GattWriter characteristic);

    boolean updateNotification(String address, GattWriter characteristic);

    boolean queueWriteCharacteristic(String address, GattWriter characteristic, String connectionSequenceId);

    boolean writeCharacteristic(String address, GattWriter characteristic);

    boolean queueConnectGatt(String address, int connectMode);

    default boolean isAdapterEnabled() {
        return isBluetoothEnabled();
    }

    /**
     * Queues a write of the value already set on the characteristic.
     */
    default boolean writeCharacteristic(String address, GattWriter characteristic, String connectionSequenceId) {
        return queueWriteCharacteristic(address, characteristic, connectionSequenceId);
    }
}
