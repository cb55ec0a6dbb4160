/*
 * Receives adapter state-change broadcasts and wakes one thread blocked on the monitor's locks.
 * When the adapter reads as STATE_OFF it notifies enabledLock, and when it reads as STATE_ON it
 * notifies disabledLock. Other broadcasts and intermediate states are ignored.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {

	private BleConnectionMonitor monitor;

	BluetoothStateReceiver(BleConnectionMonitor monitor) {

		this.monitor = monitor;
	}

	public final void onReceive(Context context, Intent intent) {

		// 非蓝牙状态改变广播, 直接return.
		if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			return;
		}

		// BluetoothAdapter为空.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			LogUtil.warn(BleConnectionMonitor.TAG, "Get a BLE broadcast, but mBluetoothAdapter is null.");
			return;
		}

		// BluetoothAdapter被关闭, 发送Notify.
		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
			synchronized (this.monitor.enabledLock) {
				this.monitor.enabledLock.notify();
			}
			LogUtil.info(BleConnectionMonitor.TAG, "BluetoothAdapter is disabled.");
		}
		// BluetoothAdapter被打开, 发送Notify.
		else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			synchronized (this.monitor.disabledLock) {
				this.monitor.disabledLock.notify();
			}
			LogUtil.info(BleConnectionMonitor.TAG, "BluetoothAdapter is enabled.");
		}
	}
}
