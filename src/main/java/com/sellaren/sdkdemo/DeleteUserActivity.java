/*
 * Shows the locks fetched for this user, registers them with the lock SDK, and lets the user tap
 * one to read entry 6 from it, showing the returned bytes as text. onCreate starts
 * LockKeyClient.fetchLockKeys with the handler and code 0, and handleMessage case 0 passes the key
 * pairs to onLockListLoaded. That method builds ActivatedDevice objects, fills the adapter and
 * registers them with the SDK. A row tap reaches onLockSelected, which claims configuringLock
 * under lockMonitor and starts readEntry. The SDK callback posts a ConfigResult as code 1, and
 * onConfigResult reports it and clears the claim, so only one lock is read at a time.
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
import com.sellaren.ulocksdk.BleNotifyCallback;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.util.ByteUtils;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Demo about how to config locks with GUI.
 * 
 */
public class DeleteUserActivity extends Activity{
	
	private static final String TAG = DeleteUserActivity.class.getSimpleName();
	
	private TextView statusText;
	
	/**
	 * Lists the loaded locks.
	 */
	private LockListAdapter adapter;
	
	/**
	 * The lock which is being configured.
	 */
	private ActivatedDevice configuringLock;
	
	/**
	 * Guards every read and write of configuringLock, so the check-and-set in onLockSelected and
	 * the clears after a result or failure never interleave.
	 */
	private Object lockMonitor = new Object();
	
	/**
	 * Devices built from the last loaded key pairs; the adapter keeps its own copy, made in
	 * setLocks.
	 */
	private List<ActivatedDevice> lockList = new ArrayList<ActivatedDevice>();
	
