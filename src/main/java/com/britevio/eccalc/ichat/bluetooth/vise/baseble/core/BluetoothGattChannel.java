/*
 * Describes one GATT characteristic of a connected device by its service UUID, characteristic UUID
 * and optional descriptor UUID. It also holds the BluetoothGatt to look them up in and the
 * PropertyType that tells DeviceMirror which slot the channel fills. Each lookup is done fresh on
 * every call, going from gatt to service to characteristic to descriptor, and returns null as soon
 * as a step is missing. A channel built before discovery therefore resolves once the services are
 * known. keyOf joins the two UUIDs, and DeviceMirror uses the same function to route incoming
 * notifications.
 */
package com.britevio.eccalc.ichat.bluetooth.vise.baseble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.britevio.eccalc.ichat.bluetooth.vise.baseble.model.PropertyType;

import java.util.UUID;

/**
 * A way to one characteristic (and optionally one of its descriptors) of a connected device, for
 * one use (PropertyType). Built with {@link Builder}.
 */
public class BluetoothGattChannel {

    /**
     * The fields are final and copied from the Builder, so later changes to the Builder do not
     * reach a channel already built.
     */
    private final BluetoothGatt bluetoothGatt;
    private final PropertyType propertyType;
    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private final UUID descriptorUUID;

    private BluetoothGattChannel(Builder builder) {
        this.bluetoothGatt = builder.bluetoothGatt;
        this.propertyType = builder.propertyType;
        this.serviceUUID = builder.serviceUUID;
        this.characteristicUUID = builder.characteristicUUID;
        this.descriptorUUID = builder.descriptorUUID;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public UUID getDescriptorUUID() {
        return descriptorUUID;
    }

    public BluetoothGattService getService() {
        // Null when the gatt or the service UUID is unset, or when the device has no such service.
        return bluetoothGatt == null || serviceUUID == null ? null : bluetoothGatt.getService(serviceUUID);
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattService service = getService();
        return service == null || characteristicUUID == null ? null : service.getCharacteristic(characteristicUUID);
    }

    public BluetoothGattDescriptor getDescriptor() {
        BluetoothGattCharacteristic characteristic = getCharacteristic();
        // A null descriptor UUID gives null here; DeviceMirror then falls back to the Client
        // Characteristic Configuration descriptor.
        return characteristic == null || descriptorUUID == null ? null : characteristic.getDescriptor(descriptorUUID);
    }

    /** Names the characteristic: notifications from it are matched to listeners by this key. */
    public String getGattInfoKey() {
        return keyOf(serviceUUID, characteristicUUID);
    }

    static String keyOf(UUID service, UUID characteristic) {
        // Plain string concatenation: UUIDs s and c give the key "s|c", and a null UUID appears as
        // the text "null".
        return service + "|" + characteristic;
    }

    public static class Builder {
        private BluetoothGatt bluetoothGatt;
        private PropertyType propertyType;
        private UUID serviceUUID;
        private UUID characteristicUUID;
        private UUID descriptorUUID;

        public Builder setBluetoothGatt(BluetoothGatt bluetoothGatt) {
            this.bluetoothGatt = bluetoothGatt;
            return this;
        }

        public Builder setPropertyType(PropertyType propertyType) {
            this.propertyType = propertyType;
            return this;
        }

        public Builder setServiceUUID(UUID serviceUUID) {
            this.serviceUUID = serviceUUID;
            return this;
        }

        public Builder setCharacteristicUUID(UUID characteristicUUID) {
            this.characteristicUUID = characteristicUUID;
            return this;
        }

        public Builder setDescriptorUUID(UUID descriptorUUID) {
            this.descriptorUUID = descriptorUUID;
            return this;
        }

        /**
         * Fields left unset stay null in the channel; nothing is checked here.
         */
        public BluetoothGattChannel builder() {
            return new BluetoothGattChannel(this);
        }
    }
}
