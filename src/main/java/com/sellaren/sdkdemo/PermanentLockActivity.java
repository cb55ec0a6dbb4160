/*
 * Lists the locks available through permanent keys and lets the user lock or unlock each one.
 * onCreate asks LockKeyClient to fetch key pairs, whose reply reaches messageHandler as what 0;
 * onLocksLoaded turns them into ActivatedLock objects, shows them through DeviceAdapter and
 * registers them with the shared LockSdk. Row buttons call startLock or startUnlock, whose SDK
 * callbacks wrap their arguments in a TaskResult and post what 2 or 1 back to the handler, so
 * results reach the views on the handler's thread. statusView always shows the latest step or
 * outcome.
 */
package com.sellaren.sdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockStatusCallback;
import com.sellaren.ulocksdk.LockTaskCallback;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

public class PermanentLockActivity extends Activity {
	private static final String TAG = PermanentLockActivity.class
			.getSimpleName();

	private TextView statusView;

	/**
	 * The adapter keeps its own list; updateDevices clears it and copies the given list in, so the
	 * activity's separate devices list is not emptied by the clear.
	 */
	public class DeviceAdapter extends BaseAdapter {
		private List<ActivatedLock> devices = new ArrayList<ActivatedLock>();
		private Context context;
		private LayoutInflater inflater;

		public DeviceAdapter(Context c) {
			context = c;
			inflater = LayoutInflater.from(context);
		}

		class ViewHolder {
			TextView nameView;
			TextView lockView;
			TextView unlockView;
		}

		@Override
		public int getCount() {
			if (devices == null)
				return 0;
			return devices.size();
		}

