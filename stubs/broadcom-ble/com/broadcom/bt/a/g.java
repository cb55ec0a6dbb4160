// Stand-in for the Broadcom BLE stack's GATT characteristic (old pre-4.3 Android BLE add-on, not
// served on Maven Central), under the shrunk name the lock SDK's GattWriter uses. The SDK only
// runs on the Android stack; this keeps the value it is given.
package com.broadcom.bt.a;

public class g {
    private byte[] value;

    /** Sets the value to write; true when it was taken. */
    public boolean a(byte[] data) {
        this.value = data == null ? null : data.clone();
        return data != null;
    }
}
