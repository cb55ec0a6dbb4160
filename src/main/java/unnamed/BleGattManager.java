/*
 * Manages Bluetooth LE GATT connections, keeping at most one BluetoothGatt per device address in
 * gattMap and routing every connection through one shared callback. connect and disconnect add and
 * remove map entries. Direct operations look up the address and return false when no GATT is
 * stored for it. Notification setup, characteristic writes and connections are not run
 * immediately: they are queued as GattOperation objects on the BleService. updateNotification
 * reads the service's current operation, so it only makes sense while such an operation is being
 * processed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sellaren.ulocksdk.core.ble.BleService;
import com.sellaren.ulocksdk.util.ByteUtils;

import unnamed.GattOperation.GattOperationType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleGattManager implements GattManager {
	protected final static String TAG = "d";
	
	BleService bleService;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Maps an address to its open GATT; an entry exists from a successful connect until disconnect
	 * or a failed service discovery.
	 */
	private Map<String, BluetoothGatt> gattMap;
	/**
	 * One callback instance is shared by every connection, so it must tell devices apart by the
	 * GATT it is given.
	 */
	private BluetoothGattCallback gattCallback;
	
	public BleGattManager(BleService service) {
		new ScanCallbackForwarder(this);
		gattCallback = new GattCallback(this);

		this.bleService = service;
		// On hardware without BLE the service is told and construction stops here, before the
		// adapter and the map are set up.
		if (!bleService.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			bleService.onBleNotSupported();
			return;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) bleService
				.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			bleService.onBluetoothUnavailable();
		}
		
		// The map is created even when the adapter is null; the unavailable case is only reported.
		gattMap = new HashMap<>();
	}
	
	@Override
	public final boolean isBluetoothEnabled() {
		if (bluetoothAdapter != null)
			return bluetoothAdapter.isEnabled();
		else
			return false;
	}
	
	@Override
	public final boolean connect(String address, int connectMode) {
		// Only mode 2 asks Android to auto-connect; any other value makes a direct connection
		// attempt.
		boolean autoConnect = connectMode == 2;
		if (Logger.isEnabled()) Logger.info(TAG, "Connecting " + address + ", auto connect: " + autoConnect);
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// Any earlier GATT for the same address is disconnected and closed first, so reconnecting
		// never leaves two open handles for one device.
		disconnect(address);
		BluetoothGatt gatt = device.connectGatt(bleService, autoConnect, gattCallback);
		if (gatt != null) {
			gattMap.put(address, gatt);
			return true;
		}
		else {
			Logger.error(TAG, "Get no GATT for device " + address);
			// A failed connect leaves no map entry, so later calls for this address return false
			// or null.
			gattMap.remove(address);
			return false;
		}
	}
	
	@Override
	public final void disconnect(String address){
		if(gattMap.containsKey(address)) {
			// The entry is removed before closing, so a second disconnect for the same address
			// does nothing.
			BluetoothGatt gatt = gattMap.remove(address);
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
			}
		}
	}
	
	@Override
	public final boolean readCharacteristic(String address, GattWriter characteristic) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		} else {
			// True only means the read was started; the value arrives later through the GATT
			// callback.
			return gatt.readCharacteristic(characteristic.androidCharacteristic);
		}
	}

	@Override
	public final boolean discoverServices(String address) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		} else {
			boolean ret = gatt.discoverServices();
			if (!ret) {
				// A discovery that cannot start tears down the connection, and callers must
				// connect again.
				disconnect(address);
			}
			return ret;
		}
	}
	
	@Override
	public final GattService getService(String address, UUID uuid) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return null;
		}
		BluetoothGattService service = gatt.getService(uuid);
		if (service == null) {
			return null;
		} else {
			// The platform service is wrapped before it is returned, and null is returned when
			// either the GATT or the UUID is missing.
			return new GattService(service);
		}
	}
	
	@Override
	public final boolean enableNotification(String address, GattWriter characteristic) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		} else {
			// True here means the request was queued, not that notifications are on yet.
			bleService.queueOperation(new GattOperation(GattOperationType.CHARACTERISTIC_NOTIFICATION, gatt.getDevice().getAddress(), characteristic));
			return true;
		}
	}

	@Override
	public final boolean updateNotification(String address, GattWriter characteristic) {
		// Reads the operation being processed now; a null current operation would fail at the type
		// check below.
		GattOperation currentOperation = bleService.currentOperation;
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		} else {
			// Notifications are switched on locally for every type except
			// CHARACTERISTIC_STOP_NOTIFICATION.
			boolean enabled = currentOperation.type != GattOperationType.CHARACTERISTIC_STOP_NOTIFICATION;
			BluetoothGattCharacteristic androidCharacteristic = characteristic.androidCharacteristic;

			boolean success = gatt.setCharacteristicNotification(androidCharacteristic, enabled);
			if (!success) {
				return false;
			}

			// 客户端特征配置描述符
			BluetoothGattDescriptor clientConfiguration = androidCharacteristic
					.getDescriptor(BleService.CLIENT_CHARACTERISTIC_CONFIG);

			if (clientConfiguration == null) {
				return false;
			} else {
				// NOTIFICATION writes the enable-notification value, INDICATION writes the
				// enable-indication value, and any other type, stop included, writes the disable
				// value.
				byte[] desValue = currentOperation.type == GattOperationType.CHARACTERISTIC_NOTIFICATION ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: currentOperation.type == GattOperationType.CHARACTERISTIC_INDICATION ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
								: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

				success = clientConfiguration.setValue(desValue);
				if (!success) {
					return false;
				}

				success = gatt.writeDescriptor(clientConfiguration);
				return success;
			}

		}
	}
	
	@Override
	public final boolean queueWriteCharacteristic( String address, GattWriter characteristic, String connectionSequenceId) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		} else {
			bleService.queueOperation(new GattOperation(GattOperationType.WRITE_CHARACTERISTIC, gatt.getDevice().getAddress(), characteristic, connectionSequenceId));
			return true;
		}
		
	}

	@Override
	public final boolean writeCharacteristic(String address, GattWriter characteristic) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		} else {
			// The hex dump is built only when logging is on, which skips the conversion cost
			// otherwise.
			if (Logger.isEnabled()) Logger.debug(TAG, ByteUtils.toHexDump(characteristic.androidCharacteristic.getValue()));
			return gatt.writeCharacteristic(characteristic.androidCharacteristic);
		}
	}
	
	@Override
	public final boolean queueConnectGatt(String address, int connectmode) {
		BluetoothGatt gatt = gattMap.get(address);
		// An existing GATT with zero discovered services refuses the queued connect. If no GATT is
		// stored yet, the connect is queued normally.
		if (gatt != null && gatt.getServices().size() == 0) {
			Logger.error(TAG, "No services found for GATT.");
			return false;
		}
		bleService.queueOperation(
				new GattOperation(GattOperationType.CONNECT_GATT, address, connectmode));
		return true;
	}


}
