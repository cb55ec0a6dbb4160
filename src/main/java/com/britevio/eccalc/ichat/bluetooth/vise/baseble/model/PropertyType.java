package com.britevio.eccalc.ichat.bluetooth.vise.baseble.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What a channel to a characteristic is used for, with the characteristic property it needs.
 */
public enum PropertyType {
    PROPERTY_READ(BluetoothGattCharacteristic.PROPERTY_READ),
    PROPERTY_WRITE(BluetoothGattCharacteristic.PROPERTY_WRITE),
    PROPERTY_NOTIFY(BluetoothGattCharacteristic.PROPERTY_NOTIFY),
    PROPERTY_INDICATE(BluetoothGattCharacteristic.PROPERTY_INDICATE);

    private final int propertyValue;

    PropertyType(int propertyValue) {
        this.propertyValue = propertyValue;
    }

    public int getPropertyValue() {
        return propertyValue;
    }
}
