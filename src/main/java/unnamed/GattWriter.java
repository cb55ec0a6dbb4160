/*
 * Wraps one GATT characteristic from any of three Bluetooth stacks, so callers can set its value
 * through a single write method. Each constructor records which backend applies and fills only the
 * matching field, leaving the other two null.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.sellaren.ulocksdk.core.ble.BleService;

@SuppressLint("NewApi")
public final class GattWriter {
    BluetoothGattCharacteristic androidCharacteristic;
    com.broadcom.bt.a.g broadcomCharacteristic;
    com.f.a.a.a.a.d_2 samsungCharacteristic;
    private BleService.Platform backend;

    public GattWriter(BluetoothGattCharacteristic characteristic) {
    	backend = BleService.Platform.ANDROID;
    	this.androidCharacteristic = characteristic;
    }
    
    public GattWriter(com.broadcom.bt.a.g characteristic) {
    	backend = BleService.Platform.BROADCOM;
    	this.broadcomCharacteristic = characteristic;
    }
    
    public GattWriter(com.f.a.a.a.a.d_2 characteristic) {
    	backend = BleService.Platform.SAMSUNG;
    	this.samsungCharacteristic = characteristic;
    }

    /**
     * Picks the field that matches the backend fixed at construction and returns the boolean from
     * that call. For the platform type this is setValue, which stores the value on the
     * characteristic object and does not send it by itself.
     */
    public final boolean write(byte[] data) {
    	if (backend == BleService.Platform.ANDROID)
    		return androidCharacteristic.setValue(data);
    	else if (backend == BleService.Platform.SAMSUNG)
    		return samsungCharacteristic.a(data);
    	else if (backend == BleService.Platform.BROADCOM)
    		return broadcomCharacteristic.a(data);
    	else
    		return false;
    }
}
