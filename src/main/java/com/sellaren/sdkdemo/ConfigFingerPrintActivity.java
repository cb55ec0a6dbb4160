/*
 * Shows the locks fetched through LockKeyClient in a list, registers them with the shared LockSdk
 * and, when a row is tapped, queries that lock's state over BLE. The fetch reply and every query
 * reply arrive as messages on one Handler, which dispatches them to showLocks and handleResult on
 * the main thread. Only one query may run at a time: selectedDevice, guarded by configLock, is
 * claimed before the query starts. It is released when the query fails to start or when
 * handleResult finishes with any outcome.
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
import com.sellaren.sdkdemo.api.LockKeyClient.KeyPair;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.BleDataCallback;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.util.ByteUtils;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

public class ConfigFingerPrintActivity extends Activity {
	private static final String TAG = ConfigFingerPrintActivity.class.getSimpleName();

	private TextView statusView;

	private FingerPrintLockAdapter adapter;
	/**
	 * Monitor for the check-and-set of selectedDevice, so two taps can never both claim it.
	 */
	private Object configLock = new Object();

	/**
	 * Non-null while a query is in flight, and the only busy marker; handleResult reads its name
	 * when reporting.
	 */
	private ActivatedDevice selectedDevice;
	/**
	 * Rebuilt from scratch on every lock list reply.
	 */
	private List<ActivatedDevice> lockList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		ListView deviceListView = (ListView) findViewById(R.id.deviceList);

		adapter = new FingerPrintLockAdapter(this);
		deviceListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// fetch locks
		LockKeyClient client = new LockKeyClient();
		// Replies are posted to handler and handled on a later pass of the main looper, so
		// statusView below is assigned before showLocks or registerLocks touch it.
		client.fetchLockKeys(this, handler, 0);

		statusView = (TextView) findViewById(R.id.statusText);
		statusView.setText(R.string.unlock_getting_locks);
	}

	@Override
	protected void onResume() {
		// Services are started and a core reference taken on each resume; onPause gives the
		// reference back, so the count stays balanced across pause and resume cycles.
		LockSdk.startServices(getApplicationContext());
		CoreRefCounter.acquire();
		super.onResume();
	}

	@Override
	protected void onPause() {
		CoreRefCounter.release();
		super.onPause();
	}

	private void showLocks(List<KeyPair> locks) {
		// With no locks there is nothing to configure, so the screen closes instead of showing an
		// empty list.
		if (null == locks || locks.size() <= 0) {
			Toast.makeText(this, "Get no lock info.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		lockList.clear();
		for(KeyPair pair : locks) {
			// The two halves of each KeyPair together describe one device.
			ActivatedDevice device = ActivatedDevice.create(pair.getFirst(), pair.getSecond());
			lockList.add(device);
		}

		// The adapter copies the entries into its own list, so clearing lockList on a later reply
		// does not change the rows until setDevices is called again.
		adapter.setDevices(lockList);

		registerLocks(lockList);

	}

	private void registerLocks(List<ActivatedDevice> lockList) {
		Log.i(TAG, "Registering locks...");
		LockSdk sdk = SDKDemoApplication.getSdk();
		// A false return means registration failed; the SDK's error text is shown in both the
		// toast and the status line. The listener only logs activated locks and ignores keys.
		if (!sdk.registerDevices(lockList, new DeviceListener() {
			@Override
			public void onLockActivated(ActivatedLock device) {
				Log.i(TAG, "Found a lock: " + device.getDeviceName());
			}

			@Override
			public void onKeyActivated(ActivatedKey key) {
			}
		})) {
			String msg = String.format(getString(R.string.register_devices_failed), sdk.getErrorMessage());
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			return;
		}
		Toast.makeText(this, R.string.register_devices_succeed, Toast.LENGTH_SHORT).show();
		statusView.setText(R.string.register_devices_succeed);
	}
	
		
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Object o;
				switch (msg.what) {
				case 0:
					// get locks
					if (null == msg.obj) {
						Toast.makeText(ConfigFingerPrintActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT)
								.show();
						return;
					} else if (msg.obj instanceof String) {
						Toast.makeText(ConfigFingerPrintActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
						return;
					} else if (!(msg.obj instanceof List<?>)) {
						Toast.makeText(ConfigFingerPrintActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					// Unchecked cast: the elements are taken to be KeyPair, and a wrong element
					// type surfaces later inside showLocks.
					showLocks((List<KeyPair>) msg.obj);
					break;
				case 1:
					o = msg.obj;
					handleResult((ConfigResult) o);
					break;
				default:
					Toast.makeText(ConfigFingerPrintActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(TAG, "Error when handling message: " + e.getMessage());
			}
		}
	};

	private void configureDevice(ActivatedDevice device) {
		Log.i(TAG, "Handling selected device.");
		if (!(device instanceof ActivatedLock)) {
			Toast.makeText(this, R.string.config_device_only_support_activated_lock, Toast.LENGTH_LONG).show();
			return;
		}

		// The check and the claim happen under one lock; a second tap while a query runs only gets
		// a toast naming the busy lock.
		synchronized (configLock) {
			if (this.selectedDevice != null) {
				Toast.makeText(this, String.format(getString(R.string.config_device_configuring), this.selectedDevice.getDeviceName()),
						Toast.LENGTH_LONG).show();
				return;
			}
			this.selectedDevice = device;
		}
		LockSdk sdk = SDKDemoApplication.getSdk();

		// A false return means the query task did not start, so the claim is released and the
		// SDK's error text goes to the status line.
		if (!sdk.queryState((ActivatedLock)device, new BleDataCallback() {
			@Override
			public void onData(int state, int cmd, byte[] data, String msg, ActivatedLock device) {
				ConfigResult result = new ConfigResult();
				result.status = state;
				result.extra = cmd;
				result.data = data;
				if (null != data && data.length >= 4) {
					bytesToInt(data);
				}

				result.message = msg;
				result.device = device;
				// Code 1 routes the result to handleResult on the main thread, whatever thread the
				// SDK calls onData on.
				Message message = Message.obtain(handler, 1, result);
				handler.sendMessage(message);
			}
		})) {
			// if failed, clear selectedDevice atomically
			synchronized (configLock) {
				this.selectedDevice = null;
			}
			Toast.makeText(this, R.string.config_device_failed_to_start_task, Toast.LENGTH_SHORT).show();
			statusView.setText(sdk.getErrorMessage());
			return;
		}
		String msg = String.format(getString(R.string.config_device_configuring), device.getDeviceName());
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		statusView.setText(msg);
	}

	/**
	 * Reads b[0..3] as a little-endian int: b[0] is the lowest byte. For {0x01, 0x02, 0x03, 0x04}
	 * the result is 0x04030201. It needs at least four bytes, ignores any beyond b[3], and gives a
	 * negative value when b[3] is 0x80 or more. The first shift acts on zero and changes nothing.
	 */
	public static int bytesToInt(byte[] b) {
		 int mask=0xff;
		  int temp=0;
		  int res=0;
		    res <<= 8;
		    temp = b[3] & mask;
		    res |= temp;

		    res <<= 8;
		    temp = b[2] & mask ;
		    res |= temp;

		    res <<= 8;
		    temp = b[1] & mask;
		    res |= temp;
		    res <<= 8;
		    temp = b[0] & mask;
		    res |= temp;
		  return res;
		}
	
	
	/**
	 * All three outcomes (failure status, empty data, data present) clear selectedDevice, so
	 * another lock can be tapped afterwards.
	 */
	private void handleResult(ConfigResult result) {
		// Any nonzero status counts as failure, and the SDK's message is shown beside the lock
		// name.
		if (result.status != 0) {
			String msg = String.format(getString(R.string.config_device_failed), selectedDevice.getDeviceName(), result.message);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			// clear selectedDevice atomically
			synchronized (configLock) {
				selectedDevice = null;
			}
			return;
		}

		final byte[] data = result.data;

		if (null == data || 0 == data.length) {
			String msg = getString(R.string.config_device_no_data);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			synchronized (configLock) {
				selectedDevice = null;
			}
		} else {
			// The raw reply bytes are turned into display text by ByteUtils.toText.
			final String resultText = ByteUtils.toText(data);
			String msg = String.format(getString(R.string.config_device_succeed), selectedDevice.getDeviceName(), resultText);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);

			// clear selectedDevice atomically
			synchronized (configLock) {
				selectedDevice = null;
			}
		}
	}
	
	public class FingerPrintLockAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<ActivatedDevice> devices = new ArrayList<ActivatedDevice>();

		public FingerPrintLockAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			if (null == devices) {
				return 0;
			} else {
				return devices.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (null == devices) {
				return null;
			} else {
				return devices.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Replaces the whole contents and refreshes the list view.
		 */
		public void setDevices(List<ActivatedDevice> data) {
			this.devices.clear();
			this.devices.addAll(data);
			this.notifyDataSetChanged();
		}

		class ViewHolder {
			TextView nameView;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {

			// The fresh holder is only kept when a row is inflated; a recycled row reuses the
			// holder stored in its tag.
			ViewHolder holder = new ViewHolder();
			View view = convertView;
			if (null == view) {
				view = this.inflater.inflate(R.layout.device_list_item_detail, null);

				holder.nameView = (TextView) view.findViewById(R.id.deviceName);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final ActivatedDevice device = devices.get(position);

			holder.nameView.setText(device.getDeviceName());

			// The listener is reset on every bind, because a recycled row may previously have
			// shown a different device.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					configureDevice(device);
				}
			});

			return view;
		}

	}

	/**
	 * Carries the callback arguments to the main thread. Status 0 means success, and extra holds
	 * the command code from the callback.
	 */
	private class ConfigResult {
		int status;

		int extra;

		byte[] data;

		String message;

		ActivatedLock device;
	}
}
