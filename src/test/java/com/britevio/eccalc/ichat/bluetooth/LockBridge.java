/*
 * Puts a BicLock within reach of the app's Bluetooth code under Robolectric and answers GATT
 * traffic on the lock's behalf. place() turns on the shadow adapter, names the device after the
 * lock, queues a scan result for the LE scanner and installs a connection interceptor; it must run
 * before the app scans or connects. On each GATT connection to that device, attach() registers
 * three discoverable services and wraps the app's callback. Bytes the app writes go to
 * lock.receive(), and each reply comes back to the app as a notification on the lock's
 * characteristic, posted to the main looper.
 */
package com.britevio.eccalc.ichat.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.util.BleLockController;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import replacement.biclock.BicLock;

/**
 * Test-side radio between the app and the stand-in lock: the lock is advertised to Robolectric's
 * LE scanner, and each GATT connection to its address gets the lock's services (GAP, GATT, then
 * 0000fff0 with 0000fff1 write/notify) with writes handed to the lock and its answers notified back.
 */
final class LockBridge {

    /**
     * The Bluetooth SIG 16-bit UUIDs 0x1800 and 0x1801 on the standard base UUID, so discovery
     * returns these two services as well as the lock's own.
     */
    private static final UUID GAP = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID GATT = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    /**
     * Static helpers only; the class is never instantiated.
     */
    private LockBridge() {
    }

    /** Switches Bluetooth on and puts the lock in range at address mac. */
    static BluetoothDevice place(BicLock lock, String mac) {
        Context context = MyApplication.getAppContext();
        // These permissions let the app's permission checks pass before it scans or connects.
        shadowOf(MyApplication.getApp()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(lock.getName());
        // The scan record is null, so the result carries no advertised data; the name comes from
        // the shadow device set just above, with RSSI -60.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0L));
        // The interceptor runs on every GATT connection to this device, so each connection gets
        // fresh services and a fresh wrapped callback.
        shadowOf(device).setGattConnectionInterceptor(gatt -> attach(lock, gatt));
        return device;
    }

    private static void attach(BicLock lock, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The UUIDs come from BleLockController, so the app's own lookups for service,
        // characteristic and config descriptor find these objects.
        BluetoothGattService service = new BluetoothGattService(BleLockController.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BleLockController.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(BleLockController.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadow.addDiscoverableService(new BluetoothGattService(GAP, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadow.addDiscoverableService(new BluetoothGattService(GATT, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadow.addDiscoverableService(service);
        // Without this, the app's request to enable notifications on the characteristic would not
        // be accepted by the shadow.
        shadow.allowCharacteristicNotification(data);
        // The app's callback is captured before it is replaced; the wrapper forwards every event
        // to it.
        final BluetoothGattCallback app = shadow.getGattCallback();
        final Handler main = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // a device lists its services in handle order: GAP, GATT, then the lock's own
                List<BluetoothGattService> found = ReflectionHelpers.getField(shadow, "services");
                // This sorts the shadow's private list in place, through reflection, before the
                // app reads it. UUIDs compare by their high 64 bits first, so 0x1800 sorts before
                // 0x1801, and the lock's service sorts last only if its UUID compares greater.
                found.sort(Comparator.comparing(BluetoothGattService::getUuid));
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The lock handles the written bytes before the app hears that the write
                // completed, so its replies are ready to post.
                List<byte[]> answers = lock.receive(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
                // Each reply is a separate main-looper task posted after the write confirmation,
                // so the app sees replies in order and only after the write callback. They are
                // reported on data, not on the characteristic passed in.
                for (byte[] answer : answers) {
                    main.post(() -> app.onCharacteristicChanged(g, data, answer));
                }
            }
        });
        // connect is posted rather than called, so it runs in a later main-looper task after the
        // interceptor has returned and the wrapper is installed.
        main.post(gatt::connect);
    }
}