		@Override
		public Object getItem(int pos) {
			if (devices == null)
				return null;
			return devices.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public void updateDevices(List<ActivatedLock> list) {
			devices.clear();
			devices.addAll(list);
			this.notifyDataSetChanged();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// New rows are inflated and their holder is stored in the view tag; recycled rows take
			// the stored holder instead, so the fresh holder is only filled on the first path.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.device_list_unlock_item_detail, null);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.deviceName);
				holder.lockView = (TextView) convertView.findViewById(R.id.lock);
				holder.unlockView = (TextView) convertView
						.findViewById(R.id.unlock);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ActivatedLock lock = devices.get(pos);
			String msg = "Unknown";
			// Core type picks the label suffix: 0 Admin, 1 Permanent, 2 Guest, any other value
			// Unknown; for example type 1 with name "Door" shows "Door (Permanent)".
			if (lock.getCoreType() == 0) {
				msg = lock.getDeviceName() + " (Admin)";
			} else if (lock.getCoreType() == 1) {
				msg = lock.getDeviceName() + " (Permanent)";
			} else if (lock.getCoreType() == 2) {
				msg = lock.getDeviceName() + " (Guest)";
			} else {
				msg = lock.getDeviceName() + " (Unknown)";
			}

			holder.nameView.setText(msg);
			// Listeners are set again on every call, so a recycled row always acts on the lock now
			// at pos rather than the one it showed before.
			holder.lockView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startLock(lock);
				}
			});
			holder.unlockView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startUnlock(lock);
				}
			});
			return convertView;
		}
	}

	private DeviceAdapter deviceAdapter;
	private List<ActivatedLock> devices = new ArrayList<ActivatedLock>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		final ListView deviceListView = (ListView) findViewById(R.id.deviceList);
		deviceAdapter = new DeviceAdapter(this);
		deviceListView.setAdapter(deviceAdapter);
		deviceAdapter.notifyDataSetChanged();

		// Starts the key fetch; the reply is handled in messageHandler case 0.
		new LockKeyClient().fetchPermanentKey(this, messageHandler, 0);

		statusView = (TextView) findViewById(R.id.statusText);
		statusView.setText(R.string.unlock_getting_locks);
	}

	@Override
	protected void onResume() {
		LockSdk.startServices(getApplicationContext());
		CoreRefCounter.acquire();
		super.onResume();
	}

	@Override
	protected void onPause() {
		CoreRefCounter.release();
		super.onPause();
	}

	/* what: 0 = locks loaded, 1 = unlock result, 2 = lock result */
	@SuppressWarnings("unchecked")
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0: {
					// Case 0 replies come in three shapes: null is shown as network not ready, a
					// String is shown as an error text, and a List is taken as the key pairs;
					// anything else is reported as unknown.
					if (msg.obj == null) {
						Toast.makeText(PermanentLockActivity.this,
								R.string.CommonNetworkNotReady,
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (msg.obj instanceof String) {
						Toast.makeText(PermanentLockActivity.this,
								(String) msg.obj, Toast.LENGTH_SHORT).show();
						return;
					}
					if (!(msg.obj instanceof List)) {
						Toast.makeText(PermanentLockActivity.this,
								R.string.unknown_message, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// The cast is unchecked; if the list holds something other than KeyPair, the
					// loop in onLocksLoaded throws and the catch below only logs it.
					PermanentLockActivity.this
							.onLocksLoaded((List<LockKeyClient.KeyPair>) msg.obj);
					break;
				}
				case 2: {
					onLockResult((TaskResult) msg.obj);
					break;
				}
				case 1: {
					onUnlockResult((TaskResult) msg.obj);
					break;
				}
				default: {
					Toast.makeText(PermanentLockActivity.this,
							R.string.unknown_message, Toast.LENGTH_SHORT)
							.show();
				}
				}
			} catch (Exception e) {
				Log.w(TAG, "Error when handling message: " + e.getMessage());
			}
		}
	};

	private void onLocksLoaded(List<LockKeyClient.KeyPair> list) {
		// A null or empty list shows a toast and closes the screen. Otherwise the list is rebuilt:
		// a pair whose create returns null is logged and skipped, and a device that is not a lock
		// is skipped without a log, so three pairs with one failure give two rows.
		if (list != null && list.size() > 0) {
			devices.clear();
			for (LockKeyClient.KeyPair keyPair : list) {
				ActivatedDevice device = ActivatedLock.create(keyPair.getFirst(),
						keyPair.getSecond());
				if (device == null) {
					Log.e(TAG, "Failed to create device instance: "
							+ keyPair.getFirst());
					continue;
				}
				if (!(device instanceof ActivatedLock)) {
					continue;
				}
				devices.add((ActivatedLock) device);
			}
			deviceAdapter.updateDevices(devices);
			// Rows are shown before registration, so they stay visible even if registration fails.
			registerLocks(devices);
		} else {
			Toast.makeText(PermanentLockActivity.this, "Get no lock info.",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void registerLocks(List<ActivatedLock> devices) {
		Log.i(TAG, "Registering locks...");
		// getSdk is used without a null check, so the SDK must have been stored before this screen
		// opens; MainActivity's launcher checks this.
		LockSdk sdk = SDKDemoApplication.getSdk();
		List<ActivatedDevice> list = new ArrayList<ActivatedDevice>();
		list.addAll(devices);
		// The listener only logs lock activations; key activations are ignored. A false return
		// shows the SDK's error text on both the toast and the status line.
		boolean ret = sdk.registerDevices(list, new DeviceListener() {
			@Override
			public void onLockActivated(ActivatedLock lock) {
				Log.i(TAG, "Found a lock: " + lock.getDeviceName());
			}

			@Override
			public void onKeyActivated(ActivatedKey key) {
			}
		});
		if (!ret) {
			String msg = String.format(
					getString(R.string.register_devices_failed),
					sdk.getErrorMessage());
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			return;
		}
		Toast.makeText(this, R.string.register_devices_succeed,
				Toast.LENGTH_SHORT).show();
		statusView.setText(R.string.register_devices_succeed);
	}

	private void startLock(ActivatedLock lock) {
		Log.i(TAG, "Handling selected lock.");
		LockSdk sdk = SDKDemoApplication.getSdk();
		// A false return means the task never started and the SDK error is shown; true only means
		// it started, and the outcome arrives later through the callback as what 2.
		boolean ret = sdk.lockMoto(lock, new LockStatusCallback() {
			public void onLockStatus(int resultCode, int statusCode,
					String message, ActivatedLock lock) {
				TaskResult result = new TaskResult();
				result.resultCode = resultCode;
				result.statusCode = statusCode;
				result.message = message;
				result.lock = lock;
				Message msg = Message.obtain(messageHandler, 2, result);
				messageHandler.sendMessage(msg);
			}
		});
		if (!ret) {
			String msg = String.format(
					getString(R.string.lock_failed_to_start_task),
					sdk.getErrorMessage());
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			return;
		}
		Toast.makeText(this, R.string.lock_locking, Toast.LENGTH_SHORT).show();
	}

	private void onLockResult(final TaskResult result) {
		final ActivatedLock lock = result.lock;
		// The device name comes from the lock returned by the callback; a nonzero result code
		// shows the callback message as the failure reason.
		if (result.resultCode != 0) {
			String msg = String.format(getString(R.string.lock_failed),
					lock.getDeviceName(), result.message);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			return;
		}
		String msg = String.format(getString(R.string.lock_succeed),
				lock.getDeviceName());
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		statusView.setText(msg);
	}

	private void startUnlock(ActivatedLock lock) {
		Log.i(TAG, "Handling selected lock.");
		LockSdk sdk = SDKDemoApplication.getSdk();
		// Same flow as startLock, but the callback result is posted as what 1 and handled by
		// onUnlockResult.
		boolean ret = sdk.unlockMoto(lock, new LockTaskCallback() {
			public void onLockTask(int resultCode, int statusCode,
					String message, ActivatedLock lock) {
				TaskResult result = new TaskResult();
				result.resultCode = resultCode;
				result.statusCode = statusCode;
				result.message = message;
				result.lock = lock;
				Message msg = Message.obtain(messageHandler, 1, result);
				messageHandler.sendMessage(msg);
			}
		});
		if (!ret) {
			String msg = String.format(
					getString(R.string.unlock_failed_to_start_task),
					sdk.getErrorMessage());
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			return;
		}
		Toast.makeText(this, R.string.unlock_unlocking, Toast.LENGTH_SHORT)
				.show();
	}

	private void onUnlockResult(final TaskResult result) {
		final ActivatedLock lock = result.lock;
		// Mirrors onLockResult: nonzero result code means failure, shown with the lock name and
		// the callback message.
		if (result.resultCode != 0) {
			String msg = String.format(getString(R.string.unlock_failed),
					lock.getDeviceName(), result.message);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			return;
		}
		String msg = String.format(getString(R.string.unlock_succeed),
				lock.getDeviceName());
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		statusView.setText(msg);
	}

	/**
	 * Bundles the four callback arguments into one object so they fit in a single Message.obj.
	 */
	private class TaskResult {
		int resultCode;
		int statusCode;
		String message;
		ActivatedLock lock;
	}
}
