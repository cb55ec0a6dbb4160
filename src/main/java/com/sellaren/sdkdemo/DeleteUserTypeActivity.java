/*
 * Lists the locks fetched for this user, registers them with the lock SDK, and lets the user tap
 * one, type an integer entry type, and read that typed entry from the lock. Fetching, registering
 * and listing follow one path: the fetch result arrives as handler code 0 and onLockListLoaded
 * fills the adapter and registers the devices. A tap runs onLockSelected, which claims
 * configuringLock under lockMonitor and opens showTypeDialog prefilled with "1". Confirming parses
 * the text and calls startConfig, which passes the type to readTypedEntry. The callback posts a
 * ConfigResult as code 1 for onConfigResult. The claim taken before the dialog is released on
 * empty input, parse failure, cancel, a failed start, or a delivered result.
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
import com.sellaren.ulocksdk.BleReadCallback;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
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
public class DeleteUserTypeActivity extends Activity{
	
	private static final String TAG = DeleteUserTypeActivity.class.getSimpleName();
	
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
	 * Guards every read and write of configuringLock so the claim in onLockSelected and the
	 * releases in the dialog, startConfig and onConfigResult cannot interleave.
	 */
	private Object lockMonitor = new Object();
	
	/**
	 * Devices built from the last loaded key pairs; the adapter keeps its own copy, made in
	 * setLocks.
	 */
	private List<ActivatedDevice> lockList = new ArrayList<ActivatedDevice>();
	
	/**
	 * Dispatches on msg.what: 0 carries the key-fetch outcome, 1 carries a ConfigResult from the
	 * SDK callback, and other codes only show an unknown-message toast.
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
						Toast.makeText(DeleteUserTypeActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
					} else if (msg.obj instanceof String) {
						Toast.makeText(DeleteUserTypeActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
					} else if (msg.obj instanceof List<?>) {
						onLockListLoaded((List<KeyPair>)msg.obj);
					} else {
						Toast.makeText(DeleteUserTypeActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					onConfigResult((ConfigResult)msg.obj);
					break;
				default:
					Toast.makeText(DeleteUserTypeActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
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
		statusText.setText(R.string.unlock_getting_locks);
	}

	@Override
	protected void onResume() {
		// Each resume acquires one CoreRefCounter reference and each pause releases one, keeping
		// the count balanced across resume/pause cycles.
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
			Toast.makeText(DeleteUserTypeActivity.this, "Get no lock info.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Registers the devices with the application-wide SDK; the listener only logs activated locks.
	 * The returned boolean selects the failure text, formatted with sdk.getErrorMessage(), or the
	 * success text.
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

        // Only ActivatedLock instances can be read; other device kinds get a toast and no dialog.
        if (!(selectedLock instanceof ActivatedLock)) {
            Toast.makeText(this, R.string.config_device_only_support_activated_lock, Toast.LENGTH_LONG).show();
            return;
        }

        // Protect the lock from re-configuring.
        synchronized (lockMonitor) {
            // While a lock is claimed, a tap only reports the busy lock and opens no dialog.
            if (configuringLock != null) {
                String notice = String.format(getString(R.string.config_device_configuring), configuringLock.getDeviceName());
                Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
                return;
            } else {
                configuringLock = selectedLock;
            }
        }
		//弹出对话框
		showTypeDialog("1");

    }
	/**
	 * Builds the type-entry dialog. A non-null condition prefills the input, so the user can
	 * confirm "1" as is. Confirm parses the text and starts the read, and cancel drops the claim.
	 * Both buttons expect configuringLock to be already set by onLockSelected.
	 */
	private void showTypeDialog(final String condition){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.activity_main_require_user_type,
				(ViewGroup) findViewById(R.id.inputName));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = (EditText) layout.findViewById(R.id.newType);
		if (condition != null) {
			input.setText(condition);
		}
		builder.setTitle("需要锁类型").setView(layout);
		builder.setPositiveButton(
				R.string.ButtonDialogConfirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty text shows a toast, drops the claim and returns before the
						// explicit dismiss.
						String newName = input.getText()
								.toString();
						if (newName == null
								|| "".equals(newName)) {
							Toast.makeText(
									DeleteUserTypeActivity.this,
									"需要锁类型",
									Toast.LENGTH_SHORT).show();
							synchronized (lockMonitor) {
								configuringLock = null;
							}
							return;
						}
						try{
							// parseInt throws on text such as "abc" or on values beyond int range
							// such as "3000000000", and the catch then drops the claim and shows
							// the same toast. The catch also covers exceptions from startConfig.
							// Text "1" gives needType 1.
							int needType = Integer.parseInt(newName);
							startConfig(needType);
						}catch (Exception e){
							e.printStackTrace();
							synchronized (lockMonitor) {
								configuringLock = null;
							}
							Toast.makeText(
									DeleteUserTypeActivity.this,
									"需要锁类型",
									Toast.LENGTH_SHORT).show();
						}
						// Reached both after startConfig and after the catch.
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				R.string.ButtonDialogNegative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling releases the claim so another lock can be tapped.
						synchronized (lockMonitor) {
							configuringLock = null;
						}
						dialog.dismiss();
					}

				});

		Dialog dialog = builder.create();
		// Asks for the soft keyboard once the dialog is shown, so the input can be typed into
		// directly.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogm) {
				InputMethodManager imManager = (InputMethodManager) DeleteUserTypeActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imManager.showSoftInput(input,
						InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}
    /**
     * Requires configuringLock to hold an ActivatedLock, which onLockSelected checked before
     * claiming it. The callback copies its arguments into a ConfigResult and posts it as code 1,
     * so onConfigResult runs on the handler's thread.
     */
    private void startConfig(int needType) {
        // Start the real work.
        LockSdk sdk = SDKDemoApplication.getSdk();
        boolean ok = sdk.readTypedEntry((ActivatedLock) configuringLock, needType, new BleReadCallback() {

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
        // If the read could not start, the claim is dropped and the SDK's error text is shown in
        // the status line.
        if (!ok) {
            synchronized (lockMonitor) {
                configuringLock = null;
            }
            Toast.makeText(this, R.string.config_device_failed_to_start_task, Toast.LENGTH_SHORT).show();
            statusText.setText(sdk.getErrorMessage());
            return;
        }

        String message = String.format(getString(R.string.config_device_configuring), configuringLock.getDeviceName());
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
	 * code with null or empty data reports no data, and otherwise the bytes are shown as text.
	 * Each path ends by clearing configuringLock.
	 */
	private void onConfigResult(ConfigResult r) {
		if (r.resultCode != 0) {
			String message = String.format(getString(R.string.config_device_failed), configuringLock.getDeviceName(), r.errorMessage);
			Toast.makeText(DeleteUserTypeActivity.this, message, Toast.LENGTH_SHORT).show();
			statusText.setText(message);
			synchronized (lockMonitor) {
				configuringLock = null;
			}
			return; 
		} 
		if (r.data == null || r.data.length == 0) {
			String message = getString(R.string.config_device_no_data);
			Toast.makeText(DeleteUserTypeActivity.this, message, Toast.LENGTH_SHORT).show();
			statusText.setText(message);
			synchronized (lockMonitor) {
				configuringLock = null;
			}
			return; 
		}
		
		// Converts the bytes with ByteUtils.toText.
		String result = ByteUtils.toText(r.data);
		String message = String.format(getString(R.string.config_device_succeed), configuringLock.getDeviceName(), result);
		Toast.makeText(DeleteUserTypeActivity.this, message, Toast.LENGTH_SHORT).show();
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
