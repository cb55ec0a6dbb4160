/*
 * Shows the locks fetched through LockKeyClient in a list and registers them with the shared
 * LockSdk. A tap on a row asks for a new password in a dialog and then writes it to that lock over
 * BLE. The fetch reply and the write result come back as messages on one Handler, which calls
 * showLocks or handleResult on the main thread. Only one write may be in flight: selectedDevice,
 * guarded by configLock, is claimed in configurePassword. It is released when the write fails to
 * start or when handleResult reports any outcome.
 */
package com.sellaren.sdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.sdkdemo.api.LockKeyClient.KeyPair;
import com.sellaren.ulocksdk.BleWriteCallback;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.util.ByteUtils;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

public class ConfigPasswordActivity extends Activity {
	private static final String TAG = ConfigPasswordActivity.class.getSimpleName();

	private TextView statusView;

	private PasswordLockAdapter adapter;
	/**
	 * Monitor for the check-and-set of selectedDevice, so two confirmed dialogs can never both
	 * start a write.
	 */
	private Object configLock = new Object();

	/**
	 * Non-null while a password write is in flight; handleResult reads its name when reporting the
	 * result.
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

		adapter = new PasswordLockAdapter(this);
		deviceListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// fetch locks
		LockKeyClient client = new LockKeyClient();
		// Replies are posted to handler and handled on a later pass of the main looper, so
		// statusView below is already assigned when they arrive.
		client.fetchLockKeys(this, handler, 0);

		statusView = (TextView) findViewById(R.id.statusText);
		statusView.setText(R.string.unlock_getting_locks);
	}

	@Override
	protected void onResume() {
		// Services are started and a core reference taken on each resume; onPause releases it,
		// keeping acquire and release paired.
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
		// With no locks there is nothing to configure, so the screen closes.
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

		// The adapter copies the entries into its own list, so the rows change only through
		// setDevices.
		adapter.setDevices(lockList);

		registerLocks(lockList);

	}

	private void registerLocks(List<ActivatedDevice> lockList) {
		Log.i(TAG, "Registering locks...");
		LockSdk sdk = SDKDemoApplication.getSdk();
		// A false return means registration failed, and the SDK's error text is shown. The
		// listener only logs activated locks and ignores keys.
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
						Toast.makeText(ConfigPasswordActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT)
								.show();
						return;
					} else if (msg.obj instanceof String) {
						Toast.makeText(ConfigPasswordActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
						return;
					} else if (!(msg.obj instanceof List<?>)) {
						Toast.makeText(ConfigPasswordActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					// Unchecked cast: the elements are taken to be KeyPair.
					showLocks((List<KeyPair>) msg.obj);
					break;
				case 1:
					o = msg.obj;
					handleResult((ConfigResult) o);
					break;
				default:
					Toast.makeText(ConfigPasswordActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(TAG, "Error when handling message: " + e.getMessage());
			}
		}
	};

	/**
	 * Only collects the password. The write starts from the positive button, so cancelling leaves
	 * selectedDevice untouched.
	 */
	private void promptPassword(final ActivatedDevice device) {
		Log.i(TAG, "Handling selected device.");
		
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.config_password, (ViewGroup) findViewById(R.id.inputName));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = (EditText) view.findViewById(R.id.newPassword);
		builder.setTitle(R.string.require_password_title).setView(view);
		builder.setPositiveButton(R.string.ButtonDialogConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String newPwd = input.getText().toString();
				// An empty entry is refused with a toast. The AlertDialog closes after any button
				// press anyway, so the user must tap the lock again to retry.
				if (null == newPwd || "".equals(newPwd)) {
					Toast.makeText(ConfigPasswordActivity.this, R.string.require_password_need_password,
							Toast.LENGTH_SHORT).show();
					return;
				}
				configurePassword(device, newPwd);
			}
		});
		builder.setNegativeButton(R.string.ButtonDialogNegative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		Dialog d = builder.create();
		// The soft keyboard is requested only once the dialog is showing, since before that the
		// input field is not yet attached to a window.
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) ConfigPasswordActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		d.show();
	}
	
	/**
	 * Runs after the dialog is confirmed. It claims selectedDevice, then asks the SDK to write the
	 * password, and the outcome arrives later in handleResult.
	 */
	private void configurePassword(ActivatedDevice device, String password) {
		if (!(device instanceof ActivatedLock)) {
			Toast.makeText(this, R.string.config_device_only_support_activated_lock, Toast.LENGTH_LONG).show();
			return;
		}

		// The check and the claim happen under one lock; a second request while a write runs only
		// gets a toast naming the busy lock.
		synchronized (configLock) {
			if (this.selectedDevice != null) {
				Toast.makeText(this, String.format(getString(R.string.config_device_configuring), this.selectedDevice.getDeviceName()),
						Toast.LENGTH_LONG).show();
				return;
			}
			this.selectedDevice = device;
		}
		LockSdk sdk = SDKDemoApplication.getSdk();
		// Encoded with the platform default charset, which is UTF-8 on Android, so a non-ASCII
		// password takes more than one byte per character.
		byte[] data = password.getBytes();

		// A false return means the write task did not start, so the claim is released and the
		// SDK's error text goes to the status line.
		if (!sdk.setPassword((ActivatedLock)device, data, new BleWriteCallback() {
			@Override
			public void onData(int state, int cmd, byte[] data, String msg, ActivatedLock device) {
				ConfigResult result = new ConfigResult();
				result.status = state;
				result.extra = cmd;
				result.data = data;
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
	 * Each of the three outcomes (failure status, empty reply, reply data) clears selectedDevice,
	 * so another lock can be configured afterwards.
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

		byte[] data = result.data;

		if (null == data || 0 == data.length) {
			String msg = getString(R.string.config_device_no_data);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);
			// clear selectedDevice atomically
			synchronized (configLock) {
				selectedDevice = null;
			}
		} else {
			// The reply bytes are turned into display text by ByteUtils.toText and shown as the
			// success detail.
			String status = ByteUtils.toText(data);
			String msg = String.format(getString(R.string.config_device_succeed), selectedDevice.getDeviceName(), status);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusView.setText(msg);

			// clear selectedDevice atomically
			synchronized (configLock) {
				selectedDevice = null;
			}
		}
	}

	public class PasswordLockAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<ActivatedDevice> devices = new ArrayList<ActivatedDevice>();

		public PasswordLockAdapter(Context context) {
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

			// The listener is reset on every bind, because a recycled row may have shown another
			// device; a tap opens the password prompt for the device now shown.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					promptPassword(device);
				}
			});

			return view;
		}

	}

	/**
	 * Carries the write callback's arguments to the main thread. Status 0 means success, and extra
	 * holds the command code.
	 */
	private class ConfigResult {
		int status;

		int extra;

		byte[] data;

		String message;

		ActivatedLock device;
	}
}
