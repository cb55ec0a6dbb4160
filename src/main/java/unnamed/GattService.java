/*
 * Wraps an Android BluetoothGattService so that callers look up its characteristics by UUID and
 * receive them as GattWriter.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * A discovered GATT service; its characteristics are handed out as GattWriter.
 */
public final class GattService {
    final BluetoothGattService androidService;

    public GattService(BluetoothGattService service) {
        this.androidService = service;
    }

    public final GattWriter getCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = androidService.getCharacteristic(uuid);
        // A UUID the service lacks gives null, not an exception, and each call builds a new
        // GattWriter.
        return characteristic == null ? null : new GattWriter(characteristic);
    }
}
