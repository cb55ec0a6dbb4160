/*
 * Lists the user's locks and runs a remote unlock through LockKeyClient rather than through the
 * local SDK. Three message codes share one handler: 0 brings the key fetch reply that fills the
 * list, 1 brings the token from an unlock request, and 2 brings each instruction status code. A
 * row's button sends the unlock request. A non-null token is stored in remoteToken and starts the
 * status fetches that pollStatus repeats. SDK services are started and counted while the screen is
 * in front, but no lock is registered with the SDK here.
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
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.util.ArrayList;
import java.util.List;

// 该Activity提供远程开锁功能
public class RemoteUnlockActivity extends Activity {

	/**
	 * Lists the user's locks and starts a remote unlock, then polls the instruction status until a
	 * fetch fails or the screen is destroyed.
	 */
	private TextView statusView;
	/**
	 * Holds only the entries that ActivatedLock.create turned into locks; the list is rebuilt from
	 * scratch on each key reply.
	 */
	private List<ActivatedLock> locks;
	private LockAdapter adapter;
	/**
	 * One client sends the key fetch, the unlock request and each status fetch, so it is kept as a
	 * field.
	 */
	private LockKeyClient unlockService;
	/**
	 * Token of the last accepted unlock request. Each delayed status fetch reads this field when
	 * it runs, so a newer token replaces the one being polled.
	 */
	private String remoteToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		ListView listView = (ListView) findViewById(R.id.deviceList);
		locks = new ArrayList<ActivatedLock>();
		adapter = new LockAdapter(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		unlockService = new LockKeyClient();
		// The reply arrives as message 0.
		unlockService.fetchLockKeys(this, handler, 0);
		
		statusView = (TextView) findViewById(R.id.statusText);
		statusView.setText(R.string.unlock_getting_locks);
	}
	
	@Override
	protected void onResume() {
		// Each acquire here is paired with the release in onPause.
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
	 * Bound to the looper of the thread that builds the activity. Code 0 carries the key reply, 1
	 * the unlock token and 2 a status code. The casts for 1 and 2 let null through, and the
	 * methods they call treat null as failure.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:// fetch keys result
                        if (msg.obj == null) {
                            Toast.makeText(RemoteUnlockActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof String) {
                            String respMsg = (String)msg.obj;
                        	Toast.makeText(RemoteUnlockActivity.this, respMsg, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof List) {
                    		@SuppressWarnings("unchecked")
                            List<LockKeyClient.KeyPair> respObj = (List<LockKeyClient.KeyPair>)msg.obj;
                    		handleLockList(respObj);
                    	} else {
                            Toast.makeText(RemoteUnlockActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        String token = (String)msg.obj;
                        handleRemoteToken(token);
                        break;
                    case 2:
                        Integer code = (Integer)msg.obj;
                        pollStatus(code);
                        break;
                    default:
                        Toast.makeText(RemoteUnlockActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                // Exceptions are only logged, without a stack trace, so a bad message does not
                // propagate out of handleMessage.
                Log.w("RemoteUnlockActivity", "Error when handling message: " + e.getMessage());
            }
        }
    };
    
    /**
     * An empty reply gets no special handling, so the list simply becomes empty. A null from
     * create is logged and skipped, and a device that is not an ActivatedLock is dropped without a
     * log.
     */
    private void handleLockList(List<LockKeyClient.KeyPair> keys) {
	    this.locks.clear();
        for (LockKeyClient.KeyPair keyPair : keys) {
            ActivatedDevice device = ActivatedLock.create(keyPair.getFirst(), keyPair.getSecond());
            if (device == null) {
            	Log.e("RemoteUnlockActivity", "Failed to create lock instance: " + keyPair.getFirst());
            	continue;
            }
            if (device instanceof ActivatedLock) {
            	this.locks.add((ActivatedLock)device);
            }
        }
        // The adapter copies the list into its own.
        adapter.updateItems(this.locks);
    }
    
    private void startRemoteUnlock(ActivatedLock lock) {
        Log.i("RemoteUnlockActivity", "Handling selected lock.");
        // The lock is named to the server by its device name; the reply comes back as message 1.
        unlockService.remoteUnlock(this, handler, 1, lock.getDeviceName());
        // This toast appears as soon as the request is sent, before any reply.
        Toast.makeText(this, R.string.applying_remote_unlock, Toast.LENGTH_SHORT).show();
    }
    
    private void handleRemoteToken(String token) {
        // A null token means the request failed, and no polling starts.
        if (token == null) {
            String msg = getString(R.string.applying_remote_failed);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
        } else {
        	remoteToken = token;
            String msg = getString(R.string.applying_remote_succeed);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
            // First status fetch. Its reply, message 2, enters pollStatus, which schedules the
            // later fetches.
            unlockService.fetchInstructionStatus(this, handler, 2, token);
        }
    }
    
    /**
     * Polling continues only while codes arrive. Each non-null code is shown, then the status is
     * fetched again 3000 ms later, posted to the handler so that the main thread is not held. A null
     * code, or a screen destroyed meanwhile, ends the loop.
     */
    private void pollStatus(Integer code) {
        if (code == null) {
            String msg = getString(R.string.instruction_status_failed);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
        } else {
            // The code is shown as decimal text inside the instruction_status format; for example,
            // 3 becomes "3".
            String msg = String.format(getString(R.string.instruction_status), ""+code);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            statusView.setText(msg);
            // Each non-null code schedules one more fetch, so each reply leads to at most one next
            // request.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A screen left meanwhile fetches no more.
                    if (!isDestroyed()) {
                        unlockService.fetchInstructionStatus(RemoteUnlockActivity.this, handler, 2, remoteToken);
                    }
                }
            }, 3000);
        }
    }
	
	/**
	 * Each row shows a lock with its role and offers only the remote unlock action.
	 */
	public class LockAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		
		private List<ActivatedLock> items = new ArrayList<ActivatedLock>();
		
		public LockAdapter(Context context) {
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

		public void updateItems(List<ActivatedLock> items) {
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
			final ActivatedLock lock;

            LockViewHolder holder = new LockViewHolder();
            
            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.device_list_unlock_item_detail, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
            	holder.lockView = (TextView) convertView.findViewById(R.id.lock);
                holder.unlockView = (TextView) convertView.findViewById(R.id.unlock);
                holder.remoteUnlockView = (TextView) convertView.findViewById(R.id.remoteUnlock);
                convertView.setTag(holder);
            } else {
            	holder = (LockViewHolder) convertView.getTag();
            }

            lock = items.get(position);
            String role = "Unknown";
            String deviceText = lock.getDeviceName();
            // Core type 0 maps to Admin, 1 to Permanent, 2 to Guest, and any other value to
            // Unknown. A lock named A1 with type 2 is shown as "A1 (Guest)".
            if (lock.getCoreType() == 2) {
                role = "Guest";
            } else if (lock.getCoreType() == 1) {
                role = "Permanent";
            } else if (lock.getCoreType() == 0) {
                role = "Admin";
            }
            deviceText += " (" + role + ")";
            holder.nameView.setText(deviceText);

            // The lock and unlock views of this layout are hidden, leaving only the remote unlock
            // action visible.
            holder.lockView.setVisibility(View.GONE);
            holder.unlockView.setVisibility(View.GONE);
            holder.remoteUnlockView.setVisibility(View.VISIBLE);
            holder.remoteUnlockView.setText("远程开锁");
            // Bound on every call, so a recycled row unlocks the lock now at its position.
            holder.remoteUnlockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	startRemoteUnlock(lock);
                }
            });
            return convertView;
		}
		
		/**
		 * Views of one row, cached in the row's tag.
		 */
		class LockViewHolder {
			TextView nameView;
			TextView lockView;
			TextView unlockView;
			TextView remoteUnlockView;
		}
	}
}
