/*
 * Turns Android GATT callbacks into calls on the owning BleGattManager's bleService, each keyed by
 * the device address. A failed status on a read, write, service discovery or descriptor write is
 * reported as onOperationComplete with false; a success goes to the matching handler. A successful
 * connection queues a service-discovery operation. A failed connection status or a disconnect
 * tears the link down. The platform delivers these callbacks on a Bluetooth binder thread, not the
 * main thread.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.sellaren.ulocksdk.util.ByteUtils;

final class GattCallback extends BluetoothGattCallback {
    /**
     * Manager whose bleService receives every event and whose disconnect closes the link for an
     * address.
     */
    private BleGattManager bleDevice;

    GattCallback(BleGattManager bleDevice) {
        super();
        this.bleDevice = bleDevice;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String address = gatt.getDevice().getAddress();
        if(Logger.isEnabled()) {
            Logger.debug(BleGattManager.TAG, "onCharacteristicChanged " + address);
            // The changed value is hex-logged only when logging is enabled; it is forwarded in
            // every case.
            Logger.debug(BleGattManager.TAG, ByteUtils.toHexString(characteristic.getValue()));
        }

        this.bleDevice.bleService.onCharacteristicChanged(address, characteristic.getUuid().toString(), characteristic.getValue());
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String address = gatt.getDevice().getAddress();
        if(Logger.isEnabled()) {
            Logger.info(BleGattManager.TAG, "onCharacteristicRead " + address + " status " + status);
        }

        // A failed read is reported as an incomplete operation and its value is not delivered.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            this.bleDevice.bleService.onOperationComplete(address, GattOperation.GattOperationType.READ_CHARACTERISTIC, false);
        }
        else {
            this.bleDevice.bleService.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic.getUuid().toString(), status, characteristic.getValue());
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String address = gatt.getDevice().getAddress();
        if(Logger.isEnabled()) {
            Logger.debug(BleGattManager.TAG, "onCharacteristicWrite " + address + " status " + status);
        }

        if(status != BluetoothGatt.GATT_SUCCESS) {
            this.bleDevice.bleService.onOperationComplete(address, GattOperation.GattOperationType.WRITE_CHARACTERISTIC, false);
        }
        else {
            this.bleDevice.bleService.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic.getUuid().toString(), status);
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        if(Logger.isEnabled()) {
            Logger.info(BleGattManager.TAG, "onConnectionStateChange " + address + " status " + status + " newState " + newState);
        }

        if(status != BluetoothGatt.GATT_SUCCESS) {
            // Any non-success status, whatever newState is, disconnects first and then notifies
            // the service. In the plain disconnect branch below the order is reversed.
            this.bleDevice.disconnect(address);
            this.bleDevice.bleService.onDisconnected(address);
        }
        else if(newState == BluetoothProfile.STATE_CONNECTED) {
            // Services are discovered only after the service has been told about the connection.
            this.bleDevice.bleService.onConnected(gatt.getDevice());
            this.bleDevice.bleService.queueOperation(new GattOperation(GattOperation.GattOperationType.DISCOVER_SERVICE, address, 0));
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.bleDevice.bleService.onDisconnected(address);
            this.bleDevice.disconnect(address);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String address = gatt.getDevice().getAddress();
        if(Logger.isEnabled()) {
            Logger.debug(BleGattManager.TAG, "onDescriptorWrite " + address + " status " + status);
        }

        // currentOperation must be set when a descriptor write completes, or this throws. Writes
        // made for other operation types are ignored.
        GattOperation operation = this.bleDevice.bleService.currentOperation;
        if((operation.type == GattOperation.GattOperationType.CHARACTERISTIC_NOTIFICATION) || (operation.type == GattOperation.GattOperationType.CHARACTERISTIC_INDICATION) || (operation.type == GattOperation.GattOperationType.CHARACTERISTIC_STOP_NOTIFICATION)) {
            if(status != BluetoothGatt.GATT_SUCCESS) {
                // A failure is reported under the notification type even when the current
                // operation was an indication or a stop.
                this.bleDevice.bleService.onOperationComplete(address, GattOperation.GattOperationType.CHARACTERISTIC_NOTIFICATION, false);
            }
            else if(operation.type == GattOperation.GattOperationType.CHARACTERISTIC_NOTIFICATION) {
                this.bleDevice.bleService.onNotificationChanged(address, descriptor.getCharacteristic().getUuid().toString(), true, status);
            }
            else if(operation.type == GattOperation.GattOperationType.CHARACTERISTIC_INDICATION) {
                this.bleDevice.bleService.onIndicationEnabled(address, descriptor.getCharacteristic().getUuid().toString(), status);
            }
            else {
                // The remaining case is a stop-notification, reported as notification changed with
                // false.
                this.bleDevice.bleService.onNotificationChanged(address, descriptor.getCharacteristic().getUuid().toString(), false, status);
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String address = gatt.getDevice().getAddress();
        if(Logger.isEnabled()) {
            Logger.info(BleGattManager.TAG, "onServicesDiscovered " + address + " status " + status);
        }

        // Only a successful discovery reaches onServicesDiscovered; failure completes the queued
        // discovery operation with false.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            this.bleDevice.bleService.onOperationComplete(address, GattOperation.GattOperationType.DISCOVER_SERVICE, false);
        }
        else {
            this.bleDevice.bleService.onServicesDiscovered(gatt.getDevice().getAddress());
        }
    }
}