	/**
	 * Dispatches on msg.what: 0 carries the key-fetch outcome, 1 carries a ConfigResult posted by
	 * the SDK callback, and any other code only shows an unknown-message toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any exception from a branch, such as a failed cast of msg.obj, is logged here and
			// not rethrown.
			try {
				switch (msg.what) {
				// For code 0, a null obj means the network was not ready, a String is an error
				// text to show, and a List holds the key pairs.
				case 0:
					// Load lock key pairs.
					if (null == msg.obj) {
						Toast.makeText(DeleteUserActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
					} else if (msg.obj instanceof String) {
						Toast.makeText(DeleteUserActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
					} else if (msg.obj instanceof List<?>) {
						onLockListLoaded((List<KeyPair>)msg.obj);
					} else {
						Toast.makeText(DeleteUserActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					onConfigResult((ConfigResult)msg.obj);
					break;
				default:
					Toast.makeText(DeleteUserActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(TAG, "Error when handling message: " + e.getMessage());
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		ListView list = (ListView)this.findViewById(R.id.deviceList);
		adapter = new LockListAdapter(this);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Passing the handler with code 0 routes the fetch result into case 0 of handleMessage.
		LockKeyClient lockClient = new LockKeyClient();
		lockClient.fetchLockKeys(this, handler, 0);
		
		statusText = (TextView)findViewById(R.id.statusText);
		// Stays until registerLocks replaces it with the registration result.
		statusText.setText(R.string.unlock_getting_locks);
	}

	@Override
	protected void onResume() {
		// Each resume acquires one CoreRefCounter reference and each pause releases one, so the
		// count stays balanced over repeated resume/pause cycles.
		LockSdk.startServices(getApplicationContext());
		CoreRefCounter.acquire();
		super.onResume();
	}

	@Override
	protected void onPause() {
		CoreRefCounter.release();
		super.onPause();
	}
	
	/**
	 * A null or empty list shows a toast and finishes the activity; otherwise each KeyPair's first
	 * and second values go to ActivatedDevice.create, one device per pair.
	 */
	private void onLockListLoaded(List<KeyPair> locks) {
		if (locks != null && locks.size() > 0) {
			// Clearing first makes a repeated load replace the list instead of appending to it.
			lockList.clear();
			for (KeyPair pair : locks) {
				ActivatedDevice device = ActivatedDevice.create(pair.getFirst(), pair.getSecond());
				lockList.add(device);
			}
			
			adapter.setLocks(lockList);
		
			registerLocks(lockList);
		} else {
			Toast.makeText(DeleteUserActivity.this, "Get no lock info.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Registers the devices with the application-wide SDK. The listener only logs activated locks
	 * and ignores keys. The returned boolean chooses between the failure text, formatted with
	 * sdk.getErrorMessage(), and the success text.
	 */
	private void registerLocks(List<ActivatedDevice> locks) {
		Log.i(TAG, "Registering locks...");
		LockSdk sdk = SDKDemoApplication.getSdk();
		boolean ok = sdk.registerDevices(locks, new DeviceListener() {

			@Override
			public void onLockActivated(ActivatedLock lock) {
				Log.i(TAG, "Found a lock: " + lock.getDeviceName());
			}

			@Override
			public void onKeyActivated(ActivatedKey key) {
			}
			
		});
		
		if (!ok) {
			String msg = String.format(getString(R.string.register_devices_failed), sdk.getErrorMessage());
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			statusText.setText(msg);
		} else {
			Toast.makeText(this, R.string.register_devices_succeed, Toast.LENGTH_SHORT).show();
			statusText.setText(R.string.register_devices_succeed);
		}
	}

    private void onLockSelected(ActivatedDevice selectedLock) {
        Log.i(TAG, "Handling selected device.");

        // Rows may hold other ActivatedDevice kinds; only ActivatedLock instances can be read, the
        // rest get a toast.
        if (!(selectedLock instanceof ActivatedLock)) {
            Toast.makeText(this, R.string.config_device_only_support_activated_lock, Toast.LENGTH_LONG).show();
            return;
        }

        // Protect the lock from re-configuring.
        synchronized (lockMonitor) {
            // While a read is pending, further taps only report which lock is busy and start
            // nothing.
            if (configuringLock != null) {
                String notice = String.format(getString(R.string.config_device_configuring), configuringLock.getDeviceName());
                Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
                return;
            } else {
                configuringLock = selectedLock;
            }
        }

        // Start the real work.
        LockSdk sdk = SDKDemoApplication.getSdk();
        // The callback copies its arguments into a ConfigResult and posts it as code 1, so
        // onConfigResult runs on the handler's thread rather than the callback's.
        boolean ok = sdk.readEntry((ActivatedLock) selectedLock, 6, new BleNotifyCallback() {

            @Override
            public void onData(int resultCode, int subCode, byte[] data, String errorMessage, ActivatedLock lock) {
                ConfigResult r = new ConfigResult();
                r.resultCode = resultCode;
                r.subCode = subCode;
                r.data = data;
                r.errorMessage = errorMessage;
                r.lock = lock;
                Message m = Message.obtain(handler, 1, r);
                handler.sendMessage(m);
            }

        });
        // If the read could not start, the claim is dropped so the next tap is accepted.
        if (!ok) {
            synchronized (lockMonitor) {
                configuringLock = null;
            }
            Toast.makeText(this, R.string.config_device_failed_to_start_task, Toast.LENGTH_SHORT).show();
            statusText.setText(sdk.getErrorMessage());
            return;
        }

        String message = String.format(getString(R.string.config_device_configuring), selectedLock.getDeviceName());
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        statusText.setText(message);
    }
	
	/**
	 * Carries one SDK callback's arguments through the handler message.
	 */
	private class ConfigResult {
		int resultCode;
		int subCode;
		byte[] data;
		String errorMessage;
		ActivatedLock lock;
	}
	
	/**
	 * Picks one of three outcomes: a nonzero resultCode reports failure with errorMessage, a zero
	 * code with null or empty data reports no data, and otherwise the bytes are shown via
	 * ByteUtils.bytesToString. Each path ends by clearing configuringLock.
	 */
	private void onConfigResult(ConfigResult r) {
		if (r.resultCode != 0) {
			String message = String.format(getString(R.string.config_device_failed), configuringLock.getDeviceName(), r.errorMessage);
			Toast.makeText(DeleteUserActivity.this, message, Toast.LENGTH_SHORT).show();
			statusText.setText(message);
			synchronized (lockMonitor) {
				configuringLock = null;
			}
			return; 
		} 
		if (r.data == null || r.data.length == 0) {
			String message = getString(R.string.config_device_no_data);
			Toast.makeText(DeleteUserActivity.this, message, Toast.LENGTH_SHORT).show();
			statusText.setText(message);
			synchronized (lockMonitor) {
				configuringLock = null;
			}
			return; 
		}
		
		byte type = r.data[0];
		
		String result = ByteUtils.bytesToString(r.data);
		String message = String.format(getString(R.string.config_device_succeed), configuringLock.getDeviceName(), result);
		Toast.makeText(DeleteUserActivity.this, message, Toast.LENGTH_SHORT).show();
		statusText.setText(message);
		
		synchronized (lockMonitor) {
			configuringLock = null;
		}
	}
	
	/**
	 * The adapter shows the locks' device names.
	 * 
	 */
	public class LockListAdapter extends BaseAdapter {
		/**
		 * This list is separate from the activity's lockList, so setLocks(lockList) clears this
		 * list and not its argument before copying.
		 */
		private List<ActivatedDevice> lockList = new ArrayList<ActivatedDevice>();
		
		private Context context;
		private LayoutInflater inflater;
		
		public LockListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lockList == null ? 0 : lockList.size();
		}

		@Override
		public Object getItem(int position) {
			return lockList == null ? null : lockList.get(position);
		}
		
		/**
		 * Replaces the contents with a copy of locks and redraws the list.
		 */
		public void setLocks(List<ActivatedDevice> locks) {
			lockList.clear();
			lockList.addAll(locks);
			this.notifyDataSetChanged();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.device_list_item_detail, null);
				holder.nameView = (TextView)convertView.findViewById(R.id.deviceName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final ActivatedDevice device = lockList.get(position);
			holder.nameView.setText(device.getDeviceName());
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onLockSelected(device);
				}
			});
			
			return convertView;
		}
		
		/**
		 * The wrapper for reusing the list items.
		 */
		class ViewHolder {
			TextView nameView;
		}

		@Override
		public long getItemId(int position) {
			// The position is the id; rows have no other stable key.
			return position;
		}
		
	}

}
