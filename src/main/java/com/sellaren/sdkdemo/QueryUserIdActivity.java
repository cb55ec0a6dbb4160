/*
 * Lets the user pick a lock and read a range of its user records, then shows the result as text.
 * At creation it asks LockKeyClient for the user's lock keys. The reply reaches the handler as
 * message 0, the keys become devices in the list, and the whole list is registered with the shared
 * LockSdk. Tapping a row opens a dialog for a start index and a count. startConfig then starts the
 * read, and the read callback posts a ConfigResult as message 1 for handleConfigResult to show.
 * The selectedLock field, guarded by the lock object, allows only one read at a time.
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
import com.sellaren.ulocksdk.BleReceiveCallback;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.DeviceListener;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.util.ByteUtils;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedKey;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

// 该Activity提供查询锁中用户id的功能
public class QueryUserIdActivity extends Activity {
	private static final String TAG = QueryUserIdActivity.class.getSimpleName();
	private TextView statusView;
	
	/**
	 * Monitor for every read and write of selectedLock, so the check-and-set in startConfig and
	 * the clears after a result cannot interleave.
	 */
	private Object lock = new Object();
	/**
	 * Devices built from the last non-empty key reply; this list goes both to the adapter, which
	 * copies it, and to the SDK registration.
	 */
	private List<ActivatedDevice> devices;
	private DeviceAdapter adapter;
	/**
	 * Device whose read is in flight. While it is non-null, further taps are refused; it becomes
	 * null again when the start fails or a result arrives.
	 */
	private ActivatedDevice selectedLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		ListView listView = (ListView) findViewById(R.id.deviceList);
		devices = new ArrayList<ActivatedDevice>();
		adapter = new DeviceAdapter(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// The 0 passed here is the message code whose case in the handler unpacks the key reply.
		LockKeyClient service = new LockKeyClient();
		service.fetchLockKeys(this, handler, 0);
		
		// The status line shows that the fetch is under way until registration replaces it with
		// its outcome.
		statusView = (TextView) findViewById(R.id.statusText);
		statusView.setText(R.string.unlock_getting_locks);
	}
	
	@Override
	protected void onResume() {
		// Services are started before the acquire below. Each acquire here is paired with the
		// release in onPause, so the count goes up and down once for each time the screen is in
		// front.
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
	 * Created as a field with the no-argument constructor, so it binds to the looper of the thread
	 * that builds the activity, and every message below is handled there. Code 0 carries the key
	 * fetch reply and code 1 a read result from postResult.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        // A null reply is shown as the network not being ready, a String is an
                        // error text shown as is, and a List is taken as the key pairs.
                        if (msg.obj == null) {
                            Toast.makeText(QueryUserIdActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof String) {
                            String respMsg = (String)msg.obj;
                        	Toast.makeText(QueryUserIdActivity.this, respMsg, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof List) {
                    		@SuppressWarnings("unchecked")
                            List<LockKeyClient.KeyPair> respObj = (List<LockKeyClient.KeyPair>)msg.obj;
                    		handleDeviceList(respObj);
                    	} else {
                            Toast.makeText(QueryUserIdActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:// config lock result
                        @SuppressWarnings("unchecked")
					    ConfigResult result = (ConfigResult)msg.obj;
                        handleConfigResult(result);
                        break;
                    default:
                        Toast.makeText(QueryUserIdActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                // Any exception, such as a wrong cast of msg.obj, is only printed and logged, so
                // one bad message does not propagate out of handleMessage.
                e.printStackTrace();
                Log.w(TAG, "Error when handling message: " + e.getMessage());
            }
        }
    };
    
    private void handleDeviceList(List<LockKeyClient.KeyPair> respObj) {
    	// A null or empty reply leaves nothing to query, so the screen closes itself. Otherwise
    	// the old entries are dropped and one device is built per key pair, in reply order.
    	if (respObj != null && respObj.size() > 0) {
    		devices.clear();
    		for (LockKeyClient.KeyPair keyPair : respObj) {
    			ActivatedDevice device = ActivatedDevice.create(keyPair.getFirst(), keyPair.getSecond());
    			devices.add(device);
    		}
    		// Registration follows the adapter update, so the rows appear even if the SDK rejects
    		// the devices.
    		adapter.updateItems(devices);
    		registerLocks(devices);
    	} else {
    	    Toast.makeText(this, "Get no lock info.", Toast.LENGTH_SHORT).show();
    		finish();
    	}
    }
    
    private void registerLocks(List<ActivatedDevice> devices) {
    	Log.i(TAG, "Registering locks...");
    	LockSdk sdk = SDKDemoApplication.getSdk();
        // registerDevices reports success as a boolean, and on false the SDK's getErrorMessage
        // text is put into the failure string. The listener only logs found locks and ignores
        // keys.
        boolean success = sdk.registerDevices(devices, new DeviceListener() {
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
     * Asks for the first record index and the record count, then hands both to startConfig for the
     * given device.
     */
    private void showConfigDialog(final ActivatedDevice device) {
        Log.i(TAG, "Handling selected device.");
        LayoutInflater factory = getLayoutInflater();
        final View degrade = factory.inflate(R.layout.query_user_id, (ViewGroup)findViewById(R.id.inputName));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final EditText startIndexView = (EditText) degrade.findViewById(R.id.startIndexText);
        final EditText numView = (EditText) degrade.findViewById(R.id.numText);
        dialogBuilder.setTitle(dialogTitle()).setView(degrade);
        dialogBuilder.setPositiveButton(R.string.ButtonDialogConfirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both values start null so that a parse failure is visible after the try.
                        // Parsing stops at the first failure: with "5" and "" startIndex is 5 and
                        // num stays null, which gives the need-count message. With "" in the first
                        // field, num is never parsed and the start-index message is shown.
                        Integer startIndex = null;
                        Integer num = null;
                        try {
                            startIndex = Integer.parseInt(startIndexView.getText().toString());
                            num = Integer.parseInt(numView.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (startIndex == null) {
                            Toast.makeText(QueryUserIdActivity.this, R.string.query_user_id_need_start_index,
                                    Toast.LENGTH_SHORT).show();
                        } else if (num == null) {
                            Toast.makeText(QueryUserIdActivity.this, R.string.query_user_id_need_num,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Zero or negative numbers are not rejected here and reach the SDK
                            // unchanged.
                            startConfig(device, startIndex.intValue(), num.intValue());
                        }
                    }
                });
        dialogBuilder.setNegativeButton(R.string.ButtonDialogNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = dialogBuilder.create();
        // Once the dialog is on screen, the soft keyboard is requested for the start field with
        // SHOW_IMPLICIT, which marks the request as not made explicitly by the user.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(startIndexView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }
    
    /**
     * The device must be an ActivatedLock and no other read may be in flight. selectedLock is
     * claimed before the SDK call, so a second tap during the start is turned away.
     */
    private void startConfig(ActivatedDevice device, int startIndex, int num) {
        // only activated locks are supported
        if (!(device instanceof ActivatedLock)) {
            Toast.makeText(this, R.string.config_device_only_support_activated_lock, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Check and claim happen under one monitor hold, so two calls cannot both see null and
        // both start.
        synchronized (lock) {
            // check if another lock is being queried
            if (selectedLock != null) {
                Toast.makeText(this, String.format(getString(R.string.config_device_configuring), selectedLock.getDeviceName()),
                        Toast.LENGTH_LONG).show();
                return;
            }
            selectedLock = device;
        }
        
        String message;
        LockSdk sdk = SDKDemoApplication.getSdk();
        boolean started = startRead(sdk, (ActivatedLock) device, startIndex, num);
        if (!started) {
        	// A read that never started must release the claim, or every later tap would be
        	// refused as busy.
        	synchronized (lock) {
                selectedLock = null;
            }
            Toast.makeText(this, R.string.config_device_failed_to_start_task, Toast.LENGTH_SHORT).show();
            // The status line shows the SDK's own error text, while the toast gives the generic
            // failure.
            statusView.setText(sdk.getErrorMessage());
        } else {
        	message = String.format(getString(R.string.config_device_configuring), device.getDeviceName());
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            statusView.setText(message);
        }
    }
    
    /** Starts the read on the lock; its callback hands the values to {@link #postResult}. */
    protected boolean startRead(LockSdk sdk, ActivatedLock device, int startIndex, int num) {
        // Returns readUserRecords' boolean as is; false makes startConfig release selectedLock.
        return sdk.readUserRecords(device, startIndex, num, new BleReceiveCallback() {
            @Override
            public void onData(int code, int extra, byte[] data, String message, ActivatedLock device) {
                postResult(code, extra, data, message, device);
            }
        });
    }

    /**
     * Packs the callback values into a ConfigResult and sends it as message 1, so
     * handleConfigResult runs on the handler's thread whichever thread the SDK called from.
     */
    protected void postResult(int code, int extra, byte[] data, String message, ActivatedLock device) {
        ConfigResult result = new ConfigResult();
        result.code = code;
        result.extra = extra;
        result.data = data;
        result.message = message;
        result.lock = device;
        // Message.obtain takes a pooled message and sets handler as its target, 1 as what and
        // result as obj.
        Message msg = Message.obtain(handler, 1, result);
        handler.sendMessage(msg);
    }

    /** The title of the range dialog. */
    protected int dialogTitle() {
        return R.string.query_user_id_title;
    }

    /** The text shown for the data read. */
    protected String describe(byte[] data) {
        return ByteUtils.toText(data);
    }

    /**
     * Every branch frees selectedLock, so the next tap can start a new read. A non-zero code is a
     * failure and its message is shown. Code 0 with null or zero-length data gives the no-data
     * text; otherwise describe builds the text. The name shown comes from selectedLock, not from
     * result.lock.
     */
    private void handleConfigResult(ConfigResult result) {
        if (result.code != 0) {
            String message = String.format(getString(R.string.config_device_failed), selectedLock.getDeviceName(),
                    result.message);
            Toast.makeText(QueryUserIdActivity.this, message, Toast.LENGTH_SHORT).show();
            statusView.setText(message);
            
            synchronized (lock) {
                selectedLock = null;
            }
        } else {
            if (result.data == null || result.data.length == 0) {
                String message = getString(R.string.config_device_no_data);
                Toast.makeText(QueryUserIdActivity.this, message, Toast.LENGTH_SHORT).show();
                statusView.setText(message);
            } else {
                String userIds = describe(result.data);
                String message = String.format(getString(R.string.config_device_succeed), selectedLock.getDeviceName(),
                        userIds);
                Toast.makeText(QueryUserIdActivity.this, message, Toast.LENGTH_SHORT).show();
                statusView.setText(message);
            }
            
            synchronized (lock) {
                selectedLock = null;
            }
        }
    }
    
	
	/**
	 * Adapter over its own copy of the devices. Each row shows a device name and opens the range
	 * dialog for that device.
	 */
	public class DeviceAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		
		/**
		 * Filled only through updateItems, so later changes to the caller's list do not reach the
		 * rows until the next update.
		 */
		private List<ActivatedDevice> items = new ArrayList<ActivatedDevice>();
		
		public DeviceAdapter(Context context) {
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
			final ActivatedDevice device;

            DeviceViewHolder holder = new DeviceViewHolder();
            
            // A recycled row keeps its holder in the tag, so the name view is looked up only when
            // a row is first inflated.
            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.device_list_item_detail, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                convertView.setTag(holder);
            } else {
            	holder = (DeviceViewHolder) convertView.getTag();
            }

            device = items.get(position);
            holder.nameView.setText(device.getDeviceName());

            // The listener is set on every bind, so a recycled row opens the dialog for the device
            // now at this position rather than the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	showConfigDialog(device);
                }
            });
            return convertView;
		}
		
		class DeviceViewHolder {
			TextView nameView;
		}
	}
	
	/**
	 * Values from one read callback, carried from postResult to handleConfigResult inside a
	 * message.
	 */
	private class ConfigResult {
        /**
         * Zero means success in handleConfigResult; any other value is a failure.
         */
        int code;
        int extra;
        /**
         * Bytes read; null or empty is shown as no data.
         */
        byte[] data;
        String message;
        ActivatedLock lock;
    }
}
