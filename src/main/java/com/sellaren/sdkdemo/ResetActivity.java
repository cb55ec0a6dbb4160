/*
 * Lets the user reset a lock through the SDK's configureDevice call. Key pairs fetched by
 * LockKeyClient arrive as message 0 and become the device list, which is shown and registered with
 * the shared LockSdk. Tapping a row claims selectedLock under the lock monitor, so only one reset
 * runs at a time, and then starts the call. Its callback posts a ResetResult as message 1. A
 * successful reset removes that lock from the list, refreshes the rows and registers the remaining
 * devices again, while a failure only reports and frees the claim.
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
import com.sellaren.ulocksdk.DeviceAuthCallback;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;
import com.sellaren.ulocksdk.device.DeviceHandle;

import java.util.ArrayList;
import java.util.List;

// 该Activity提供重置锁的功能
public class ResetActivity extends Activity {
	private static final String TAG = ResetActivity.class.getSimpleName();
	private TextView statusView;
	
	/**
	 * Monitor for selectedLock. resetLock writes this.lock because its parameter, also named lock,
	 * hides this field.
	 */
	private Object lock = new Object();
	/**
	 * Devices that are shown and registered; a lock reset successfully is removed from this list.
	 */
	private List<ActivatedDevice> locks;
	private ResetLockAdapter adapter;
	/**
	 * The lock being reset, or null when no reset runs. Both branches of handleResetResult clear
	 * it.
	 */
	private ActivatedDevice selectedLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		ListView listView = (ListView) findViewById(R.id.deviceList);
		locks = new ArrayList<ActivatedDevice>();
		adapter = new ResetLockAdapter(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		LockKeyClient service = new LockKeyClient();
		// The reply comes back as message 0.
		service.fetchLockKeys(this, handler, 0);
		
		statusView = (TextView) findViewById(R.id.statusText);
		statusView.setText(R.string.unlock_getting_locks);
	}
	
	@Override
	protected void onResume() {
		// Paired with the release in onPause.
		LockSdk.startServices(getApplicationContext());
		com.sellaren.ulocksdk.CoreRefCounter.acquire();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		com.sellaren.ulocksdk.CoreRefCounter.release();
		super.onPause();
	}

	/**
	 * Code 0 carries the key fetch reply and code 1 a ResetResult from the configureDevice
	 * callback.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        if (msg.obj == null) {
                            Toast.makeText(ResetActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof String) {
                            String respMsg = (String)msg.obj;
                        	Toast.makeText(ResetActivity.this, respMsg, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof List) {
                    		@SuppressWarnings("unchecked")
                            List<LockKeyClient.KeyPair> respObj = (List<LockKeyClient.KeyPair>)msg.obj;
                    		handleDeviceList(respObj);
                    	} else {
                            Toast.makeText(ResetActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:// reset lock result
                        @SuppressWarnings("unchecked")
					    ResetResult result = (ResetResult)msg.obj;
                        handleResetResult(result);
                        break;
                    default:
                        Toast.makeText(ResetActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                // Logged so that one bad message, such as a wrong cast, does not propagate out of
                // handleMessage.
                e.printStackTrace();
                Log.w(TAG, "Error when handling message: " + e.getMessage());
            }
        }
    };
    
    private void handleDeviceList(List<LockKeyClient.KeyPair> respObj) {
    	// A null or empty reply closes the screen. Otherwise the list is rebuilt in reply order.
    	if (respObj != null && respObj.size() > 0) {
    		locks.clear();
    		for (LockKeyClient.KeyPair keyPair : respObj) {
    			ActivatedDevice lock = ActivatedDevice.create(keyPair.getFirst(), keyPair.getSecond());
    			locks.add(lock);
    		}
    		adapter.updateItems(locks);
    		// Registers the full list; handleResetResult calls this again after a removal.
    		registerLocks(locks);
    	} else {
    	    Toast.makeText(this, "Get no lock info.", Toast.LENGTH_SHORT).show();
    		finish();
    	}
    }
    
    private void registerLocks(List<ActivatedDevice> locks) {
    	Log.i(TAG, "Registering locks...");
    	LockSdk sdk = SDKDemoApplication.getSdk();
        // registerDevices reports success as a boolean, and the failure text includes
        // getErrorMessage. The listener only logs.
        boolean success = sdk.registerDevices(locks, new DeviceListener() {
            @Override
            public void onLockActivated(ActivatedLock lock) {
            	Log.i(TAG, "Found a lock: " + lock.getDeviceName());
            }

            @Override
            public void onKeyActivated(ActivatedKey key) {
            	// ignored
            }
        });
    	if (!success) {
    	    String msg = String.format(getString(R.string.register_devices_failed), sdk.getErrorMessage());
    	    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    	    statusView.setText(msg);
    	} else {
    	    Toast.makeText(this, R.string.register_devices_succeed, Toast.LENGTH_SHORT).show();
    	    statusView.setText(R.string.register_devices_succeed);
    	}
    }
    
    /**
     * Claims selectedLock, then starts configureDevice. The callback's values are sent as message
     * 1, so handleResetResult runs on the handler's thread.
     */
    private void resetLock(ActivatedDevice lock) {
        Log.i(TAG, "Handling selected lock.");
        // Check and claim share one monitor hold, so two taps cannot both start a reset.
        synchronized (this.lock) {
            // check if another lock is being reset
            if (selectedLock != null) {
                Toast.makeText(this, String.format(getString(R.string.reset_device_resetting), selectedLock.getDeviceName()),
                        Toast.LENGTH_LONG).show();
                return;
            }
            selectedLock = lock;
        }
        
        String message;
        LockSdk sdk = SDKDemoApplication.getSdk();
        boolean started = sdk.configureDevice(lock,
                new DeviceAuthCallback() {
                    @Override
                    public void onDeviceAuth(int code, int extra, String message, DeviceHandle deviceHandle,
                            ActivatedDevice lock) {
                        ResetResult result = new ResetResult();
                        result.code = code;
                        result.extra = extra;
                        result.message = message;
                        result.resetType = deviceHandle;
                        result.lock = lock;
                        Message msg = Message.obtain(handler, 1, result);
                        handler.sendMessage(msg);
                    }
                });
        if (!started) {
        	// A reset that did not start frees the claim, so later taps are not refused as busy.
        	synchronized (this.lock) {
                selectedLock = null;
            }
            Toast.makeText(this, R.string.reset_device_failed_to_start_task, Toast.LENGTH_SHORT).show();
            statusView.setText(sdk.getErrorMessage());
        } else {
        	message = String.format(getString(R.string.reset_device_resetting), lock.getDeviceName());
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            statusView.setText(message);
        }
    }
    
    /**
     * The name shown comes from selectedLock, not from result.lock. A non-zero code is a failure,
     * shown with the SDK message, and it only frees the claim.
     */
    private void handleResetResult(ResetResult result) {
        if (result.code != 0) {
            String message = String.format(getString(R.string.reset_device_failed), selectedLock.getDeviceName(),
                    result.message);
            Toast.makeText(ResetActivity.this, message, Toast.LENGTH_SHORT).show();
            statusView.setText(message);
            
            synchronized (lock) {
                selectedLock = null;
            }
        } else {
            String message = String.format(getString(R.string.reset_device_succeed), selectedLock.getDeviceName());
            Toast.makeText(ResetActivity.this, message, Toast.LENGTH_SHORT).show();
            statusView.setText(message);
            
            // Removal and clearing happen in one monitor hold. remove matches by equals and drops
            // the first equal entry.
            synchronized (lock) {
            	locks.remove(selectedLock);
                selectedLock = null;
            }
            
            // The rows and the SDK registration are redone from the shortened list. If the list is
            // now empty, registerDevices receives an empty list and the screen stays open.
            adapter.updateItems(locks);
            registerLocks(locks);
        }
    }
    
	
	/**
	 * Adapter over its own copy of the devices; tapping a row starts a reset of that device.
	 */
	public class ResetLockAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		
		private List<ActivatedDevice> items = new ArrayList<ActivatedDevice>();
		
		public ResetLockAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			return (items == null) ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return (items == null) ? null : items.get(position);
		}

		public void updateItems(List<ActivatedDevice> items) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ActivatedDevice lock;

            ResetLockViewHolder holder = new ResetLockViewHolder();
            
            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.device_list_item_detail, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                convertView.setTag(holder);
            } else {
            	holder = (ResetLockViewHolder) convertView.getTag();
            }

            lock = items.get(position);
            holder.nameView.setText(lock.getDeviceName());

            // Set on every bind, so a recycled row resets the device now at its position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	resetLock(lock);
                }
            });
            return convertView;
		}
		
		class ResetLockViewHolder {
			TextView nameView;
		}
	}
	
	/**
	 * Values from one configureDevice callback, carried to handleResetResult inside a message.
	 */
	private class ResetResult {
        /**
         * Zero means success in handleResetResult.
         */
        int code;
        int extra;
        String message;
        /**
         * The DeviceHandle that the callback delivered.
         */
        DeviceHandle resetType;
        ActivatedDevice lock;
    }
}
