/*
 * Adapts the legacy LE scan callback by passing each scan result to
 * scanner.bleService.onDeviceScanned, with 0 added as its final argument.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class ScanCallbackForwarder implements BluetoothAdapter.LeScanCallback {

    private BleGattManager scanner;

    ScanCallbackForwarder(BleGattManager scanner) {

        this.scanner = scanner;
    }

    public final void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

        this.scanner.bleService.onDeviceScanned(device, rssi, scanRecord, 0);
    }

}
